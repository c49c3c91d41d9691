/*
 * Runs a singleton background sync scheduler. When initialized with advanced sync on, it registers
 * four default configs and starts a coroutine loop. Every minute the loop queues each enabled
 * config whose interval has elapsed, then drains the queue in priority order. Queued operations go
 * by type to handlers that wait a fixed delay and report success. Results feed a per-config state,
 * a per-config history list, atomic counters, and named metric counts that are also sent to
 * AnalyticsManager. With advanced sync off, no configs exist and scheduleSync does nothing, while
 * shutdown cancels the scope until the next initialize creates a fresh one.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manager centralizado para sincronización avanzada
 * Coordina sincronizaciones programadas en background
 */
object SyncManager {
    
    private const val TAG = "SyncManager"
    /**
     * Gates scheduleSync and startAutomaticSync and is set only by initialize, so nothing is
     * queued before initialize runs with advanced sync on.
     */
    private var isAdvancedSyncEnabled = false
    /**
     * A var so initialize can swap in a new scope after shutdown has cancelled this one;
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private var syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuraciones de sincronización
    private val syncConfigs = ConcurrentHashMap<String, SyncConfig>()
    /**
     * Keyed by the config key such as cache_sync, not by the display name; executeScheduledSyncs
     * reads lastSyncTime from here to decide which configs are due.
     */
    private val syncStates = ConcurrentHashMap<String, SyncState>()
    /**
     * Keyed by operation id, so entries with the same id replace each other; an operation leaves
     * only on success or after its last retry fails.
     */
    private val syncQueue = ConcurrentHashMap<String, SyncOperation>()
    /**
     * One list per config key, appended after every attempt, success or failure, so a config that
     * fails and retries three times gets four entries.
     */
    private val syncHistory = ConcurrentHashMap<String, MutableList<SyncResult>>()
    
    // Métricas de sincronización
    private val syncMetrics = ConcurrentHashMap<String, Int>()
    
    // Contadores
    private var totalSyncOperations = AtomicLong(0)
    /**
     * totalSyncOperations counts each scheduleSync call, while successfulSyncs and failedSyncs
     * count each attempt; retries add failures without adding to the total, so an operation that
     * fails all four of its attempts leaves total 1 and failed 4.
     */
    private var successfulSyncs = AtomicLong(0)
    private var failedSyncs = AtomicLong(0)
    
    /**
     * Per-key scheduling rules: interval is the minimum number of milliseconds between scheduled
     * runs, and priority and retryCount are copied into every operation made from this config.
     */
    data class SyncConfig(
        val name: String,
        val type: SyncType,
        val interval: Long, // en millisegundos
        val priority: SyncPriority,
        val retryCount: Int,
        val retryDelay: Long,
        val isEnabled: Boolean
    )
    
    /**
     * Snapshot of one config's last run; the default zero times make a never-run config due on the
     * first pass, since now minus 0 exceeds any interval.
     */
    data class SyncState(
        val name: String,
        val lastSyncTime: Long = 0,
        val lastSuccessTime: Long = 0,
        val isRunning: Boolean = false,
        val errorCount: Int = 0
    )
    
    /**
     * One queued run; its id is the config key plus the scheduling millisecond, and retryCount
     * counts down by one on each failed attempt.
     */
    data class SyncOperation(
        val id: String,
        val name: String,
        val type: SyncType,
        val trigger: SyncTrigger,
        val data: Any? = null,
        val priority: SyncPriority,
        val retryCount: Int,
        val retryDelay: Long,
        val timestamp: Long
    )
    
    /**
     * duration is measured from the operation's timestamp, which is reset on each retry, so it
     * covers time spent waiting in the queue as well as the run itself.
     */
    data class SyncResult(
        val operationId: String,
        val success: Boolean,
        val timestamp: Long,
        val duration: Long,
        val error: String? = null
    )
    
    enum class SyncType {
        CACHE,           // Sincronización de caché
        ANALYTICS,       // Sincronización de analytics
        CONFIG,          // Sincronización de configuración
        BACKUP,          // Sincronización de respaldos
        CUSTOM           // Sincronización personalizada
    }
    
    enum class SyncTrigger {
        MANUAL,          // Manual
        SCHEDULED,       // Programada automáticamente
        AUTOMATIC,       // Automática
        EVENT_DRIVEN     // Basada en eventos
    }
    
    /**
     * Declaration order matters: processSyncQueue sorts by ordinal, so inserting a value between
     * these changes which operations run first.
     */
    enum class SyncPriority {
        LOW, NORMAL, HIGH, CRITICAL
    }
    
    /**
     * Inicializar el sincronizador
     */
    fun initialize(context: Context, enableAdvancedSync: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!syncScope.isActive) syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Each call overwrites the flag; with false, scheduleSync returns at once, so nothing new
        // is queued.
        isAdvancedSyncEnabled = enableAdvancedSync
        
        if (isAdvancedSyncEnabled) {
            // Configs are registered before the loop is launched so that its first pass already
            // finds them due.
            setupDefaultSyncConfigs()
            startAutomaticSync()
            Log.d(TAG, "🔄 SyncManager inicializado")
        } else {
            Log.d(TAG, "🔄 SyncManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configurar sincronizaciones por defecto
     */
    private fun setupDefaultSyncConfigs() {
        // Running setup again replaces these four entries under the same keys instead of adding
        // more.
        syncConfigs["cache_sync"] = SyncConfig(
            name = "Cache Sync",
            type = SyncType.CACHE,
            interval = 5 * 60 * 1000L, // 5 minutos
            priority = SyncPriority.NORMAL,
            retryCount = 3,
            retryDelay = 2000L,
            isEnabled = true
        )
        
        syncConfigs["analytics_sync"] = SyncConfig(
            name = "Analytics Sync",
            type = SyncType.ANALYTICS,
            interval = 10 * 60 * 1000L, // 10 minutos
            priority = SyncPriority.LOW,
            retryCount = 2,
            retryDelay = 5000L,
            isEnabled = true
        )
        
        syncConfigs["config_sync"] = SyncConfig(
            name = "Config Sync",
            type = SyncType.CONFIG,
            interval = 30 * 60 * 1000L, // 30 minutos
            priority = SyncPriority.LOW,
            retryCount = 1,
            retryDelay = 10000L,
            isEnabled = true
        )
        
        syncConfigs["backup_sync"] = SyncConfig(
            name = "Backup Sync",
            type = SyncType.BACKUP,
            interval = 60 * 60 * 1000L, // 1 hora
            priority = SyncPriority.HIGH,
            retryCount = 5,
            retryDelay = 30000L,
            isEnabled = true
        )
    }
    
    /**
     * Iniciar sincronización automática
     */
    private fun startAutomaticSync() {
        if (!isAdvancedSyncEnabled) return
        
        // Each pass runs executeScheduledSyncs before processSyncQueue, so operations queued as
        // due are executed in the same pass rather than a minute later.
        syncScope.launch {
            while (isActive) {
                try {
                    executeScheduledSyncs()
                    processSyncQueue()
                    delay(60 * 1000L) // Verificar cada minuto
                } catch (e: Exception) {
                    Log.e(TAG, "Error en sincronización automática: ${e.message}", e)
                    delay(5 * 60 * 1000L) // Esperar 5 minutos en caso de error
                }
            }
        }
    }
    
    /**
     * Ejecutar sincronizaciones programadas
     */
    private suspend fun executeScheduledSyncs() {
        val currentTime = System.currentTimeMillis()
        
        // Las configuraciones y los estados se indexan por la clave de la configuración
        syncConfigs.forEach { (syncName, config) ->
            if (!config.isEnabled) return@forEach
            
            // A missing state means the config has never run, and its lastSyncTime of 0 makes it
            // due at once. For example, cache_sync with a 300000 ms interval is queued on the
            // first pass, then again once 300000 ms have passed since its last success or final
            // failure.
            val syncState = syncStates[syncName] ?: SyncState(syncName)
            val timeSinceLastSync = currentTime - syncState.lastSyncTime
            
            if (timeSinceLastSync >= config.interval) {
                scheduleSync(syncName, SyncTrigger.SCHEDULED)
            }
        }
    }
    
    /**
     * Programar sincronización
     */
    fun scheduleSync(
        syncName: String,
        trigger: SyncTrigger,
        data: Any? = null
    ) {
        // Returns silently when advanced sync is off or the key has no config, so callers get no
        // signal that nothing was queued.
        if (!isAdvancedSyncEnabled) return
        
        try {
            val config = syncConfigs[syncName] ?: return
            
            // Two calls for one key in the same millisecond build the same id, so the second
            // replaces the first in the queue, though both increment totalSyncOperations.
            val operation = SyncOperation(
                id = "${syncName}_${System.currentTimeMillis()}",
                name = syncName,
                type = config.type,
                trigger = trigger,
                data = data,
                priority = config.priority,
                retryCount = config.retryCount,
                retryDelay = config.retryDelay,
                timestamp = System.currentTimeMillis()
            )
            
            syncQueue[operation.id] = operation
            totalSyncOperations.incrementAndGet()
            
            recordSyncMetric("sync_scheduled")
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sincronización programada: $syncName (${trigger.name})")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error programando sincronización: ${e.message}", e)
        }
    }
    
    /**
     * Procesar cola de sincronizaciones
     */
    private suspend fun processSyncQueue() {
        if (syncQueue.isEmpty()) return
        
        // Descending ordinal runs CRITICAL (3) first and LOW (0) last; equal priorities run oldest
        // timestamp first. The sort copies the queue, so retries added during this pass wait for
        // the next one.
        val operationsToProcess = syncQueue.values.sortedWith(
            compareByDescending<SyncOperation> { it.priority.ordinal }.thenBy { it.timestamp }
        )
        
        for (operation in operationsToProcess) {
            try {
                // executeSyncOperation catches its own exceptions and returns false, so a throwing
                // handler goes down the retry path below rather than into this catch.
                val result = executeSyncOperation(operation)
                
                // Registrar resultado
                val syncResult = SyncResult(
                    operationId = operation.id,
                    success = result,
                    timestamp = System.currentTimeMillis(),
                    duration = System.currentTimeMillis() - operation.timestamp,
                    error = if (!result) "Sync operation failed" else null
                )
                
                syncHistory.computeIfAbsent(operation.name) { mutableListOf() }.add(syncResult)
                
                // Success removes the operation, resets errorCount to 0 and stamps both
                // lastSyncTime and lastSuccessTime with the current time.
                if (result) {
                    successfulSyncs.incrementAndGet()
                    syncQueue.remove(operation.id)
                    recordSyncMetric("sync_success")
                    
                    // Actualizar estado de sincronización
                    syncStates[operation.name] = SyncState(
                        name = operation.name,
                        lastSyncTime = System.currentTimeMillis(),
                        lastSuccessTime = System.currentTimeMillis(),
                        isRunning = false,
                        errorCount = 0
                    )
                } else {
                    failedSyncs.incrementAndGet()
                    
                    // Verificar si se deben reintentar
                    if (operation.retryCount > 0) {
                        // copy keeps the id, so writing it back replaces the failed entry instead
                        // of adding one. For example, cache_sync starts with retryCount 3, so it
                        // gets up to four attempts, one per pass, before it is dropped.
                        val retryOperation = operation.copy(
                            retryCount = operation.retryCount - 1,
                            timestamp = System.currentTimeMillis()
                        )
                        syncQueue[retryOperation.id] = retryOperation
                        recordSyncMetric("sync_retry")
                        DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Reintentando sincronización: ${operation.name}")
                    } else {
                        // A final failure still stamps lastSyncTime, so the config is not due
                        // again until its interval has passed; errorCount grows by one per final
                        // failure until the next success resets it.
                        syncQueue.remove(operation.id)
                        recordSyncMetric("sync_failed")
                        
                        // Actualizar estado con error
                        val currentState = syncStates[operation.name] ?: SyncState(operation.name)
                        syncStates[operation.name] = currentState.copy(
                            lastSyncTime = System.currentTimeMillis(),
                            isRunning = false,
                            errorCount = currentState.errorCount + 1
                        )
                        
                        DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Sincronización fallida definitivamente: ${operation.name}")
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando operación de sincronización: ${e.message}", e)
                recordSyncMetric("sync_error")
            }
        }
    }
    
    /**
     * Ejecutar operación de sincronización
     */
    private suspend fun executeSyncOperation(operation: SyncOperation): Boolean {
        return try {
            // Actualizar estado de sincronización
            val currentState = syncStates[operation.name] ?: SyncState(operation.name)
            // isRunning is true only while the handler runs; the finally block clears it even when
            // the handler throws, and getSyncStats counts these flags as activeSyncs.
            syncStates[operation.name] = currentState.copy(isRunning = true)
            
            // Ejecutar sincronización según tipo
            when (operation.type) {
                SyncType.CACHE -> syncCache(operation)
                SyncType.ANALYTICS -> syncAnalytics(operation)
                SyncType.CONFIG -> syncConfig(operation)
                SyncType.BACKUP -> syncBackup(operation)
                SyncType.CUSTOM -> syncCustom(operation)
                else -> {
                    DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Tipo de sincronización no reconocido: ${operation.type}")
                    false
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando sincronización: ${e.message}", e)
            false
        } finally {
            // Actualizar estado de sincronización
            val finalState = syncStates[operation.name] ?: SyncState(operation.name)
            syncStates[operation.name] = finalState.copy(isRunning = false)
        }
    }
    
    /**
     * Sincronizar caché
     */
    private suspend fun syncCache(operation: SyncOperation): Boolean {
        // Each handler in this group waits a fixed time and returns true; any exception, including
        // cancellation of the delay, is logged and turned into false.
        return try {
            delay(1000) // Simular sincronización
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Caché sincronizado exitosamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error sincronizando caché: ${e.message}", e)
            false
        }
    }
    
    /**
     * Sincronizar analytics
     */
    private suspend fun syncAnalytics(operation: SyncOperation): Boolean {
        return try {
            delay(500) // Simular sincronización
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analytics sincronizados exitosamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error sincronizando analytics: ${e.message}", e)
            false
        }
    }
    
    /**
     * Sincronizar configuración
     */
    private suspend fun syncConfig(operation: SyncOperation): Boolean {
        return try {
            // Simular sincronización de configuraciones
            delay(800)
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuraciones sincronizadas exitosamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error sincronizando configuraciones: ${e.message}", e)
            false
        }
    }
    
    /**
     * Sincronizar respaldos
     */
    private suspend fun syncBackup(operation: SyncOperation): Boolean {
        return try {
            // Simular sincronización de respaldos
            delay(3000)
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Respaldos sincronizados exitosamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error sincronizando respaldos: ${e.message}", e)
            false
        }
    }
    
    /**
     * Sincronizar operación personalizada
     */
    private suspend fun syncCustom(operation: SyncOperation): Boolean {
        return try {
            // Simular sincronización personalizada
            delay(1500)
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sincronización personalizada ejecutada exitosamente")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error en sincronización personalizada: ${e.message}", e)
            false
        }
    }
    
    /**
     * Obtener estado de sincronización
     */
    fun getSyncState(syncName: String): SyncState? {
        return syncStates[syncName]
    }
    
    /**
     * Obtener todos los estados de sincronización
     */
    fun getAllSyncStates(): Map<String, SyncState> {
        // toMap copies the entries, so later state updates do not show up in the returned map.
        return syncStates.toMap()
    }
    
    /**
     * Verificar si hay sincronización en progreso
     */
    fun isSyncRunning(syncName: String): Boolean {
        return syncStates[syncName]?.isRunning ?: false
    }
    
    /**
     * Obtener historial de sincronizaciones
     */
    fun getSyncHistory(syncName: String): List<SyncResult> {
        // Returns the stored list itself, which keeps growing as processSyncQueue appends results.
        return syncHistory[syncName] ?: emptyList()
    }
    
    /**
     * Obtener estadísticas de sincronización
     */
    fun getSyncStats(): SyncStats {
        // Percent of scheduled operations that succeeded, or 0.0 when nothing was scheduled. For
        // example, 8 successes out of 10 scheduled gives 80.0.
        val successRate = if (totalSyncOperations.get() > 0) {
            (successfulSyncs.get().toDouble() / totalSyncOperations.get()) * 100
        } else 0.0
        
        return SyncStats(
            isAdvancedSyncEnabled = isAdvancedSyncEnabled,
            totalOperations = totalSyncOperations.get(),
            successfulOperations = successfulSyncs.get(),
            failedOperations = failedSyncs.get(),
            successRate = successRate,
            activeSyncs = syncStates.values.count { it.isRunning },
            queuedOperations = syncQueue.size,
            syncConfigsCount = syncConfigs.size
        )
    }
    
    /**
     * Snapshot built by getSyncStats; each field is read separately, so values may come from
     * slightly different moments while the loop runs.
     */
    data class SyncStats(
        val isAdvancedSyncEnabled: Boolean,
        val totalOperations: Long,
        val successfulOperations: Long,
        val failedOperations: Long,
        val successRate: Double,
        val activeSyncs: Int,
        val queuedOperations: Int,
        val syncConfigsCount: Int
    )
    
    /**
     * Registrar métrica de sincronización
     */
    private fun recordSyncMetric(metricName: String) {
        /**
         * Increments the named count, then sends the new running total, not 1, with the
         * sync_metric event.
         */
        syncMetrics[metricName] = (syncMetrics[metricName] ?: 0) + 1
        AnalyticsManager.trackEvent("sync_metric", mapOf(
            "metric_name" to metricName,
            "count" to (syncMetrics[metricName] ?: 0)
        ))
    }
    
    /**
     * Generar reporte de sincronización
     */
    fun generateSyncReport(): String {
        val stats = getSyncStats()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE SINCRONIZACIÓN ===")
        // Fecha is printed as raw epoch milliseconds.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Sincronización avanzada habilitada: ${stats.isAdvancedSyncEnabled}")
        report.appendLine("Total de operaciones: ${stats.totalOperations}")
        report.appendLine("Operaciones exitosas: ${stats.successfulOperations}")
        report.appendLine("Operaciones fallidas: ${stats.failedOperations}")
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Sincronizaciones activas: ${stats.activeSyncs}")
        report.appendLine("Operaciones en cola: ${stats.queuedOperations}")
        report.appendLine("Configuraciones: ${stats.syncConfigsCount}")
        report.appendLine()
        
        report.appendLine("--- ESTADOS DE SINCRONIZACIÓN ---")
        // A state exists only for configs that have run at least once, so never-run configs are
        // missing from this section.
        syncStates.forEach { (name, state) ->
            report.appendLine("$name: ${if (state.isRunning) "EJECUTANDO" else "INACTIVO"}")
            report.appendLine("  Última sincronización: ${state.lastSyncTime}")
            report.appendLine("  Último éxito: ${state.lastSuccessTime}")
            report.appendLine("  Errores: ${state.errorCount}")
            report.appendLine()
        }
        
        report.appendLine("--- MÉTRICAS ---")
        syncMetrics.forEach { (metric, count) ->
            report.appendLine("$metric: $count")
        }
        
        return report.toString()
    }
    
    /**
     * Detener sincronizador
     */
    fun shutdown() {
        // Cancels the polling loop and any sync still running. A later initialize makes a new scope
        // and starts the loop again.
        syncScope.cancel()
        Log.d(TAG, "🔄 SyncManager detenido")
    }
}
