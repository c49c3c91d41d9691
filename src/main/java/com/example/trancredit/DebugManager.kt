/*
 * Collects debug logging, counters, timing samples and error records for the app in one
 * process-wide object. initialize sets the mode. Outside debug mode only ERROR-level messages
 * reach Logcat and logError still records errors, while the performance, validation, network and
 * cache helpers return at once. Every entry point funnels through log, which writes to Logcat, may
 * pass the line to writeToLogFile, and bumps counters in debugStats. Timing samples feed
 * analyzePerformance and error records feed analyzeErrorPatterns, and either may emit WARNING
 * lines. In debug mode a background loop on debugScope prunes old data every five minutes, and
 * shutdown cancels that scope.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * DebugManager para TranCredit - Proporciona información detallada para debugging sin afectar producción
 */
object DebugManager {
    
    private const val TAG = "DebugManager"
    private const val MAX_LOG_SIZE = 1024 * 1024 // 1MB
    private const val DEBUG_LOG_FILE = "trancredit_debug.log"
    
    // Configuración de debugging
    internal var isDebugMode: Boolean = false
    private var logToFile: Boolean = false
    /**
     * Runs on the IO dispatcher under a SupervisorJob, so a failing launched job does not cancel
     * the monitoring loop or other jobs in the scope.
     */
    private var debugScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Almacenamiento de información de debugging
    private val debugStats = ConcurrentHashMap<String, Any>()
    /**
     * Each list is synchronized, and writers hold its lock while appending to both this list and
     * its timestamp list, so the two stay the same length and aligned by index.
     */
    internal val performanceMetrics = ConcurrentHashMap<String, MutableList<Long>>()
    // Hora de registro de cada tiempo de performanceMetrics, en el mismo orden que su lista
    private val performanceTimeStamps = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * logError caps this list at 100 entries, and clearOldLogs may remove entries older than seven
     * days.
     */
    internal val errorHistory = Collections.synchronizedList(mutableListOf<ErrorLog>())
    
    // Niveles de log
    enum class LogLevel {
        // Only ERROR passes the mode gate in log when debug mode is off.
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }
    
    /**
     * The message falls back to "Error desconocido" when the throwable has no message, and the
     * stack trace is stored as text.
     */
    data class ErrorLog(
        val timestamp: Long,
        val message: String,
        val stackTrace: String,
        val context: String,
        val additionalInfo: Map<String, Any>
    )
    
    /**
     * Inicializar el DebugManager
     */
    fun initialize(context: Context, enableDebug: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!debugScope.isActive) debugScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * File output follows the debug flag, so production runs never call writeToLogFile.
         */
        isDebugMode = enableDebug
        logToFile = enableDebug // Solo escribir a archivo en modo debug
        
        if (isDebugMode) {
            Log.d(TAG, "🔍 DebugManager inicializado en modo DEBUG")
            startDebugMonitoring()
        } else {
            Log.d(TAG, "🔍 DebugManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Log principal con nivel específico
     */
    fun log(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        // The mode gate lets ERROR lines through in production, so logError and the catch blocks
        // still reach Logcat.
        if (!isDebugMode && level != LogLevel.ERROR) return
        
        // A new formatter is made on each call, so concurrent callers never share a
        // SimpleDateFormat, which is not thread-safe.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] [$level] [$tag] $message"
        
        // Logcat
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message, throwable)
            LogLevel.DEBUG -> Log.d(tag, message, throwable)
            LogLevel.INFO -> Log.i(tag, message, throwable)
            LogLevel.WARNING -> Log.w(tag, message, throwable)
            LogLevel.ERROR -> Log.e(tag, message, throwable)
        }
        
        // Log a archivo si está habilitado
        if (logToFile) {
            // Only the file line carries the timestamp and level prefix, while Logcat gets the raw
            // message.
            writeToLogFile(logMessage, throwable)
        }
        
        // Actualizar estadísticas
        updateDebugStats(level, tag)
    }
    
    /**
     * Log de performance
     */
    fun logPerformance(operationName: String, executionTime: Long, details: Map<String, Any> = emptyMap()) {
        // Timing samples are kept only in debug mode, so production never fills
        // performanceMetrics.
        if (!isDebugMode) return
        
        val performanceLog = "PERF: $operationName took ${executionTime}ms - Details: $details"
        log(LogLevel.DEBUG, TAG, performanceLog)
        
        // Almacenar métrica
        val times = performanceMetrics.getOrPut(operationName) { Collections.synchronizedList(mutableListOf()) }
        // The time and its registration stamp are added under the list's lock so clearOldLogs
        // never sees one without the other.
        synchronized(times) {
            times.add(executionTime)
            performanceTimeStamps.getOrPut(operationName) { mutableListOf() }.add(System.currentTimeMillis())
        }
        
        // Analizar performance
        analyzePerformance(operationName, executionTime)
    }
    
    /**
     * Log de error detallado
     */
    fun logError(error: Throwable, context: String, additionalInfo: Map<String, Any> = emptyMap()) {
        // Errors are recorded in every mode, not only in debug mode.
        val errorLog = ErrorLog(
            timestamp = System.currentTimeMillis(),
            message = error.message ?: "Error desconocido",
            stackTrace = error.stackTraceToString(),
            context = context,
            additionalInfo = additionalInfo
        )
        
        synchronized(errorHistory) {
            errorHistory.add(errorLog)
            
            // Mantener solo los últimos 100 errores
            if (errorHistory.size > 100) {
                // Removing the oldest entry after the 101st add keeps the list at exactly 100
                // entries, oldest first.
                errorHistory.removeAt(0)
            }
        }
        
        // This call is at ERROR level, so it passes the gate and also counts toward total_logs and
        // error_count in debugStats.
        log(LogLevel.ERROR, TAG, "Error en $context: ${error.message}", error)
        
        // Análisis de patrones de error
        analyzeErrorPatterns()
    }
    
    /**
     * Log de validación
     */
    fun logValidation(fieldName: String, value: String, isValid: Boolean, message: String) {
        if (!isDebugMode) return
        
        val validationLog = "VALIDATION: $fieldName = '$value' -> $isValid ($message)"
        log(LogLevel.DEBUG, TAG, validationLog)
        
        // Actualizar estadísticas de validación
        val statsKey = "validation_${if (isValid) "success" else "failure"}"
        // The counter resets to 1 if the stored value is not an Int, because the cast fails and
        // falls back to 0.
        debugStats.compute(statsKey) { _, count -> (count as? Int ?: 0) + 1 }
    }
    
    /**
     * Log de operación de red
     */
    fun logNetwork(operation: String, success: Boolean, responseTime: Long, details: Map<String, Any> = emptyMap()) {
        if (!isDebugMode) return
        
        val networkLog = "NETWORK: $operation -> ${if (success) "SUCCESS" else "FAILURE"} (${responseTime}ms) - $details"
        log(LogLevel.DEBUG, TAG, networkLog)
        
        // Actualizar estadísticas
        val statsKey = "network_${if (success) "success" else "failure"}"
        debugStats.compute(statsKey) { _, count -> (count as? Int ?: 0) + 1 }
    }
    
    /**
     * Log de operación de caché
     */
    fun logCache(operation: String, cacheHit: Boolean, key: String, details: Map<String, Any> = emptyMap()) {
        if (!isDebugMode) return
        
        val cacheLog = "CACHE: $operation -> ${if (cacheHit) "HIT" else "MISS"} for '$key' - $details"
        log(LogLevel.DEBUG, TAG, cacheLog)
        
        // Actualizar estadísticas
        val statsKey = "cache_${if (cacheHit) "hit" else "miss"}"
        debugStats.compute(statsKey) { _, count -> (count as? Int ?: 0) + 1 }
    }
    
    /**
     * Obtener estadísticas de debugging
     */
    fun getDebugStats(): Map<String, Any> {
        // The top-level error_count is the size of errorHistory, while debug_stats may also hold
        // an error_count key that counts ERROR-level log calls.
        return mapOf(
            "debug_mode" to isDebugMode,
            "log_to_file" to logToFile,
            "total_logs" to debugStats.getOrDefault("total_logs", 0),
            "error_count" to errorHistory.size,
            "performance_metrics_count" to performanceMetrics.size,
            "debug_stats" to debugStats.toMap()
        )
    }
    
    /**
     * Obtener métricas de performance
     */
    fun getPerformanceMetrics(): Map<String, Map<String, Any>> {
        // Each list is copied under its own lock, and the statistics are computed on the copy. If
        // a list has been emptied, avg_ms is NaN and min_ms and max_ms fall back to 0.
        return performanceMetrics.mapValues { entry ->
            val times = synchronized(entry.value) { entry.value.toList() }
            mapOf(
                "count" to times.size,
                "min_ms" to (times.minOrNull() ?: 0L),
                "max_ms" to (times.maxOrNull() ?: 0L),
                "avg_ms" to times.average(),
                "total_ms" to times.sum()
            )
        }
    }
    
    /**
     * Obtener historial de errores
     */
    fun getErrorHistory(): List<ErrorLog> {
        // Returns a new list, so callers cannot change the stored history through it.
        return errorHistory.toList()
    }
    
    /**
     * Limpiar logs antiguos
     */
    fun clearOldLogs() {
        if (!isDebugMode) return
        
        // The pruning runs asynchronously, so it returns before any data has been removed.
        debugScope.launch {
            try {
                // Limpiar métricas antiguas (más de 24 horas)
                val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
                // Only lists above 1000 samples are pruned. The number of timestamps older than 24
                // hours is taken as the length of the leading run to drop from both lists, which
                // keeps them aligned.
                performanceMetrics.forEach { (operationName, times) ->
                    if (times.size > 1000) {
                        synchronized(times) {
                            val stamps = performanceTimeStamps[operationName] ?: return@forEach
                            val oldCount = stamps.count { it < cutoffTime }
                            times.subList(0, oldCount).clear()
                            stamps.subList(0, oldCount).clear()
                        }
                    }
                }
                
                // Limpiar errores antiguos (más de 7 días)
                if (errorHistory.size > 50) {
                    // Errors are pruned only when more than 50 are held. The cutoff is 7 days,
                    // which is 604,800,000 ms and still fits in an Int.
                    val errorCutoffTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
                    errorHistory.removeIf { it.timestamp < errorCutoffTime }
                }
                
                log(LogLevel.DEBUG, TAG, "Logs antiguos limpiados")
            } catch (e: Exception) {
                log(LogLevel.ERROR, TAG, "Error limpiando logs antiguos: ${e.message}", e)
            }
        }
    }
    
    /**
     * Exportar logs para análisis
     */
    fun exportLogs(): String {
        if (!isDebugMode) return "Debug mode no está habilitado"
        
        return try {
            // debugStats is placed in the map as the live map, so its contents are fixed only when
            // toString runs below.
            val exportData = mapOf(
                "timestamp" to System.currentTimeMillis(),
                "debug_stats" to debugStats,
                "performance_metrics" to getPerformanceMetrics(),
                "error_history" to synchronized(errorHistory) { errorHistory.takeLast(20) }, // Últimos 20 errores
                "summary" to generateDebugSummary()
            )
            
            val exported = exportData.toString()
            log(LogLevel.INFO, TAG, "Logs exportados exitosamente")
            exported
            
        } catch (e: Exception) {
            log(LogLevel.ERROR, TAG, "Error exportando logs: ${e.message}", e)
            "Error exportando logs: ${e.message}"
        }
    }
    
    // Métodos privados
    
    private fun startDebugMonitoring() {
        debugScope.launch {
            // The condition is tested before each five-minute wait, so clearing isDebugMode ends
            // the loop only after the next wait and one more pass. That pass does nothing because
            // clearOldLogs and the DEBUG log both return early.
            while (isActive && isDebugMode) {
                delay(5 * 60 * 1000) // Verificar cada 5 minutos
                
                // Limpiar logs antiguos
                clearOldLogs()
                
                // Log de estado
                log(LogLevel.DEBUG, TAG, "Monitoreo de debugging activo")
            }
        }
    }
    
    private fun updateDebugStats(level: LogLevel, tag: String) {
        // Every call that passes the gate in log increments total_logs, its level counter (for
        // example warning_count), and a counter for each tag, such as tag_DebugManager.
        debugStats.compute("total_logs") { _, count -> (count as? Int ?: 0) + 1 }
        debugStats.compute("${level.name.lowercase()}_count") { _, count -> (count as? Int ?: 0) + 1 }
        debugStats.compute("tag_$tag") { _, count -> (count as? Int ?: 0) + 1 }
    }
    
    private fun analyzePerformance(operationName: String, executionTime: Long) {
        // Copies the samples under the list's lock so the statistics below see a stable set.
        val times = performanceMetrics[operationName]?.let { synchronized(it) { it.toList() } } ?: return
        
        // With ten or more samples, take nine runs of 100 ms and a new run of 300 ms: the average
        // is 120 ms, and 300 is greater than 240, so a degradation warning is logged.
        if (times.size >= 10) {
            val avgTime = times.average()
            val maxTime = times.maxOrNull() ?: 0L
            
            // Detectar degradación de performance
            if (executionTime > avgTime * 2) {
                log(LogLevel.WARNING, TAG, "Performance degradada en $operationName: ${executionTime}ms (avg: ${avgTime.toLong()}ms)")
            }
            
            // Detectar tiempos excesivamente altos
            if (maxTime > 5000) { // Más de 5 segundos
                log(LogLevel.WARNING, TAG, "Operación lenta detectada: $operationName (${maxTime}ms)")
            }
        }
    }
    
    private fun analyzeErrorPatterns() {
        if (errorHistory.size < 5) return
        
        // Looks only at the last 10 errors. With at least five stored, three or more sharing the
        // same message produce one WARNING for each such message. The warning goes through log
        // rather than logError, so it adds no new error.
        val recentErrors = synchronized(errorHistory) { errorHistory.takeLast(10) }
        val errorMessages = recentErrors.groupBy { it.message }
        
        // Detectar errores repetitivos
        errorMessages.forEach { (message, occurrences) ->
            if (occurrences.size >= 3) {
                log(LogLevel.WARNING, TAG, "Patrón de error recurrente detectado: '$message' (${occurrences.size} veces)")
            }
        }
    }
    
    /**
     * Sends the formatted line to Logcat under TAG, with the stack trace appended when one is
     * given. Any exception is caught and reported with Log.e, so logging does not throw to the
     * caller.
     */
    private fun writeToLogFile(message: String, throwable: Throwable?) {
        try {
            // Aquí se implementaría la escritura real al archivo
            // Por simplicidad, usaremos Log de Android por ahora
            if (throwable != null) {
                Log.d(TAG, "Would write to file: $message\n${throwable.stackTraceToString()}")
            } else {
                Log.d(TAG, "Would write to file: $message")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error escribiendo a archivo de log: ${e.message}", e)
        }
    }
    
    private fun generateDebugSummary(): Map<String, Any> {
        // total_operations sums the sample counts across all operations. error_rate compares
        // stored errors with total log calls: 3 errors against 60 logs gives 5.0.
        return mapOf(
            "session_duration" to (System.currentTimeMillis()),
            "total_operations" to performanceMetrics.values.sumOf { it.size },
            "error_rate" to if (debugStats["total_logs"] != null) {
                (errorHistory.size.toDouble() / (debugStats["total_logs"] as Int)) * 100
            } else 0.0,
            "most_common_error" to (synchronized(errorHistory) { errorHistory.toList() }.groupBy { it.message }
                .maxByOrNull { it.value.size }?.key ?: "N/A")
        )
    }
    
    /**
     * Detener el DebugManager
     */
    fun shutdown() {
        // The scope is cancelled first, but this log line still prints because log runs on the
        // calling thread and does not use the scope.
        debugScope.cancel()
        log(LogLevel.INFO, TAG, "DebugManager detenido")
    }
}
