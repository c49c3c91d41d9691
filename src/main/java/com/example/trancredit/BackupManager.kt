/*
 * Keeps per-key backup settings for an Android app and writes small text snapshot files into
 * per-type folders under the app's files directory, using an IO coroutine scope. initialize fills
 * backupConfigs and starts an hourly loop. Each cycle calls checkScheduledBackups, which hands due
 * keys to createBackup, and then cleanupOldBackups, which trims each folder to its newest
 * maxBackups files. createBackup guards each key with an AtomicBoolean in activeBackups and
 * launches performBackup. Afterwards it updates the shared maps backupHistory, backupStates and
 * backupMetrics and the three AtomicLong counters, which getBackupStats and generateBackupReport
 * read. createBackup returns at once unless initialize has enabled backups and registered the key,
 * and shutdown cancels the scope until the next initialize.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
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
 * 💾 Gestor de Respaldos para TranCredit
 * 
 * Sistema de respaldos que incluye:
 * - Respaldos automáticos programados
 * - Respaldos manuales bajo demanda
 * - Rotación de respaldos
 */
object BackupManager {
    
    private const val TAG = "BackupManager"
    
    // Configuración
    private var isBackupEnabled = false
    /**
     * Dispatchers.IO suits the blocking file writes, and the SupervisorJob keeps one failed child
     * coroutine from cancelling the scheduler loop or other backups. It is a var so that
     * initialize can replace a scope that shutdown cancelled.
     */
    private var backupScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuración de respaldos por tipo
    private val backupConfigs = ConcurrentHashMap<String, BackupConfig>()
    
    // Historial de respaldos
    private val backupHistory = ConcurrentHashMap<String, MutableList<BackupRecord>>()
    
    // Estado de respaldos
    private val backupStates = ConcurrentHashMap<String, BackupState>()
    
    // Respaldos activos
    private val activeBackups = ConcurrentHashMap<String, AtomicBoolean>()
    
    // Métricas de respaldos
    private val backupMetrics = ConcurrentHashMap<String, Int>()
    /**
     * Raised once for each attempt that reaches the end of createBackup's try block, so with no
     * exceptions it equals successfulBackups plus failedBackups. getBackupStats divides by it.
     */
    private val totalBackups = AtomicLong(0)
    /**
     * Together with failedBackups, splits the counted attempts by the Boolean that performBackup
     * returned.
     */
    private val successfulBackups = AtomicLong(0)
    private val failedBackups = AtomicLong(0)
    
    /**
     * Configuración de respaldo
     */
    data class BackupConfig(
        val name: String,
        val type: BackupType,
        val interval: Long, // en milisegundos
        val maxBackups: Int,
        val compressionEnabled: Boolean,
        val encryptionEnabled: Boolean,
        val destination: String,
        val isEnabled: Boolean
    )
    
    /**
     * Tipo de respaldo
     */
    enum class BackupType {
        // Each type's lowercase name is the file prefix its writer uses, which lets getBackupSize
        // rebuild the file name as type_backupId.json. Renaming a constant breaks that match.
        CONFIG, // Configuraciones
        CACHE, // Datos de caché
        ANALYTICS, // Datos de analytics
        FULL, // Respaldo completo
        CUSTOM // Respaldo personalizado
    }
    
    /**
     * Registro de respaldo
     */
    data class BackupRecord(
        val id: String,
        val name: String,
        val type: BackupType,
        val trigger: BackupTrigger,
        val success: Boolean,
        val timestamp: Long,
        val duration: Long,
        val size: Long,
        val error: String? = null
    )
    
    /**
     * Desencadenador de respaldo
     */
    enum class BackupTrigger {
        /**
         * Only SCHEDULED is passed inside this object. The trigger is stored in BackupRecord and
         * shown in the start log, and it does not change how a backup runs.
         */
        MANUAL, // Respaldo manual
        SCHEDULED, // Respaldo programado
        AUTOMATIC, // Respaldo automático
        EVENT_DRIVEN // Respaldo basado en eventos
    }
    
    /**
     * Estado de respaldo
     */
    data class BackupState(
        val name: String,
        val lastBackupTime: Long = 0L,
        val lastSuccessTime: Long = 0L,
        val isRunning: Boolean = false,
        val errorCount: Int = 0
    )
    
    /**
     * Inicializa el gestor de respaldos
     */
    fun initialize(context: Context, enableBackup: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!backupScope.isActive) backupScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * Stored first so that the guards in startAutomaticBackups and createBackup see it.
         * Passing false later leaves configs and any running loop in place, but createBackup then
         * returns at once.
         */
        isBackupEnabled = enableBackup
        
        if (isBackupEnabled) {
            // Configurar respaldos por defecto
            setupDefaultBackupConfigs(context)
            
            // Iniciar respaldos automáticos
            startAutomaticBackups()
            
            Log.d(TAG, "💾 BackupManager inicializado")
        } else {
            // The disabled path registers no configs, so backupConfigs stays empty unless an
            // earlier call filled it.
            Log.d(TAG, "💾 BackupManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura respaldos por defecto
     */
    private fun setupDefaultBackupConfigs(context: Context) {
        // The folder lives under context.filesDir, the app's private internal storage. The four
        // keys registered below are the names that checkScheduledBackups and the lookup methods
        // use, and calling initialize again overwrites them with the same values.
        val backupDir = File(context.filesDir, "backups")
        // Only the root folder is created here; performBackup creates each config's own subfolder.
        if (!backupDir.exists()) {
            backupDir.mkdirs()
        }
        
        // Respaldo de configuraciones
        backupConfigs["config_backup"] = BackupConfig(
            name = "Config Backup",
            type = BackupType.CONFIG,
            interval = 24 * 60 * 60 * 1000L, // 24 horas
            maxBackups = 7,
            compressionEnabled = true,
            encryptionEnabled = false,
            destination = File(backupDir, "config").absolutePath,
            isEnabled = true
        )
        
        // Respaldo de caché
        backupConfigs["cache_backup"] = BackupConfig(
            name = "Cache Backup",
            type = BackupType.CACHE,
            interval = 12 * 60 * 60 * 1000L, // 12 horas
            maxBackups = 3,
            compressionEnabled = true,
            encryptionEnabled = false,
            destination = File(backupDir, "cache").absolutePath,
            isEnabled = true
        )
        
        // Respaldo de analytics
        backupConfigs["analytics_backup"] = BackupConfig(
            name = "Analytics Backup",
            type = BackupType.ANALYTICS,
            interval = 6 * 60 * 60 * 1000L, // 6 horas
            maxBackups = 5,
            compressionEnabled = false,
            encryptionEnabled = true,
            destination = File(backupDir, "analytics").absolutePath,
            isEnabled = true
        )
        
        // Respaldo completo
        backupConfigs["full_backup"] = BackupConfig(
            name = "Full Backup",
            type = BackupType.FULL,
            interval = 7 * 24 * 60 * 60 * 1000L, // 7 días
            maxBackups = 4,
            compressionEnabled = true,
            encryptionEnabled = true,
            destination = File(backupDir, "full").absolutePath,
            isEnabled = true
        )
    }
    
    /**
     * Inicia respaldos automáticos
     */
    private fun startAutomaticBackups() {
        if (!isBackupEnabled) return
        
        // One long-lived coroutine drives the schedule, and the one-hour pause means a backup
        // starts up to about an hour after its interval passes. For example, a 6 h analytics
        // backup last run at T starts in the first cycle at or after T+6 h.
        backupScope.launch {
            // isActive turns false once shutdown cancels the scope. A cancellation thrown by the
            // one-hour delay is caught by the catch below, and the two-hour delay there throws
            // again, which leaves the loop.
            while (isActive) {
                try {
                    // Verificar respaldos programados
                    checkScheduledBackups()
                    
                    // Limpiar respaldos antiguos
                    cleanupOldBackups()
                    
                    // Esperar antes del siguiente ciclo
                    delay(60 * 60 * 1000L) // 1 hora
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error en respaldos automáticos: ${e.message}", e)
                    // After a failed cycle the wait doubles to two hours. This delay sits outside
                    // the try, so an exception from it ends the coroutine.
                    delay(2 * 60 * 60 * 1000L) // 2 horas en caso de error
                }
            }
        }
    }
    
    /**
     * Verifica respaldos programados
     */
    private suspend fun checkScheduledBackups() {
        // Read once so that every key in this pass is measured against the same instant.
        val currentTime = System.currentTimeMillis()
        
        // Los respaldos y sus estados se identifican por la clave del mapa, no por config.name
        backupConfigs.forEach { (backupName, config) ->
            if (!config.isEnabled) return@forEach
            
            // A key with no state yet gets lastBackupTime 0, so the difference below is the whole
            // epoch time and exceeds every interval. As a result, the first hourly cycle backs up
            // all four default keys.
            val state = backupStates[backupName] ?: BackupState(backupName)
            val timeSinceLastBackup = currentTime - state.lastBackupTime
            
            // A backup is due when elapsed time is at least the interval. For example,
            // cache_backup (12 h = 43,200,000 ms) last attempted 43,200,000 ms ago is due now.
            // Failed attempts also set lastBackupTime, so after a failure the key waits a full
            // interval too.
            if (timeSinceLastBackup >= config.interval) {
                // Programar respaldo
                createBackup(backupName, BackupTrigger.SCHEDULED)
            }
        }
    }
    
    /**
     * Crea un respaldo
     */
    fun createBackup(
        backupName: String,
        trigger: BackupTrigger,
        data: Any? = null
    ) {
        // Returns silently when backups are disabled, and at the next line when backupName is not
        // a key of backupConfigs, such as "config_backup", rather than a config's display name.
        if (!isBackupEnabled) return
        
        val config = backupConfigs[backupName] ?: return
        
        // Verificar si ya hay un respaldo en progreso
        val isRunning = activeBackups.getOrPut(backupName) { AtomicBoolean(false) }
        // getAndSet returns the previous value and sets true in one atomic step. Of two concurrent
        // callers for the same key, only the one that saw false proceeds, and the other logs a
        // warning and returns.
        if (isRunning.getAndSet(true)) {
            DebugManager.log(
                DebugManager.LogLevel.WARNING,
                TAG,
                "Respaldo ya en progreso: $backupName"
            )
            return
        }
        
        // The work runs asynchronously: createBackup returns before the file is written, so
        // callers see results only later, through history, state or stats.
        backupScope.launch {
            try {
                val startTime = System.currentTimeMillis()
                // The id joins the key and the start time. For example, key config_backup started
                // at 5000 gives config_backup_5000 and the file config_config_backup_5000.json.
                val backupId = "${backupName}_$startTime"
                
                DebugManager.log(
                    DebugManager.LogLevel.INFO,
                    TAG,
                    "Iniciando respaldo: $backupName (${trigger.name})"
                )
                
                // Realizar respaldo
                val success = performBackup(config, backupId, data)
                
                // The duration covers performBackup only, so a full backup with its 2000 ms pause
                // takes at least 2000. The record built next gets a size, read back by
                // getBackupSize, only on success. It is appended to backupHistory, which keeps
                // every attempt, failed ones included; cleanupOldBackups deletes only files.
                val endTime = System.currentTimeMillis()
                val duration = endTime - startTime
                
                // Crear registro
                val record = BackupRecord(
                    id = backupId,
                    name = backupName,
                    type = config.type,
                    trigger = trigger,
                    success = success,
                    timestamp = startTime,
                    duration = duration,
                    size = if (success) getBackupSize(config, backupId) else 0L,
                    error = if (!success) "Backup operation failed" else null
                )
                
                // Registrar en historial
                backupHistory.computeIfAbsent(backupName) { mutableListOf() }.add(record)
                
                // Actualizar estado
                if (success) {
                    // Success replaces the state outright, so errorCount returns to 0. For
                    // example, a key with errorCount 2 that now succeeds reads 0, and its
                    // lastBackupTime equals its lastSuccessTime.
                    successfulBackups.incrementAndGet()
                    recordBackupMetric("backup_success")
                    
                    backupStates[backupName] = BackupState(
                        name = backupName,
                        lastBackupTime = startTime,
                        lastSuccessTime = startTime
                    )
                    
                    DebugManager.log(
                        DebugManager.LogLevel.INFO,
                        TAG,
                        "Respaldo completado exitosamente: $backupName (${duration}ms)"
                    )
                } else {
                    failedBackups.incrementAndGet()
                    recordBackupMetric("backup_failed")
                    
                    // Failure keeps lastSuccessTime from the earlier state and adds one to
                    // errorCount, so 2 becomes 3.
                    val currentState = backupStates[backupName] ?: BackupState(backupName)
                    backupStates[backupName] = currentState.copy(
                        lastBackupTime = startTime,
                        isRunning = false,
                        errorCount = currentState.errorCount + 1
                    )
                    
                    DebugManager.log(
                        DebugManager.LogLevel.ERROR,
                        TAG,
                        "Respaldo falló: $backupName"
                    )
                }
                
                totalBackups.incrementAndGet()
                
            } catch (e: Exception) {
                // Only exceptions thrown outside performBackup reach here, because performBackup
                // turns its own into false. Such a run adds no record, state or count, only the
                // backup_error metric.
                Log.e(TAG, "Error creando respaldo: ${e.message}", e)
                recordBackupMetric("backup_error")
            } finally {
                // Runs on every exit of the coroutine body so the key can be backed up again.
                // Entries in activeBackups are never removed, so this finds the same AtomicBoolean
                // that getAndSet claimed.
                activeBackups[backupName]?.set(false)
            }
        }
    }
    
    /**
     * Realiza un respaldo
     */
    private suspend fun performBackup(config: BackupConfig, backupId: String, data: Any?): Boolean {
        // Every exception from folder creation or a writer becomes false, which createBackup
        // records as a failed attempt.
        return try {
            // Creates the per-key folder on every run, so a folder deleted between runs is
            // recreated. The return value is not checked; if the folder is missing, the FileWriter
            // throws and the attempt yields false.
            File(config.destination).mkdirs()
            // Each type goes to the writer whose file prefix is its lowercase name.
            when (config.type) {
                BackupType.CONFIG -> backupConfigurations(config, backupId)
                BackupType.CACHE -> backupCache(config, backupId)
                BackupType.ANALYTICS -> backupAnalytics(config, backupId)
                BackupType.FULL -> backupFull(config, backupId)
                BackupType.CUSTOM -> backupCustom(config, backupId, data)
                else -> {
                    DebugManager.log(
                        DebugManager.LogLevel.WARNING,
                        TAG,
                        "Tipo de respaldo no reconocido: ${config.type}"
                    )
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error realizando respaldo: ${e.message}", e)
            false
        }
    }
    
    /**
     * Respalda configuraciones
     */
    private suspend fun backupConfigurations(config: BackupConfig, backupId: String): Boolean {
        return try {
            // The name follows config_<backupId>.json, the pattern that getBackupSize rebuilds
            // from the type.
            val backupFile = File(config.destination, "config_$backupId.json")
            // FileWriter creates or truncates the file. A failed write is turned into false below.
            val writer = FileWriter(backupFile)
            
            // Simular respaldo de configuraciones
            val configData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "version" to "1.0.0",
                "settings" to mapOf(
                    "theme" to "default",
                    "language" to "es",
                    "notifications" to true
                )
            )
            
            // Writes Map.toString output of the form {timestamp=..., version=1.0.0,
            // settings={...}}.
            writer.write(configData.toString())
            // close flushes the buffered text to the file.
            writer.close()
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Configuraciones respaldadas: ${backupFile.absolutePath}"
            )
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error respaldando configuraciones: ${e.message}", e)
            false
        }
    }
    
    /**
     * Respalda caché
     */
    private suspend fun backupCache(config: BackupConfig, backupId: String): Boolean {
        return try {
            // The name follows cache_<backupId>.json, matching getBackupSize for type CACHE.
            val backupFile = File(config.destination, "cache_$backupId.json")
            val writer = FileWriter(backupFile)
            
            // Simular respaldo de caché
            val cacheData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "cache_stats" to mapOf(
                    "total_entries" to 150,
                    "memory_usage" to "25MB",
                    "hit_rate" to "85%"
                )
            )
            
            writer.write(cacheData.toString())
            writer.close()
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Caché respaldado: ${backupFile.absolutePath}"
            )
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error respaldando caché: ${e.message}", e)
            false
        }
    }
    
    /**
     * Respalda analytics
     */
    private suspend fun backupAnalytics(config: BackupConfig, backupId: String): Boolean {
        return try {
            // The name follows analytics_<backupId>.json, matching getBackupSize for type
            // ANALYTICS.
            val backupFile = File(config.destination, "analytics_$backupId.json")
            val writer = FileWriter(backupFile)
            
            // Simular respaldo de analytics
            val analyticsData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "events" to listOf(
                    mapOf("event" to "app_start", "count" to 25),
                    mapOf("event" to "user_action", "count" to 150),
                    mapOf("event" to "error", "count" to 3)
                )
            )
            
            writer.write(analyticsData.toString())
            writer.close()
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Analytics respaldados: ${backupFile.absolutePath}"
            )
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error respaldando analytics: ${e.message}", e)
            false
        }
    }
    
    /**
     * Respalda todo
     */
    private suspend fun backupFull(config: BackupConfig, backupId: String): Boolean {
        // Suspends for 2000 ms before writing. If the scope is cancelled during that pause, this
        // method's catch catches the CancellationException and the attempt returns false.
        return try {
            // Simular respaldo completo
            delay(2000) // Simular tiempo de procesamiento
            
            // The name follows full_<backupId>.json, matching getBackupSize for type FULL.
            val backupFile = File(config.destination, "full_$backupId.json")
            val writer = FileWriter(backupFile)
            
            val fullData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "backup_type" to "full",
                "components" to listOf("config", "cache", "analytics", "user_data")
            )
            
            writer.write(fullData.toString())
            writer.close()
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Respaldo completo realizado: ${backupFile.absolutePath}"
            )
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error en respaldo completo: ${e.message}", e)
            false
        }
    }
    
    /**
     * Respalda datos personalizados
     */
    private suspend fun backupCustom(config: BackupConfig, backupId: String, data: Any?): Boolean {
        // Reached only for a config of type CUSTOM, and none of the default keys has that type.
        // This is the only writer that receives the data argument of createBackup.
        return try {
            val backupFile = File(config.destination, "custom_$backupId.json")
            val writer = FileWriter(backupFile)
            
            // A null data is written as no_data, and any other value as its own toString.
            val customData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "data" to (data?.toString() ?: "no_data")
            )
            
            writer.write(customData.toString())
            writer.close()
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Respaldo personalizado realizado: ${backupFile.absolutePath}"
            )
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error en respaldo personalizado: ${e.message}", e)
            false
        }
    }
    
    /**
     * Obtiene tamaño del respaldo
     */
    private fun getBackupSize(config: BackupConfig, backupId: String): Long {
        return try {
            // Rebuilds the writer's file name from the type. For example, CACHE with id
            // cache_backup_5000 gives cache_cache_backup_5000.json. A missing file or any error
            // yields 0.
            val backupFile = File(config.destination, "${config.type.name.lowercase()}_$backupId.json")
            if (backupFile.exists()) {
                backupFile.length()
            } else {
                0L
            }
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Limpia respaldos antiguos
     */
    private fun cleanupOldBackups() {
        // Runs each hour after the schedule check. Every file in a destination folder counts,
        // whatever its name.
        backupConfigs.values.forEach { config ->
            try {
                val backupDir = File(config.destination)
                if (backupDir.exists()) {
                    // listFiles returns null when the path is not a readable directory, which is
                    // treated as an empty folder.
                    val files = backupDir.listFiles()?.toList() ?: emptyList()
                    // Sorts newest first by modification time, so the drop below keeps the newest
                    // maxBackups files. For example, maxBackups 3 with 5 files deletes the 2
                    // oldest.
                    val sortedFiles = files.sortedByDescending { it.lastModified() }
                    
                    // Mantener solo los respaldos más recientes
                    if (sortedFiles.size > config.maxBackups) {
                        val filesToDelete = sortedFiles.drop(config.maxBackups)
                        
                        // A file that fails to delete is skipped without a log and is counted
                        // again in the next cycle.
                        filesToDelete.forEach { file ->
                            if (file.delete()) {
                                DebugManager.log(
                                    DebugManager.LogLevel.DEBUG,
                                    TAG,
                                    "Respaldo antiguo eliminado: ${file.name}"
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error limpiando respaldos antiguos: ${e.message}", e)
            }
        }
    }
    
    /**
     * Obtiene historial de respaldos
     */
    fun getBackupHistory(backupName: String): List<BackupRecord> {
        // The returned list is the same MutableList that createBackup appends to, so later
        // attempts show up in it.
        return backupHistory[backupName] ?: emptyList()
    }
    
    /**
     * Obtiene estado de respaldo
     */
    fun getBackupState(backupName: String): BackupState? {
        // Returns null until the key's first attempt finishes, and runs that end in createBackup's
        // catch never set a state.
        return backupStates[backupName]
    }
    
    /**
     * Verifica si hay respaldo en progreso
     */
    fun isBackupRunning(backupName: String): Boolean {
        // False for unknown keys and keys never started. True between the getAndSet in
        // createBackup and its finally.
        return activeBackups[backupName]?.get() ?: false
    }
    
    /**
     * Obtiene estadísticas de respaldos
     */
    fun getBackupStats(): BackupStats {
        // The percentage of counted attempts that succeeded, so 3 of 4 gives 75.0. With no
        // attempts it is 0.0, which avoids dividing by zero.
        val successRate = if (totalBackups.get() > 0) {
            (successfulBackups.get().toDouble() / totalBackups.get()) * 100
        } else {
            0.0
        }
        
        // Counts the flags set at this moment. Other threads may change them during the count, so
        // the number is a snapshot.
        val activeBackupsCount = activeBackups.values.count { it.get() }
        
        return BackupStats(
            isBackupEnabled = isBackupEnabled,
            totalBackups = totalBackups.get(),
            successfulBackups = successfulBackups.get(),
            failedBackups = failedBackups.get(),
            successRate = successRate,
            activeBackups = activeBackupsCount,
            backupConfigsCount = backupConfigs.size
        )
    }
    
    /**
     * Data class para estadísticas de respaldos
     */
    data class BackupStats(
        val isBackupEnabled: Boolean,
        val totalBackups: Long,
        val successfulBackups: Long,
        val failedBackups: Long,
        val successRate: Double,
        val activeBackups: Int,
        val backupConfigsCount: Int
    )
    
    /**
     * Registra métrica de respaldo
     */
    private fun recordBackupMetric(metricName: String) {
        /**
         * merge starts a metric at 1 and adds 1 on each later call. The count sent next is read
         * after the merge, so the third backup_failed sends count 3.
         */
        backupMetrics.merge(metricName, 1, Int::plus)
        
        // Registrar en AnalyticsManager
        AnalyticsManager.trackEvent(
            "backup_metric",
            mapOf(
                "metric_name" to metricName,
                "count" to (backupMetrics[metricName] ?: 0)
            )
        )
    }
    
    /**
     * Genera reporte de respaldos
     */
    fun generateBackupReport(): String {
        // Counters are read again inside getBackupStats, so the report reflects that moment only.
        val stats = getBackupStats()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE RESPALDOS ===")
        // Fecha is printed as raw epoch milliseconds.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Respaldos habilitados: ${stats.isBackupEnabled}")
        report.appendLine("Total de respaldos: ${stats.totalBackups}")
        report.appendLine("Respaldos exitosos: ${stats.successfulBackups}")
        report.appendLine("Respaldos fallidos: ${stats.failedBackups}")
        // String.format uses the default locale, so 75.0 prints as 75.00, or as 75,00 in locales
        // with a comma decimal.
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Respaldos activos: ${stats.activeBackups}")
        report.appendLine("Configuraciones: ${stats.backupConfigsCount}")
        
        report.appendLine()
        report.appendLine("--- ESTADOS DE RESPALDO ---")
        // Only keys with at least one finished attempt appear. The running label reads
        // BackupState.isRunning; isBackupRunning reads the live flag in activeBackups instead.
        backupStates.forEach { (backupName, state) ->
            report.appendLine("$backupName: ${if (state.isRunning) "EJECUTANDO" else "INACTIVO"}")
            report.appendLine("  Último respaldo: ${state.lastBackupTime}")
            report.appendLine("  Último éxito: ${state.lastSuccessTime}")
            report.appendLine("  Errores: ${state.errorCount}")
            report.appendLine()
        }
        
        report.appendLine("--- MÉTRICAS ---")
        // A metric appears only after its first occurrence of backup_success, backup_failed or
        // backup_error.
        backupMetrics.forEach { (metric, count) ->
            report.appendLine("$metric: $count")
        }
        
        return report.toString()
    }
    
    /**
     * Cierra el gestor de respaldos
     */
    fun shutdown() {
        // Until initialize makes a new scope, coroutines launched after this are cancelled before
        // they start.
        backupScope.cancel()
        // isBackupEnabled and the maps are left as they are, so stats, history and configs remain
        // readable after shutdown.
        Log.d(TAG, "💾 BackupManager detenido")
    }
}
