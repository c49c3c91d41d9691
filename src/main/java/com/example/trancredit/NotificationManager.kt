/*
 * Queues titled messages under named configs and posts them as Android notifications from a
 * polling coroutine, keeping counters and analytics events along the way. initialize must run
 * first: when enabled, it fetches the system notification service, creates four channels on API 26
 * and later, registers five default configs and starts a loop that drains the queue every five
 * seconds. scheduleNotification and the four send helpers only put a PendingNotification into the
 * queue. The loop hands each entry to sendNotification, which looks up its config, builds the
 * notification and posts it; entries leave the queue only on a successful send or a cancel.
 */
package com.example.trancredit

import android.app.NotificationChannel
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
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
 * Gestor de notificaciones con configuración por tipo y métricas
 */
object NotificationManager {
    private const val TAG = "NotificationManager"
    
    // Configuración
    private var isNotificationEnabled = false
    /**
     * Set by initialize before the processing loop starts; sendNotification dereferences it with
     * !!, and any resulting exception becomes a false return there.
     */
    private var appContext: Context? = null
    
    // Contexto de coroutines
    private var notificationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Configuraciones de notificación
    private val notificationConfigs = ConcurrentHashMap<String, NotificationConfig>()
    /**
     * Keyed by the id scheduleNotification builds from configName plus the current millisecond, so
     * two schedules for one config within the same millisecond share a key and the later replaces
     * the earlier.
     */
    private val notificationQueue = ConcurrentHashMap<String, PendingNotification>()
    private val notificationStates = ConcurrentHashMap<String, NotificationState>()
    
    // Métricas y estadísticas
    private val notificationMetrics = ConcurrentHashMap<String, Int>()
    /**
     * Grows once per send attempt that returns normally, success or failure, so an entry that
     * keeps failing adds one on every pass; it is the divisor of successRate.
     */
    private var totalNotifications = AtomicLong(0L)
    private var sentNotifications = AtomicLong(0L)
    /**
     * Like totalNotifications, this counts attempts rather than distinct notifications.
     */
    private var failedNotifications = AtomicLong(0L)
    
    // Estados de notificación
    private val activeNotifications = ConcurrentHashMap<String, AtomicBoolean>()
    
    // Sistema de notificaciones
    private var systemNotificationManager: android.app.NotificationManager? = null
    
    // Tipos de notificación
    enum class NotificationType {
        /**
         * The type on a pending notification only reaches the analytics event; the channel and
         * priority always come from the config named by configName.
         */
        GENERAL, SYSTEM, ERROR, BACKUP, SYNC, ANALYTICS, CUSTOM
    }
    
    // Prioridades de notificación
    enum class NotificationPriority {
        /**
         * getNotificationPriority maps these to NotificationCompat constants; none of the default
         * configs uses CRITICAL.
         */
        LOW, NORMAL, HIGH, CRITICAL
    }
    
    // Configuración de notificación
    data class NotificationConfig(
        val name: String,
        val type: NotificationType,
        val channelId: String,
        val priority: NotificationPriority,
        val autoCancel: Boolean,
        val showBadge: Boolean,
        val isEnabled: Boolean
    )
    
    // Notificación pendiente
    data class PendingNotification(
        val id: String,
        val configName: String,
        val type: NotificationType,
        val title: String,
        val message: String,
        val actions: List<NotificationAction>? = null,
        val timestamp: Long,
        val delay: Long = 0L
    )
    
    // Acción de notificación
    data class NotificationAction(
        val title: String,
        val action: String
    )
    
    // Estado de notificación
    data class NotificationState(
        val name: String,
        val lastNotificationTime: Long = 0L,
        val isActive: Boolean = false,
        val errorCount: Int = 0
    )
    
    // Estadísticas de notificaciones
    data class NotificationStats(
        val isNotificationEnabled: Boolean,
        val totalNotifications: Long,
        val sentNotifications: Long,
        val failedNotifications: Long,
        val successRate: Double,
        val queuedNotifications: Int,
        val activeNotifications: Int,
        val notificationConfigsCount: Int
    )
    
    /**
     * Inicializa el gestor de notificaciones
     */
    fun initialize(context: Context, enableNotifications: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!notificationScope.isActive) notificationScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        /**
         * The flag gates scheduleNotification and startNotificationProcessing, so with false every
         * later schedule call returns at once.
         */
        isNotificationEnabled = enableNotifications
        /**
         * The application context lives as long as the process, so holding it in this object keeps
         * no Activity alive.
         */
        appContext = context.applicationContext
        
        if (isNotificationEnabled) {
            // Order matters: the service and channels come first, then the configs, and the loop
            // last, so its first pass finds both a manager to post through and configs to look up.
            initializeNotificationSystem(context)
            setupDefaultNotificationConfigs()
            startNotificationProcessing()
            Log.d(TAG, "🔔 NotificationManager inicializado")
        } else {
            // In this mode systemNotificationManager stays null and no loop runs, so nothing is
            // ever queued or posted.
            Log.d(TAG, "🔔 NotificationManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Inicializa el sistema de notificaciones
     */
    private fun initializeNotificationSystem(context: Context) {
        try {
            // If the lookup or cast throws, the error is only logged and the manager stays null on
            // a first run, so later notify and cancel calls through ?. do nothing.
            systemNotificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as android.app.NotificationManager
            
            // Crear canales de notificación (Android 8.0+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channelId strings in the default configs must match the ids created here.
                createNotificationChannels()
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sistema de notificaciones inicializado")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando sistema de notificaciones: ${e.message}", e)
        }
    }
    
    /**
     * Crea canales de notificación (Android 8.0+)
     */
    private fun createNotificationChannels() {
        // Checked again so this method never constructs NotificationChannel objects on releases
        // below API 26, whoever calls it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        
        try {
            // Canal general
            val generalChannel = NotificationChannel(
                "general_notifications",
                "Notificaciones Generales",
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                // Default importance; the sync and analytics configs also post to this channel.
                description = "Notificaciones generales de la aplicación"
                enableVibration(true)
                setShowBadge(true)
            }
            
            // Canal del sistema
            val systemChannel = NotificationChannel(
                "system_notifications",
                "Notificaciones del Sistema",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones importantes del sistema"
                enableVibration(true)
                setShowBadge(true)
            }
            
            // Canal de errores
            val errorChannel = NotificationChannel(
                "error_notifications",
                "Notificaciones de Error",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                // The system and error channels both use IMPORTANCE_HIGH, so their notifications
                // can interrupt the user more than general ones.
                description = "Notificaciones de errores y problemas"
                enableVibration(true)
                setShowBadge(true)
            }
            
            // Canal de respaldo
            val backupChannel = NotificationChannel(
                "backup_notifications",
                "Notificaciones de Respaldo",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Low importance with vibration and badge off, matching the quiet backup config.
                description = "Notificaciones sobre respaldos automáticos"
                enableVibration(false)
                setShowBadge(false)
            }
            
            // All four channels go in one call, which is skipped when the manager is null.
            systemNotificationManager?.createNotificationChannels(
                listOf(generalChannel, systemChannel, errorChannel, backupChannel)
            )
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Canales de notificación creados")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error creando canales de notificación: ${e.message}", e)
        }
    }
    
    /**
     * Configura configuraciones de notificación por defecto
     */
    private fun setupDefaultNotificationConfigs() {
        // Notificación del sistema
        notificationConfigs["system_notification"] = NotificationConfig(
            name = "System Notification",
            type = NotificationType.SYSTEM,
            channelId = "system_notifications",
            priority = NotificationPriority.HIGH,
            autoCancel = true,
            showBadge = true,
            isEnabled = true
        )
        
        // Notificación de errores
        notificationConfigs["error_notification"] = NotificationConfig(
            name = "Error Notification",
            type = NotificationType.ERROR,
            channelId = "error_notifications",
            priority = NotificationPriority.HIGH,
            autoCancel = true,
            showBadge = true,
            isEnabled = true
        )
        
        // Notificación de respaldo
        notificationConfigs["backup_notification"] = NotificationConfig(
            name = "Backup Notification",
            type = NotificationType.BACKUP,
            channelId = "backup_notifications",
            priority = NotificationPriority.LOW,
            autoCancel = true,
            showBadge = false,
            isEnabled = true
        )
        
        // Notificación de sincronización
        notificationConfigs["sync_notification"] = NotificationConfig(
            name = "Sync Notification",
            type = NotificationType.SYNC,
            channelId = "general_notifications",
            priority = NotificationPriority.NORMAL,
            autoCancel = true,
            showBadge = true,
            isEnabled = true
        )
        
        // Notificación de analytics
        notificationConfigs["analytics_notification"] = NotificationConfig(
            name = "Analytics Notification",
            type = NotificationType.ANALYTICS,
            channelId = "general_notifications",
            priority = NotificationPriority.LOW,
            autoCancel = true,
            showBadge = false,
            isEnabled = false
        )
    }
    
    /**
     * Inicia el procesamiento de notificaciones
     */
    private fun startNotificationProcessing() {
        // Always true when reached from initialize; the check keeps the loop from starting if this
        // is ever called while disabled.
        if (!isNotificationEnabled) return
        
        // The scope uses Dispatchers.Main, so every pass, including sendNotification and the
        // analytics calls, runs on the main thread; SupervisorJob keeps one failed child from
        // cancelling the scope.
        notificationScope.launch {
            while (isActive) {
                try {
                    processNotificationQueue()
                    // Polling means a posted notification lags its enqueue by up to five seconds:
                    // a schedule with delay 2000 enters the queue at 2 s and appears at the next
                    // pass, between 2 s and 7 s.
                    delay(5000L) // Procesar cada 5 segundos
                } catch (e: Exception) {
                    // When shutdown cancels the scope, delay throws CancellationException, which
                    // this catch also takes and logs; the delay below then throws again and ends
                    // the coroutine.
                    Log.e(TAG, "Error procesando notificaciones: ${e.message}", e)
                    // A failed pass waits ten seconds instead of five before the next try.
                    delay(10000L) // Esperar más tiempo si hay error
                }
            }
        }
    }
    
    /**
     * Procesa la cola de notificaciones pendientes
     */
    private suspend fun processNotificationQueue() {
        if (notificationQueue.isEmpty()) return
        
        // toList copies the entries first, so schedules and cancels from other threads change the
        // map without disturbing this loop; an entry cancelled mid-pass can still be sent from the
        // copy.
        val notificationsToProcess = notificationQueue.toList()
        
        for ((id, notification) in notificationsToProcess) {
            try {
                // sendNotification catches its own exceptions and returns false, so the catch
                // below only sees exceptions from the bookkeeping that follows.
                val success = sendNotification(notification)
                
                if (success) {
                    sentNotifications.incrementAndGet()
                    // Removal happens only here, so an entry leaves the queue only after a
                    // successful post or an explicit cancel.
                    notificationQueue.remove(id)
                    recordNotificationMetric("notification_sent")
                    
                    DebugManager.log(
                        DebugManager.LogLevel.DEBUG,
                        TAG,
                        "Notificación enviada: ${notification.title}"
                    )
                } else {
                    // The entry stays queued, so an unknown or disabled config fails it again on
                    // every pass; setNotificationEnabled(name, true) or a cancel is what stops the
                    // repeats.
                    failedNotifications.incrementAndGet()
                    recordNotificationMetric("notification_failed")
                    
                    DebugManager.log(
                        DebugManager.LogLevel.WARNING,
                        TAG,
                        "Fallo al enviar notificación: ${notification.title}"
                    )
                }
                
                // Skipped when anything above throws, so sent plus failed matches total only while
                // no attempt has thrown.
                totalNotifications.incrementAndGet()
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando notificación: ${e.message}", e)
                // The error is logged and counted under notification_error, and the loop moves on
                // to the next entry.
                recordNotificationMetric("notification_error")
            }
        }
    }
    
    /**
     * Envía una notificación
     */
    private fun sendNotification(notification: PendingNotification): Boolean {
        try {
            // Lookup is by map key such as system_notification, not by the config's name field; an
            // unknown key returns false.
            val config = notificationConfigs[notification.configName] ?: return false
            // analytics_notification starts disabled, so its entries fail here until it is
            // enabled.
            if (!config.isEnabled) {
                DebugManager.log(
                    DebugManager.LogLevel.DEBUG,
                    TAG,
                    "Notificación deshabilitada: ${notification.configName}"
                )
                return false
            }
            
            // Crear notificación
            val notificationBuilder = NotificationCompat.Builder(appContext!!, config.channelId)
                .setContentTitle(notification.title)
                .setContentText(notification.message)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(getNotificationPriority(config.priority))
                .setAutoCancel(config.autoCancel)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
            
            // Agregar acciones si existen (sin PendingIntent)
            notification.actions?.forEach { action ->
                notificationBuilder.addAction(
                    android.R.drawable.ic_menu_send,
                    action.title,
                    null
                )
            }
            
            // Enviar notificación
            systemNotificationManager?.notify(notification.id.hashCode(), notificationBuilder.build())
            
            // Registrar en analytics
            AnalyticsManager.trackEvent("notification_sent", mapOf(
                "notification_type" to notification.type.name,
                "notification_id" to notification.id,
                "title" to notification.title
            ))
            
            // The post used notification.id.hashCode() as its int id, the same value
            // cancelNotification computes from the id string.
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "Error enviando notificación: ${e.message}", e)
            // Any exception, such as a null appContext or an analytics failure, becomes false and
            // leaves the entry queued for the next pass.
            return false
        }
    }
    
    /**
     * Convierte prioridad de notificación a prioridad del sistema
     */
    private fun getNotificationPriority(priority: NotificationPriority): Int {
        // These constants set the shade priority below API 26; from API 26 the channel's
        // importance governs instead.
        return when (priority) {
            NotificationPriority.LOW -> NotificationCompat.PRIORITY_LOW
            NotificationPriority.NORMAL -> NotificationCompat.PRIORITY_DEFAULT
            NotificationPriority.HIGH -> NotificationCompat.PRIORITY_HIGH
            NotificationPriority.CRITICAL -> NotificationCompat.PRIORITY_MAX
        }
    }
    
    /**
     * Programa una notificación
     */
    fun scheduleNotification(
        configName: String,
        title: String,
        message: String,
        type: NotificationType = NotificationType.GENERAL,
        actions: List<NotificationAction>? = null,
        delay: Long = 0L
    ) {
        // When disabled the call is dropped with no metric or log.
        if (!isNotificationEnabled) return
        
        try {
            // For example, configName system_notification at 123456 ms gives the id
            // system_notification_123456.
            val notificationId = "${configName}_${System.currentTimeMillis()}"
            
            val notification = PendingNotification(
                id = notificationId,
                configName = configName,
                type = type,
                title = title,
                message = message,
                actions = actions,
                timestamp = System.currentTimeMillis(),
                delay = delay
            )
            
            // A positive delay defers only the enqueue: the coroutine waits, then inserts, and the
            // next pass posts it, while zero or a negative value enqueues at once. Since the entry
            // is not yet queued while it waits, cancelAllNotifications and cancelNotification
            // cannot reach it then.
            if (delay > 0) {
                notificationScope.launch {
                    delay(delay)
                    // Runs on the main dispatcher; the concurrent map accepts this insert while
                    // the loop iterates its own copy.
                    notificationQueue[notificationId] = notification
                }
            } else {
                notificationQueue[notificationId] = notification
            }
            
            // Counted at scheduling time, even for a delayed entry that has not reached the queue.
            recordNotificationMetric("notification_scheduled")
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Notificación programada: $title"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error programando notificación: ${e.message}", e)
        }
    }
    
    /**
     * Envía una notificación del sistema
     */
    fun sendSystemNotification(title: String, message: String) {
        // The helpers differ only in the config key and type they pass, and like
        // scheduleNotification they queue rather than post.
        scheduleNotification(
            configName = "system_notification",
            title = title,
            message = message,
            type = NotificationType.SYSTEM
        )
    }
    
    /**
     * Envía una notificación de error
     */
    fun sendErrorNotification(title: String, message: String) {
        scheduleNotification(
            configName = "error_notification",
            title = title,
            message = message,
            type = NotificationType.ERROR
        )
    }
    
    /**
     * Envía una notificación de respaldo
     */
    fun sendBackupNotification(title: String, message: String) {
        // backup_notification posts to the low-importance backup channel without a badge.
        scheduleNotification(
            configName = "backup_notification",
            title = title,
            message = message,
            type = NotificationType.BACKUP
        )
    }
    
    /**
     * Envía una notificación de sincronización
     */
    fun sendSyncNotification(title: String, message: String) {
        // sync_notification uses the general channel with NORMAL priority.
        scheduleNotification(
            configName = "sync_notification",
            title = title,
            message = message,
            type = NotificationType.SYNC
        )
    }
    
    /**
     * Habilita o deshabilita una configuración de notificación
     */
    fun setNotificationEnabled(configName: String, enabled: Boolean) {
        // NotificationConfig fields are val, so the entry is replaced by a copy; an unknown name
        // does nothing. Queued entries read their config at send time, so enabling one lets its
        // waiting entries post on the next pass.
        notificationConfigs[configName]?.let { config ->
            notificationConfigs[configName] = config.copy(isEnabled = enabled)
            
            AnalyticsManager.trackEvent("notification_config_changed", mapOf(
                "config_name" to configName,
                "enabled" to enabled
            ))
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Configuración de notificación $configName ${if (enabled) "habilitada" else "deshabilitada"}"
            )
        }
    }
    
    /**
     * Cancela todas las notificaciones
     */
    fun cancelAllNotifications() {
        try {
            // cancelAll removes every notification the app has posted, not only those posted here.
            systemNotificationManager?.cancelAll()
            // Delayed schedules still waiting in their coroutines are not in the queue yet and are
            // added after this clear.
            notificationQueue.clear()
            
            recordNotificationMetric("notifications_cancelled")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Todas las notificaciones canceladas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelando notificaciones: ${e.message}", e)
        }
    }
    
    /**
     * Cancela una notificación específica
     */
    fun cancelNotification(notificationId: String) {
        try {
            // Hashing the same id string reproduces the int used in notify, so one id clears both
            // the shown notification and its queued entry.
            systemNotificationManager?.cancel(notificationId.hashCode())
            notificationQueue.remove(notificationId)
            
            recordNotificationMetric("notification_cancelled")
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Notificación cancelada: $notificationId"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelando notificación: ${e.message}", e)
        }
    }
    
    /**
     * Obtiene estadísticas de notificaciones
     */
    fun getNotificationStats(): NotificationStats {
        // For example, total 8 and sent 6 give 75.0, and a total of 0 yields 0.0 rather than
        // dividing by zero; the counters are read one by one, so a running pass can shift them
        // between reads.
        val successRate = if (totalNotifications.get() > 0) {
            (sentNotifications.get().toDouble() / totalNotifications.get()) * 100
        } else 0.0
        
        return NotificationStats(
            isNotificationEnabled = isNotificationEnabled,
            totalNotifications = totalNotifications.get(),
            sentNotifications = sentNotifications.get(),
            failedNotifications = failedNotifications.get(),
            successRate = successRate,
            queuedNotifications = notificationQueue.size,
            activeNotifications = activeNotifications.values.count { it.get() },
            notificationConfigsCount = notificationConfigs.size
        )
    }
    
    /**
     * Registra métricas de notificaciones
     */
    private fun recordNotificationMetric(metricName: String) {
        // merge stores 1 for a new name or adds 1 atomically, returning the new count; the third
        // notification_sent call yields 3, which goes into the analytics event.
        val count = notificationMetrics.merge(metricName, 1, Int::plus)
        
        // Registrar en analytics
        AnalyticsManager.trackEvent("notification_metric", mapOf(
            "metric_name" to metricName,
            "count" to (count ?: 0)
        ))
    }
    
    /**
     * Genera reporte de notificaciones
     */
    fun generateNotificationReport(): String {
        val stats = getNotificationStats()
        
        return buildString {
            appendLine("=== REPORTE DE NOTIFICACIONES ===")
            // Prints raw epoch milliseconds, not a formatted date.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Notificaciones habilitadas: ${stats.isNotificationEnabled}")
            appendLine("Total de notificaciones: ${stats.totalNotifications}")
            appendLine("Notificaciones enviadas: ${stats.sentNotifications}")
            appendLine("Notificaciones fallidas: ${stats.failedNotifications}")
            // format uses the default locale, so the decimal separator can be a comma.
            appendLine("Tasa de éxito: ${"%.2f".format(stats.successRate)}%")
            appendLine("Notificaciones en cola: ${stats.queuedNotifications}")
            appendLine("Notificaciones activas: ${stats.activeNotifications}")
            appendLine("Configuraciones: ${stats.notificationConfigsCount}")
            appendLine()
            
            appendLine("--- CONFIGURACIONES DE NOTIFICACIÓN ---")
            // ConcurrentHashMap iteration order is unspecified, so configs and metrics are not
            // listed in insertion order, and entries changed during the build may or may not
            // appear.
            notificationConfigs.forEach { (name, config) ->
                appendLine("$name: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
                appendLine("  Tipo: ${config.type.name}")
                appendLine("  Canal: ${config.channelId}")
                appendLine("  Prioridad: ${config.priority.name}")
                appendLine()
            }
            
            appendLine("--- MÉTRICAS ---")
            notificationMetrics.forEach { (metric, count) ->
                appendLine("$metric: $count")
            }
        }
    }
    
    /**
     * Cierra el gestor de notificaciones
     */
    fun shutdown() {
        // Cancelling the scope ends the loop and any delayed schedules still waiting; the queue,
        // configs and counters are not cleared.
        notificationScope.cancel()
        Log.d(TAG, "🔔 NotificationManager detenido")
    }
}
