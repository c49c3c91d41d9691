/*
 * Routes in-app messages through keyed channels to per-channel handler functions and keeps counts
 * and timings of the results. When initialize is called with management enabled, seven channels
 * and seven handlers are registered under the same short keys ("ui", "data", "network", "service",
 * "event", "notification", "error"). While the flag is off, sendMessage, processAllQueuedMessages
 * and clearMessageQueues return early. sendMessage puts each message in its channel's queue, runs
 * the handler at once in the caller's coroutine, takes the message back out on success and feeds
 * the result to shared atomic counters. Messages that failed stay queued until
 * processAllQueuedMessages drains them, and the stats, report and configuration methods read or
 * replace entries in the same shared maps.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object CommunicationManager {
    
    /**
     * Tag shared by every Android Log call and every DebugManager.log call in this object.
     */
    private const val TAG = "CommunicationManager"
    
    // Configuración del sistema de comunicación
    private var isCommunicationManagementEnabled = false
    /**
     * Main dispatcher with a SupervisorJob, so a failing child would not cancel its siblings;
     * shutdown cancels this scope and initialize builds a new one once it is no longer active.
     */
    private var communicationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Keyed by the short key such as "ui", not by the display name inside CommunicationChannel;
     * sendMessage, setChannelEnabled and configureChannel all look up by this key, and entries are
     * replaced by copies rather than changed in place.
     */
    private val communicationChannels = ConcurrentHashMap<String, CommunicationChannel>()
    /**
     * One list per channel key, created on first use by addMessageToQueue; index 0 is the next
     * message processAllQueuedMessages takes.
     */
    private val messageQueues = ConcurrentHashMap<String, MutableList<Message>>()
    /**
     * Uses the same keys as communicationChannels, because processMessage finds a handler through
     * Message.channelName, which holds the key passed to sendMessage.
     */
    private val messageHandlers = ConcurrentHashMap<String, MessageHandler>()
    
    // Métricas de comunicación
    private var totalMessages = AtomicLong(0)
    /**
     * successfulMessages plus failedMessages always equals totalMessages, since each
     * updateMessageMetrics call bumps totalMessages and exactly one of these two;
     * processAllQueuedMessages never calls it, so draining queues leaves all counters unchanged.
     */
    private var successfulMessages = AtomicLong(0)
    private var failedMessages = AtomicLong(0)
    /**
     * Sum in milliseconds of processingTime over the results that carried one.
     */
    private var totalMessageTime = AtomicLong(0)
    /**
     * Integer average: totalMessageTime divided by totalMessages, recomputed only when a result
     * carries a processingTime.
     */
    private var averageMessageTime = AtomicLong(0)
    
    // Configuración de comunicación
    private var isAutoRoutingEnabled = AtomicBoolean(true)
    /**
     * Set by configureCommunication and passed through to CommunicationStats and the report, like
     * isAutoRoutingEnabled.
     */
    private var isMessageLoggingEnabled = AtomicBoolean(true)
    /**
     * Fallback limit in addMessageToQueue, applied only to a queue whose key has no entry in
     * communicationChannels; registered channels carry their own maxQueueSize.
     */
    private var maxQueueSize = 1000
    /**
     * Set by configureCommunication, which also reports the new value to analytics.
     */
    private var messageTimeout = 30000L // 30 segundos
    
    // Tipos de canales de comunicación
    enum class ChannelType {
        /**
         * The seven values match the seven channels registered by setupCommunicationChannels, one
         * each.
         */
        UI, DATA, NETWORK, SERVICE, EVENT, NOTIFICATION, ERROR
    }
    
    // Prioridades de mensajes
    enum class MessagePriority {
        /**
         * Only HIGH changes placement: addMessageToQueue puts it at the front of the queue, while
         * NORMAL and LOW both go to the back.
         */
        LOW, NORMAL, HIGH
    }
    
    // Canal de comunicación
    data class CommunicationChannel(
        val name: String,
        val type: ChannelType,
        val isEnabled: Boolean,
        val priority: Int,
        val maxQueueSize: Int,
        val description: String
    )
    
    // Mensaje
    data class Message(
        val id: String,
        val channelName: String,
        val type: String,
        val data: Any?,
        val priority: MessagePriority,
        val timestamp: Long,
        val sender: String
    )
    
    // Handler de mensajes
    data class MessageHandler(
        val channelName: String,
        val handler: suspend (Message) -> Boolean,
        val isEnabled: Boolean,
        val description: String
    )
    
    // Resultado de comunicación
    data class MessageResult(
        val success: Boolean,
        val messageId: String,
        val processingTime: Long? = null,
        val error: String? = null
    )
    
    /**
     * Inicializa el CommunicationManager
     */
    fun initialize(context: Context, enableCommunicationManagement: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!communicationScope.isActive) communicationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        isCommunicationManagementEnabled = enableCommunicationManagement
        
        /**
         * With the flag off nothing is registered here; entries from an earlier enabled call stay
         * in the maps, but the early returns on this flag still refuse work.
         */
        if (isCommunicationManagementEnabled) {
            // Each call rewrites all seven channel entries with their built-in settings, so a
            // repeated enabled initialize undoes earlier setChannelEnabled and configureChannel
            // changes for these keys.
            setupCommunicationChannels()
            // Handlers are likewise rewritten under the same seven keys, so each registered
            // channel has a handler that processMessage can find.
            setupMessageHandlers()
            Log.d(TAG, "📡 CommunicationManager inicializado")
        } else {
            Log.d(TAG, "📡 CommunicationManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura los canales de comunicación
     */
    private fun setupCommunicationChannels() {
        // The map key is what callers pass to sendMessage; the name field plays no part in
        // routing. Limits below are 100, 500, 200, 150, 300, 100 and 200, each enforced by
        // addMessageToQueue, while the priority field (1 to 7) is reported but does not change
        // queue order, which comes from MessagePriority.
        communicationChannels["ui"] = CommunicationChannel(
            name = "UI Channel",
            type = ChannelType.UI,
            isEnabled = true,
            priority = 1,
            maxQueueSize = 100,
            description = "Canal de comunicación para componentes de UI"
        )
        
        communicationChannels["data"] = CommunicationChannel(
            name = "Data Channel",
            type = ChannelType.DATA,
            isEnabled = true,
            priority = 2,
            maxQueueSize = 500,
            description = "Canal de comunicación para componentes de datos"
        )
        
        communicationChannels["network"] = CommunicationChannel(
            name = "Network Channel",
            type = ChannelType.NETWORK,
            isEnabled = true,
            priority = 3,
            maxQueueSize = 200,
            description = "Canal de comunicación para componentes de red"
        )
        
        communicationChannels["service"] = CommunicationChannel(
            name = "Service Channel",
            type = ChannelType.SERVICE,
            isEnabled = true,
            priority = 4,
            maxQueueSize = 150,
            description = "Canal de comunicación para servicios"
        )
        
        communicationChannels["event"] = CommunicationChannel(
            name = "Event Channel",
            type = ChannelType.EVENT,
            isEnabled = true,
            priority = 5,
            maxQueueSize = 300,
            description = "Canal de comunicación para eventos del sistema"
        )
        
        communicationChannels["notification"] = CommunicationChannel(
            name = "Notification Channel",
            type = ChannelType.NOTIFICATION,
            isEnabled = true,
            priority = 6,
            maxQueueSize = 100,
            description = "Canal de comunicación para notificaciones"
        )
        
        communicationChannels["error"] = CommunicationChannel(
            name = "Error Channel",
            type = ChannelType.ERROR,
            isEnabled = true,
            priority = 7,
            maxQueueSize = 200,
            description = "Canal de comunicación para errores"
        )
    }
    
    /**
     * Configura los handlers de mensajes
     */
    private fun setupMessageHandlers() {
        // Each lambda wraps one of the internal handle functions; the channelName field repeats
        // the key, but lookups go by the map key.
        messageHandlers["ui"] = MessageHandler(
            channelName = "ui",
            handler = { message -> handleUIMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de UI"
        )
        
        messageHandlers["data"] = MessageHandler(
            channelName = "data",
            handler = { message -> handleDataMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de datos"
        )
        
        messageHandlers["network"] = MessageHandler(
            channelName = "network",
            handler = { message -> handleNetworkMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de red"
        )
        
        messageHandlers["service"] = MessageHandler(
            channelName = "service",
            handler = { message -> handleServiceMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de servicios"
        )
        
        messageHandlers["event"] = MessageHandler(
            channelName = "event",
            handler = { message -> handleEventMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de eventos"
        )
        
        messageHandlers["notification"] = MessageHandler(
            channelName = "notification",
            handler = { message -> handleNotificationMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de notificaciones"
        )
        
        messageHandlers["error"] = MessageHandler(
            channelName = "error",
            handler = { message -> handleErrorMessage(message) },
            isEnabled = true,
            description = "Handler para mensajes de errores"
        )
    }
    
    /**
     * Envía un mensaje a un canal
     */
    suspend fun sendMessage(
        channelName: String,
        messageType: String,
        data: Any? = null,
        priority: MessagePriority = MessagePriority.NORMAL
    ): MessageResult {
        // Returns before a message or id exists, with an empty messageId, and without touching the
        // counters.
        if (!isCommunicationManagementEnabled) {
            return MessageResult(false, "", error = "Communication management disabled")
        }
        
        val channel = communicationChannels[channelName]
        // An unknown key or a disabled channel is rejected here, also without any counter update.
        if (channel == null || !channel.isEnabled) {
            return MessageResult(false, "", error = "Channel not found or disabled: $channelName")
        }
        
        return try {
            val messageId = generateMessageId()
            val message = Message(
                id = messageId,
                channelName = channelName,
                type = messageType,
                data = data,
                priority = priority,
                timestamp = System.currentTimeMillis(),
                sender = "CommunicationManager"
            )
            
            // Agregar mensaje a la cola
            addMessageToQueue(channelName, message)
            
            // Procesar mensaje
            val result = processMessage(message)
            // A handled message leaves the queue; one that failed stays for processAllQueuedMessages.
            if (result.success) messageQueues[channelName]?.remove(message)
            
            // Actualizar métricas
            updateMessageMetrics(result)
            
            result
            
        } catch (e: Exception) {
            // Rethrown so that cancelling the caller stops the send instead of being counted as a
            // failed message.
            if (e is CancellationException) throw e
            Log.e(TAG, "Error enviando mensaje: ${e.message}", e)
            
            // processMessage catches its own non-cancellation errors, so this path comes from the
            // steps around it; the result has no processingTime, so it raises failedMessages but
            // leaves the time totals as they are.
            val result = MessageResult(
                success = false,
                messageId = "",
                error = "Message send failed: ${e.message}"
            )
            
            updateMessageMetrics(result)
            result
        }
    }
    
    /**
     * Agrega un mensaje a la cola
     */
    private fun addMessageToQueue(channelName: String, message: Message) {
        // getOrPut creates the channel's list when its first message arrives.
        val queue = messageQueues.getOrPut(channelName) { mutableListOf() }
        
        // Verificar tamaño máximo de cola
        val maxSize = communicationChannels[channelName]?.maxQueueSize ?: maxQueueSize
        // The check runs before the add: with a limit of 3 and [H, A, B] queued, a new NORMAL C
        // first drops H at index 0, giving [A, B, C], so the front entry can be a HIGH message.
        if (queue.size >= maxSize) {
            // Remover el primer mensaje de la cola
            queue.removeAt(0)
        }
        
        // Agregar mensaje según prioridad
        when (message.priority) {
            // Index 0 places the newest HIGH ahead of earlier HIGH ones too: H1 then H2 gives [H2,
            // H1, ...], last in, first out among HIGH messages.
            MessagePriority.HIGH -> queue.add(0, message)
            MessagePriority.NORMAL -> queue.add(message)
            MessagePriority.LOW -> queue.add(message)
        }
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Mensaje agregado a la cola: ${message.id} en canal $channelName")
    }
    
    /**
     * Procesa un mensaje
     */
    private suspend fun processMessage(message: Message): MessageResult {
        // Taken before the handler lookup, so processingTime covers the lookup and the whole
        // handler, including its delay.
        val startTime = System.currentTimeMillis()
        
        return try {
            val handler = messageHandlers[message.channelName]
            // A missing or disabled handler yields a failure with no processingTime, and because
            // sendMessage removes only successes, that message stays in the queue.
            if (handler != null && handler.isEnabled) {
                // The Boolean the handler returns is not inspected; the result counts as success
                // whenever the handler returns without throwing.
                handler.handler(message)
                
                val processingTime = System.currentTimeMillis() - startTime
                
                MessageResult(
                    success = true,
                    messageId = message.id,
                    processingTime = processingTime
                )
            } else {
                MessageResult(
                    success = false,
                    messageId = message.id,
                    error = "Handler not found or disabled for channel: ${message.channelName}"
                )
            }
            
        } catch (e: Exception) {
            // Same rule as in sendMessage: cancellation passes through instead of becoming a
            // failure result.
            if (e is CancellationException) throw e
            // A thrown handler still reports the time spent, so this failure adds to
            // totalMessageTime.
            val processingTime = System.currentTimeMillis() - startTime
            
            MessageResult(
                success = false,
                messageId = message.id,
                processingTime = processingTime,
                error = "Message processing failed: ${e.message}"
            )
        }
    }
    
    /**
     * Maneja mensajes de UI
     */
    internal suspend fun handleUIMessage(message: Message): Boolean {
        // Suspends 100 ms and then records ui_message_processed; sendMessage awaits this, so a UI
        // send takes at least 100 ms and its processingTime shows that.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de UI: ${message.type}")
        
        // Simular procesamiento de mensaje de UI
        delay(100)
        
        AnalyticsManager.trackEvent("ui_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de datos
     */
    internal suspend fun handleDataMessage(message: Message): Boolean {
        // Same pattern with a 200 ms suspension and the data_message_processed event.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de datos: ${message.type}")
        
        // Simular procesamiento de mensaje de datos
        delay(200)
        
        AnalyticsManager.trackEvent("data_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de red
     */
    internal suspend fun handleNetworkMessage(message: Message): Boolean {
        // Same pattern with 300 ms, the longest of the seven handlers.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de red: ${message.type}")
        
        // Simular procesamiento de mensaje de red
        delay(300)
        
        AnalyticsManager.trackEvent("network_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de servicios
     */
    internal suspend fun handleServiceMessage(message: Message): Boolean {
        // Same pattern with 250 ms and the service_message_processed event.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de servicio: ${message.type}")
        
        // Simular procesamiento de mensaje de servicio
        delay(250)
        
        AnalyticsManager.trackEvent("service_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de eventos
     */
    internal suspend fun handleEventMessage(message: Message): Boolean {
        // Same pattern with 150 ms and the event_message_processed event.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de evento: ${message.type}")
        
        // Simular procesamiento de mensaje de evento
        delay(150)
        
        AnalyticsManager.trackEvent("event_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de notificaciones
     */
    internal suspend fun handleNotificationMessage(message: Message): Boolean {
        // Same pattern with 100 ms and the notification_message_processed event.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesando mensaje de notificación: ${message.type}")
        
        // Simular procesamiento de mensaje de notificación
        delay(100)
        
        AnalyticsManager.trackEvent("notification_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Maneja mensajes de errores
     */
    internal suspend fun handleErrorMessage(message: Message): Boolean {
        // The one handler that logs at ERROR level; it suspends 50 ms, the shortest of the seven.
        DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Procesando mensaje de error: ${message.type}")
        
        // Simular procesamiento de mensaje de error
        delay(50)
        
        AnalyticsManager.trackEvent("error_message_processed", mapOf(
            "message_type" to message.type,
            "message_id" to message.id,
            "timestamp" to System.currentTimeMillis()
        ))
        
        return true
    }
    
    /**
     * Genera un ID para el mensaje
     */
    private fun generateMessageId(): String {
        // Builds "msg_", the current milliseconds, "_", and a number from 1000 to 9999 inclusive;
        // two messages created in the same millisecond share an id with a chance of 1 in 9000.
        return "msg_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Actualiza las métricas de mensajes
     */
    private fun updateMessageMetrics(result: MessageResult) {
        // Incremented before the average below is computed, so its divisor is at least 1.
        totalMessages.incrementAndGet()
        
        if (result.success) {
            successfulMessages.incrementAndGet()
        } else {
            failedMessages.incrementAndGet()
        }
        
        // Results without a processingTime, such as a missing handler or a failed send, leave the
        // time totals and the average unchanged.
        result.processingTime?.let { processingTime ->
            totalMessageTime.addAndGet(processingTime)
            // Worked example: times of 100 and 200 ms plus one failure without a time give 300 / 3
            // = 100, and integer division truncates, so 250 / 3 gives 83.
            averageMessageTime.set(totalMessageTime.get() / totalMessages.get())
        }
        
        // Analytics del mensaje
        AnalyticsManager.trackEvent("communication_message", mapOf(
            "success" to result.success,
            "processing_time" to (result.processingTime ?: 0L),
            "timestamp" to System.currentTimeMillis()
        ))
    }
    
    /**
     * Procesa todos los mensajes en cola
     */
    suspend fun processAllQueuedMessages(): Map<String, Int> {
        // While disabled it returns an empty map and leaves every queue as it is.
        if (!isCommunicationManagementEnabled) return emptyMap()
        
        val results = mutableMapOf<String, Int>()
        
        // Walks every channel key that has a list, disabled channels included, because
        // processMessage checks only the handler.
        for ((channelName, queue) in messageQueues) {
            var processedCount = 0
            
            while (queue.isNotEmpty()) {
                // The message leaves the queue before it is processed, so a failure is dropped
                // rather than kept; with 3 queued and 1 failing, the count for that channel is 2.
                val message = queue.removeAt(0)
                val result = processMessage(message)
                
                if (result.success) {
                    processedCount++
                }
            }
            
            // A key whose list exists but is empty appears with 0; a key that never had a message
            // does not appear.
            results[channelName] = processedCount
        }
        
        return results
    }
    
    /**
     * Obtiene el tamaño de una cola específica
     */
    fun getQueueSize(channelName: String): Int {
        // Returns 0 both for a channel that never queued anything and after clearMessageQueues has
        // removed the lists.
        return messageQueues[channelName]?.size ?: 0
    }
    
    /**
     * Obtiene el estado de comunicación
     */
    fun getCommunicationStats(): CommunicationStats {
        // Guarded so that no messages gives 0.0 instead of a division by zero; 3 successes out of
        // 4 give 75.0.
        val successRate = if (totalMessages.get() > 0) {
            (successfulMessages.get().toDouble() / totalMessages.get().toDouble()) * 100
        } else {
            0.0
        }
        
        // Sum of the list sizes over all channel keys.
        val totalQueueSize = messageQueues.values.sumOf { it.size }
        
        return CommunicationStats(
            isCommunicationManagementEnabled = isCommunicationManagementEnabled,
            totalChannels = communicationChannels.size,
            enabledChannels = communicationChannels.values.count { it.isEnabled },
            totalMessages = totalMessages.get(),
            successfulMessages = successfulMessages.get(),
            failedMessages = failedMessages.get(),
            successRate = successRate,
            averageMessageTime = averageMessageTime.get(),
            totalMessageTime = totalMessageTime.get(),
            totalQueueSize = totalQueueSize,
            isAutoRoutingEnabled = isAutoRoutingEnabled.get(),
            isMessageLoggingEnabled = isMessageLoggingEnabled.get()
        )
    }
    
    /**
     * Data class para estadísticas de comunicación
     */
    data class CommunicationStats(
        val isCommunicationManagementEnabled: Boolean,
        val totalChannels: Int,
        val enabledChannels: Int,
        val totalMessages: Long,
        val successfulMessages: Long,
        val failedMessages: Long,
        val successRate: Double,
        val averageMessageTime: Long,
        val totalMessageTime: Long,
        val totalQueueSize: Int,
        val isAutoRoutingEnabled: Boolean,
        val isMessageLoggingEnabled: Boolean
    )
    
    /**
     * Obtiene el estado de todos los canales
     */
    fun getAllChannelsStatus(): Map<String, CommunicationChannel> {
        /**
         * toMap returns a new map, so a later setChannelEnabled does not show up in a map already
         * handed out.
         */
        return communicationChannels.toMap()
    }
    
    /**
     * Habilita/deshabilita un canal
     */
    fun setChannelEnabled(channelName: String, enabled: Boolean) {
        // An unknown key changes nothing and sends no analytics.
        val channel = communicationChannels[channelName]
        if (channel != null) {
            // Replaced by a copy because the fields are val; the next sendMessage sees the new
            // flag.
            communicationChannels[channelName] = channel.copy(isEnabled = enabled)
            
            // Analytics de cambio de canal
            AnalyticsManager.trackEvent("communication_channel_config_changed", mapOf(
                "channel_name" to channelName,
                "enabled" to enabled
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Canal $channelName ${if (enabled) "habilitado" else "deshabilitado"}")
        }
    }
    
    /**
     * Configura un canal específico
     */
    fun configureChannel(channelName: String, maxQueueSize: Int = 1000, priority: Int = 1) {
        // The default arguments also apply: configureChannel("ui") alone sets the limit to 1000
        // and the priority to 1. A new limit takes effect on the next add; a queue already above a
        // lowered limit loses one entry and gains one per add, so its length holds.
        val channel = communicationChannels[channelName]
        if (channel != null) {
            communicationChannels[channelName] = channel.copy(
                maxQueueSize = maxQueueSize,
                priority = priority
            )
            
            // Analytics de configuración de canal
            AnalyticsManager.trackEvent("communication_channel_configuration_changed", mapOf(
                "channel_name" to channelName,
                "max_queue_size" to maxQueueSize,
                "priority" to priority
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración del canal $channelName actualizada")
        }
    }
    
    /**
     * Configura el sistema de comunicación
     */
    fun configureCommunication(
        autoRoutingEnabled: Boolean = true,
        messageLoggingEnabled: Boolean = true,
        maxQueueSize: Int = 1000,
        messageTimeout: Long = 30000L
    ) {
        // The two flags are atomics, while maxQueueSize and messageTimeout are plain fields.
        isAutoRoutingEnabled.set(autoRoutingEnabled)
        isMessageLoggingEnabled.set(messageLoggingEnabled)
        // this. is needed because the parameters share the property names.
        this.maxQueueSize = maxQueueSize
        this.messageTimeout = messageTimeout
        
        // Analytics de configuración de comunicación
        AnalyticsManager.trackEvent("communication_manager_configuration_changed", mapOf(
            "auto_routing_enabled" to autoRoutingEnabled,
            "message_logging_enabled" to messageLoggingEnabled,
            "max_queue_size" to maxQueueSize,
            "message_timeout" to messageTimeout
        ))
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración del manager de comunicación actualizada")
    }
    
    /**
     * Limpia todas las colas de mensajes
     */
    fun clearMessageQueues() {
        // While disabled this is a no-op and the queues are kept.
        if (!isCommunicationManagementEnabled) return
        
        try {
            // Removes the lists themselves, so the channels drop out of processAllQueuedMessages
            // results until a new message creates them again.
            messageQueues.clear()
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Colas de mensajes limpiadas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando colas de mensajes: ${e.message}", e)
        }
    }
    
    /**
     * Genera un reporte de comunicación
     */
    fun generateCommunicationReport(): String {
        // Runs whether or not management is enabled, reading the same snapshot of values as
        // getCommunicationStats.
        val stats = getCommunicationStats()
        
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE COMUNICACIÓN ===")
        // Written as raw milliseconds, not as a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Gestión de comunicación habilitada: ${stats.isCommunicationManagementEnabled}")
        report.appendLine("Total canales: ${stats.totalChannels}")
        report.appendLine("Canales habilitados: ${stats.enabledChannels}")
        report.appendLine("Total mensajes: ${stats.totalMessages}")
        report.appendLine("Mensajes exitosos: ${stats.successfulMessages}")
        report.appendLine("Mensajes fallidos: ${stats.failedMessages}")
        // String.format uses the default locale, so the decimal separator can be a comma, for
        // example "75,00".
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Tiempo promedio de mensaje: ${stats.averageMessageTime}ms")
        report.appendLine("Tiempo total de mensajes: ${stats.totalMessageTime}ms")
        report.appendLine("Tamaño total de colas: ${stats.totalQueueSize}")
        report.appendLine("Auto-routing habilitado: ${stats.isAutoRoutingEnabled}")
        report.appendLine("Logging de mensajes habilitado: ${stats.isMessageLoggingEnabled}")
        report.appendLine("")
        
        // Estados de canales
        report.appendLine("--- ESTADOS DE CANALES ---")
        // Lists channels by key, with the current queue length next to each limit.
        for ((channelName, channel) in communicationChannels) {
            report.appendLine("$channelName: ${if (channel.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  Tipo: ${channel.type}")
            report.appendLine("  Prioridad: ${channel.priority}")
            report.appendLine("  Tamaño máximo de cola: ${channel.maxQueueSize}")
            report.appendLine("  Tamaño actual de cola: ${getQueueSize(channelName)}")
            report.appendLine("  Descripción: ${channel.description}")
            report.appendLine("")
        }
        
        // Handlers de mensajes
        report.appendLine("--- HANDLERS DE MENSAJES ---")
        // Lists handlers by key together with the channelName stored inside each one.
        for ((handlerName, handler) in messageHandlers) {
            report.appendLine("$handlerName: ${if (handler.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  Canal: ${handler.channelName}")
            report.appendLine("  Descripción: ${handler.description}")
            report.appendLine("")
        }
        
        return report.toString()
    }
    
    /**
     * Detiene el sistema de comunicación
     */
    fun shutdown() {
        // This cancels the scope, which initialize makes anew. Queues,
        // registered channels and the enabled flag are kept. sendMessage runs in the caller's
        // coroutine, so it keeps working after this call.
        communicationScope.cancel()
        Log.d(TAG, "📡 CommunicationManager detenido")
    }
}
