/*
 * Runs a singleton offline layer. When offline mode is enabled at initialize, a coroutine on an IO
 * scope polls the platform connectivity service every five seconds and flips the shared isOnline
 * flag, stamping each transition time and reporting it to AnalyticsManager and DebugManager.
 * Callers push OfflineOperation items into offlineQueue, whose payloads go into the same
 * offlineData map. A pass of processOfflineQueue runs at initialize and on each restore, drops
 * entries whose handler returns true and leaves the rest for a later pass. initialize must come
 * first, since the public mutators return early while the mode is disabled, and shutdown cancels
 * the scope, which a later initialize rebuilds.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Gestor de funcionalidad offline
 * Proporciona capacidades offline y cola de operaciones pendientes
 */
object OfflineManager {
    
    private const val TAG = "OfflineManager"
    
    // Estado
    private var isOfflineModeEnabled: Boolean = false
    /**
     * SupervisorJob keeps one failed child, such as a queue pass, from cancelling the monitoring
     * loop; the field is a var so initialize can replace a scope that shutdown cancelled.
     */
    private var offlineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Conectividad
    internal var isOnline: AtomicBoolean = AtomicBoolean(true)
    /**
     * Both stamps are written only when the monitor sees a transition, and they stay 0 until the
     * first one.
     */
    internal var lastOnlineTime: AtomicLong = AtomicLong(0)
    internal var lastOfflineTime: AtomicLong = AtomicLong(0)
    
    // Cache offline
    internal val offlineQueue = ConcurrentHashMap<String, OfflineOperation>()
    /**
     * Holds two kinds of entry: queued payloads under the generated operation keys, and
     * caller-keyed values from storeOfflineData; queue passes, cleanup and readers all touch it.
     */
    internal val offlineData = ConcurrentHashMap<String, Any>()
    /**
     * Store times exist only for storeOfflineData entries; cleanup treats a missing time as 0,
     * which is older than any cutoff.
     */
    private val offlineDataTimes = ConcurrentHashMap<String, Long>()
    
    // Métricas offline
    private val offlineMetrics = ConcurrentHashMap<String, Int>()
    /**
     * Counts every operation ever queued and is never decremented, so it drifts from
     * offlineQueue.size once passes remove items.
     */
    private var totalOfflineOperations = AtomicLong(0)
    
    /**
     * Operación offline
     */
    data class OfflineOperation(
        val id: String,
        val type: OfflineOperationType,
        val key: String? = null,
        val data: Any? = null,
        val timestamp: Long = System.currentTimeMillis(),
        val priority: OfflinePriority = OfflinePriority.NORMAL
    )
    
    /**
     * Tipo de operación offline
     */
    enum class OfflineOperationType {
        DATA_SYNC,      // Sincronización de datos
        CACHE_UPDATE,   // Actualización de cache
        ANALYTICS_TRACK, // Tracking de analytics
        BACKUP_CREATE,  // Creación de backup
        CUSTOM          // Operación personalizada
    }
    
    /**
     * Prioridad de operación offline
     */
    enum class OfflinePriority {
        /**
         * Priority is kept on each operation, but processOfflineQueue does not read it; a pass
         * follows the map's iteration order.
         */
        LOW,      // Baja prioridad
        NORMAL,   // Prioridad normal
        HIGH,     // Alta prioridad
        CRITICAL  // Prioridad crítica
    }
    
    /**
     * Estadísticas offline
     */
    data class OfflineStats(
        val isOfflineModeEnabled: Boolean,
        val isCurrentlyOffline: Boolean,
        val offlineQueueSize: Int,
        val offlineDataSize: Int,
        val totalOfflineOperations: Long,
        val offlineDuration: Long,
        val onlineDuration: Long,
        val lastOfflineTime: Long,
        val lastOnlineTime: Long
    )
    
    /**
     * Inicializar OfflineManager
     */
    fun initialize(context: Context, enableOfflineMode: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!offlineScope.isActive) offlineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * With this flag false, queueing, storing, reading and cleanup return early, no monitor
         * starts, and isOnline stays at its initial true.
         */
        isOfflineModeEnabled = enableOfflineMode
        
        if (isOfflineModeEnabled) {
            startConnectivityMonitoring(context)
            // Since isOnline starts true, this first pass goes ahead before the monitor's first
            // poll has checked the real network.
            processOfflineQueue()
            Log.d(TAG, "📱 OfflineManager inicializado")
        } else {
            Log.d(TAG, "📱 OfflineManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Iniciar monitoreo de conectividad
     */
    private fun startConnectivityMonitoring(context: Context) {
        offlineScope.launch {
            // isActive ends the loop once the scope is cancelled; a cancellation thrown by delay
            // inside the try is caught, but the catch's own delay throws it again, so the loop
            // still exits.
            while (isActive) {
                try {
                    val wasOnline = isOnline.get()
                    val isCurrentlyOnline = isOnline(context)
                    
                    // Only transitions act, so with five-second polling a drop and return inside
                    // one interval goes unseen.
                    if (wasOnline != isCurrentlyOnline) {
                        // The flag is set before the handlers run so that processOfflineQueue,
                        // reached through onConnectionRestored, passes its isOnline check.
                        isOnline.set(isCurrentlyOnline)
                        
                        if (isCurrentlyOnline) {
                            lastOnlineTime.set(System.currentTimeMillis())
                            onConnectionRestored()
                        } else {
                            lastOfflineTime.set(System.currentTimeMillis())
                            onConnectionLost()
                        }
                        
                        AnalyticsManager.trackEvent("connectivity_changed", mapOf(
                            "is_online" to isCurrentlyOnline,
                            "was_online" to wasOnline
                        ))
                        
                        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
                            "Conectividad cambiada: ${if (isCurrentlyOnline) "ONLINE" else "OFFLINE"}")
                    }
                    
                    delay(5000) // Verificar cada 5 segundos
                } catch (e: Exception) {
                    Log.e(TAG, "Error monitoreando conectividad: ${e.message}", e)
                    // A failure in the check or the handlers backs off to ten seconds before the
                    // next poll.
                    delay(10000) // Esperar más tiempo si hay error
                }
            }
        }
    }
    
    /**
     * Verificar conectividad real
     */
    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        // Online needs the active network both to claim internet access and to be validated by the
        // system, so a connected network without verified reachability counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    /**
     * Manejar pérdida de conexión
     */
    private fun onConnectionLost() {
        // The monitor still stamps the transition, but metrics and notifications run only with
        // offline mode on.
        if (!isOfflineModeEnabled) return
        
        try {
            DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Conexión perdida - Activando modo offline")
            
            // Registrar métricas offline
            recordOfflineMetric("connection_lost")
            
            // Notificar cambio de estado
            notifyOfflineState(true)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error manejando pérdida de conexión: ${e.message}", e)
        }
    }
    
    /**
     * Manejar restauración de conexión
     */
    private fun onConnectionRestored() {
        if (!isOfflineModeEnabled) return
        
        try {
            // The queue pass launched here runs asynchronously, so the online notification that
            // follows does not wait for it to finish.
            DebugManager.log(DebugManager.LogLevel.INFO, TAG, "Conexión restaurada - Procesando cola offline")
            
            // Registrar métricas online
            recordOfflineMetric("connection_restored")
            
            // Procesar operaciones offline pendientes
            processOfflineQueue()
            
            // Notificar cambio de estado
            notifyOfflineState(false)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error manejando restauración de conexión: ${e.message}", e)
        }
    }
    
    /**
     * Notificar estado offline
     */
    private fun notifyOfflineState(isOffline: Boolean) {
        try {
            AnalyticsManager.trackEvent("offline_state_changed", mapOf(
                "is_offline" to isOffline,
                "timestamp" to System.currentTimeMillis()
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Estado offline notificado: $isOffline")
        } catch (e: Exception) {
            Log.e(TAG, "Error notificando estado offline: ${e.message}", e)
        }
    }
    
    /**
     * Agregar operación a la cola offline
     */
    fun queueOfflineOperation(operation: OfflineOperation) {
        if (!isOfflineModeEnabled) return
        
        try {
            // The key is the type name plus the current millis and a random UUID, e.g.
            // "CACHE_UPDATE_" followed by the epoch time, so two operations queued in the same
            // millisecond keep apart; the caller's id is not used as the key.
            val operationId = operation.type.name + "_" + System.currentTimeMillis() + "_" + UUID.randomUUID()
            // The payload goes under the same generated key, so a successful pass removes the
            // operation and its data together.
            offlineQueue[operationId] = operation
            totalOfflineOperations.incrementAndGet()
            
            // Almacenar datos si es necesario
            operation.data?.let { data ->
                offlineData[operationId] = data
            }
            
            recordOfflineMetric("operation_queued")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
                "Operación agregada a cola offline: $operationId")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error agregando operación a cola offline: ${e.message}", e)
        }
    }
    
    /**
     * Procesar cola offline
     */
    private fun processOfflineQueue() {
        // While offline, nothing is launched and the queue waits for the next restore, since no
        // other path here retries it.
        if (!isOfflineModeEnabled || !isOnline.get()) return
        
        offlineScope.launch {
            try {
                // The snapshot is taken when the pass starts, so operations queued during the pass
                // wait for the next one and removals do not disturb the iteration.
                val operations = offlineQueue.toList()
                
                if (operations.isNotEmpty()) {
                    DebugManager.log(DebugManager.LogLevel.INFO, TAG, 
                        "Procesando ${operations.size} operaciones offline")
                    
                    operations.forEach { (key, operation) ->
                        try {
                            val success = processOfflineOperation(operation)
                            
                            // A failed or throwing operation stays queued with its payload and is
                            // tried again on every later pass, with no attempt limit.
                            if (success) {
                                offlineQueue.remove(key)
                                offlineData.remove(key)
                                
                                recordOfflineMetric("operation_processed_success")
                                
                                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
                                    "Operación offline procesada exitosamente: $key")
                            } else {
                                recordOfflineMetric("operation_processed_failure")
                                
                                DebugManager.log(DebugManager.LogLevel.WARNING, TAG, 
                                    "Fallo al procesar operación offline: $key")
                            }
                            
                        } catch (e: Exception) {
                            Log.e(TAG, "Error procesando operación offline $key: ${e.message}", e)
                            recordOfflineMetric("operation_processed_error")
                        }
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando cola offline: ${e.message}", e)
            }
        }
    }
    
    /**
     * Procesar operación offline individual
     */
    private suspend fun processOfflineOperation(operation: OfflineOperation): Boolean {
        return try {
            // DATA_SYNC and BACKUP_CREATE succeed after a delay, CACHE_UPDATE succeeds only with
            // non-null data, and ANALYTICS_TRACK reports the caller's id; CUSTOM reaches else and
            // returns false, so it stays queued.
            when (operation.type) {
                OfflineOperationType.DATA_SYNC -> {
                    // Simular sincronización de datos
                    delay(1000)
                    true
                }
                
                OfflineOperationType.CACHE_UPDATE -> {
                    // Simular actualización de cache
                    operation.data != null
                }
                
                OfflineOperationType.ANALYTICS_TRACK -> {
                    // Enviar eventos de analytics
                    AnalyticsManager.trackEvent("offline_analytics_sent", mapOf(
                        "operation_id" to operation.id
                    ))
                    true
                }
                
                OfflineOperationType.BACKUP_CREATE -> {
                    // Crear backup offline
                    delay(2000)
                    true
                }
                
                else -> {
                    DebugManager.log(DebugManager.LogLevel.WARNING, TAG, 
                        "Tipo de operación offline no reconocido: ${operation.type}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando operación offline: ${e.message}", e)
            false
        }
    }
    
    /**
     * Almacenar datos offline
     */
    fun storeOfflineData(key: String, data: Any) {
        if (!isOfflineModeEnabled) return
        
        try {
            // A put under an existing key overwrites the value, even a queued payload if the key
            // matches, and refreshes its store time.
            offlineData[key] = data
            offlineDataTimes[key] = System.currentTimeMillis()
            recordOfflineMetric("data_stored_offline")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos almacenados offline: $key")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error almacenando datos offline: ${e.message}", e)
        }
    }
    
    /**
     * Obtener datos offline
     */
    fun getOfflineData(key: String): Any? {
        // Returns null both when the mode is disabled and when the key is absent, so callers
        // cannot tell the two apart.
        if (!isOfflineModeEnabled) return null
        
        return try {
            val data = offlineData[key]
            
            if (data != null) {
                recordOfflineMetric("data_retrieved_offline")
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos recuperados offline: $key")
            }
            
            data
        } catch (e: Exception) {
            Log.e(TAG, "Error recuperando datos offline: ${e.message}", e)
            null
        }
    }
    
    /**
     * Verificar si está en modo offline
     */
    fun isOfflineMode(): Boolean {
        // Reads only the monitor's flag, not the enabled setting, so with monitoring off it stays
        // false.
        return !isOnline.get()
    }
    
    /**
     * Obtener duración offline
     */
    fun getOfflineDuration(): Long {
        // Measured from the last transition stamp: offline since 1,000 ms with the clock at 6,000
        // ms gives 5,000.
        return if (isOfflineMode()) {
            System.currentTimeMillis() - lastOfflineTime.get()
        } else {
            0L
        }
    }
    
    /**
     * Obtener duración online
     */
    fun getOnlineDuration(): Long {
        return if (!isOfflineMode()) {
            System.currentTimeMillis() - lastOnlineTime.get()
        } else {
            0L
        }
    }
    
    /**
     * Obtener estadísticas offline
     */
    fun getOfflineStats(): OfflineStats {
        // Each field is read separately, so under concurrent changes the values need not describe
        // one instant.
        return OfflineStats(
            isOfflineModeEnabled = isOfflineModeEnabled,
            isCurrentlyOffline = isOfflineMode(),
            offlineQueueSize = offlineQueue.size,
            offlineDataSize = offlineData.size,
            totalOfflineOperations = totalOfflineOperations.get(),
            offlineDuration = getOfflineDuration(),
            onlineDuration = getOnlineDuration(),
            lastOfflineTime = lastOfflineTime.get(),
            lastOnlineTime = lastOnlineTime.get()
        )
    }
    
    /**
     * Registrar métrica offline
     */
    private fun recordOfflineMetric(metricName: String) {
        // Bumps an in-memory counter and sends the new total, so the third operation_queued call
        // sends count 3; counts last only as long as the process.
        offlineMetrics[metricName] = (offlineMetrics[metricName] ?: 0) + 1
        
        AnalyticsManager.trackEvent("offline_metric", mapOf(
            "metric_name" to metricName,
            "count" to (offlineMetrics[metricName] ?: 0)
        ))
    }
    
    /**
     * Generar reporte offline
     */
    fun generateOfflineReport(): String {
        val stats = getOfflineStats()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE OFFLINE ===")
        // The date line is raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Modo offline habilitado: ${stats.isOfflineModeEnabled}")
        report.appendLine("Actualmente offline: ${stats.isCurrentlyOffline}")
        report.appendLine("Tamaño de cola: ${stats.offlineQueueSize}")
        report.appendLine("Datos offline: ${stats.offlineDataSize}")
        report.appendLine("Total operaciones: ${stats.totalOfflineOperations}")
        report.appendLine("Duración offline: ${stats.offlineDuration}ms")
        report.appendLine("Duración online: ${stats.onlineDuration}ms")
        report.appendLine()
        
        report.appendLine("--- MÉTRICAS ---")
        // Metric lines follow the map's iteration order, not the order in which metrics were first
        // recorded.
        offlineMetrics.forEach { (name, count) ->
            report.appendLine("$name: $count")
        }
        
        return report.toString()
    }
    
    /**
     * Limpiar datos offline antiguos
     */
    fun cleanupOldOfflineData(maxAge: Long = 24 * 60 * 60 * 1000) {
        if (!isOfflineModeEnabled) return
        
        try {
            // The default maxAge is 86,400,000 ms, one day; with the clock at 100,000,000 the
            // cutoff is 13,600,000, and unqueued entries stored before it are removed.
            val cutoffTime = System.currentTimeMillis() - maxAge
            val initialSize = offlineData.size
            
            // Payloads of operations still queued are kept; other data goes once stored before
            // the cutoff.
            offlineData.keys.removeAll { key -> !offlineQueue.containsKey(key) && (offlineDataTimes[key] ?: 0L) < cutoffTime }
            // Removing through the key views deletes the map entries; this then drops every time
            // whose data entry is gone, keeping the two maps aligned.
            offlineDataTimes.keys.retainAll(offlineData.keys)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
                "Datos offline antiguos limpiados: ${initialSize - offlineData.size} elementos")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando datos offline antiguos: ${e.message}", e)
        }
    }
    
    /**
     * Cerrar OfflineManager
     */
    fun shutdown() {
        // Cancels the monitor and any running queue pass, while queued operations and stored data
        // stay in memory for a later initialize.
        offlineScope.cancel()
        Log.d(TAG, "📱 OfflineManager detenido")
    }
}
