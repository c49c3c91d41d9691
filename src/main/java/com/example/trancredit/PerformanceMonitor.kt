/*
 * Collects timing, memory and network samples while monitoring is enabled, raises alerts when
 * samples cross fixed thresholds, and summarizes them into stats and a text report. initialize
 * comes first: with enableMonitoring true it stamps the start time and launches a loop on
 * monitoringScope that every 30 seconds samples device memory and prunes day-old alerts. The
 * record methods return at once while isMonitoring is false, so nothing accumulates before
 * initialize or after stopMonitoring. Samples sit in per-name lists inside the concurrent maps,
 * and alerts in a synchronized list, each capped at 100 by dropping the oldest entry.
 */
package com.example.trancredit

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.util.Collections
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
 * Monitor de performance para la aplicación
 * Rastrea métricas de rendimiento, memoria, red y operaciones
 */
object PerformanceMonitor {
    
    private const val TAG = "PerformanceMonitor"
    /**
     * Pause in milliseconds before each round of the background loop.
     */
    private const val MONITORING_INTERVAL = 30000L // 30 segundos
    /**
     * Per-name sample cap shared by the operation, memory and network lists.
     */
    private const val MAX_METRICS_HISTORY = 100
    
    /**
     * Gate read by every record method and by the loop condition; initialize and stopMonitoring
     * are the only writers.
     */
    private var isMonitoring = false
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; the field is a var so
     * initialize can replace a scope that stopMonitoring cancelled.
     */
    private var monitoringScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Métricas de performance
    private val operationMetrics = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Keyed by MemoryType name, so it holds at most three lists.
     */
    private val memoryMetrics = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Holds response times only; dataSize never reaches this map.
     */
    private val networkMetrics = ConcurrentHashMap<String, MutableList<Long>>()
    
    // Contadores
    private val totalOperations = AtomicLong(0)
    /**
     * Failed and slow are counted independently, so one call can raise both; only recordOperation
     * touches these counters.
     */
    private val failedOperations = AtomicLong(0)
    private val slowOperations = AtomicLong(0)
    
    // Alertas de performance
    private val performanceAlerts = Collections.synchronizedList(mutableListOf<PerformanceAlert>())
    // Inicio del monitoreo (0 mientras no se ha iniciado)
    private var monitoringStartTime = 0L
    
    /**
     * Inicializa el monitor de performance
     */
    fun initialize(context: Context, enableMonitoring: Boolean = false) {
        // A scope cancelled by stopMonitoring runs no new launches, so it is made anew.
        if (!monitoringScope.isActive) monitoringScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        // Set even when false, so initialize(enableMonitoring = false) also stops recording and
        // ends a running loop after its current sleep.
        isMonitoring = enableMonitoring
        
        if (isMonitoring) {
            Log.d(TAG, "📊 PerformanceMonitor inicializado")
            // Reset on every enabled initialize, so the reported duration counts from the latest
            // start.
            monitoringStartTime = System.currentTimeMillis()
            startMonitoring(context)
        } else {
            Log.d(TAG, "📊 PerformanceMonitor inicializado (monitoreo deshabilitado)")
        }
    }
    
    /**
     * Registra métricas de una operación
     */
    fun recordOperation(
        operationName: String,
        executionTime: Long,
        success: Boolean
    ) {
        if (!isMonitoring) return
        
        // Counted before the failure and slow checks, so the total includes both kinds.
        totalOperations.incrementAndGet()
        
        if (!success) {
            failedOperations.incrementAndGet()
            recordAlert(PerformanceAlert(
                type = AlertType.OPERATION_FAILED,
                operation = operationName,
                message = "Operación fallida",
                timestamp = System.currentTimeMillis(),
                details = mapOf("execution_time" to executionTime)
            ))
        }
        
        // Considerar operación como lenta si toma más de 3 segundos
        if (executionTime > 3000) {
            // Strictly greater than 3000 ms: 3000 is not slow, 3001 is; a failed 3500 ms call
            // yields two alerts.
            slowOperations.incrementAndGet()
            recordAlert(PerformanceAlert(
                type = AlertType.SLOW_OPERATION,
                operation = operationName,
                message = "Operación lenta detectada",
                timestamp = System.currentTimeMillis(),
                details = mapOf("execution_time" to executionTime)
            ))
        }
        
        // Registrar métrica de operación
        operationMetrics.computeIfAbsent(operationName) { mutableListOf() }.add(executionTime)
        
        // Limitar historial de métricas
        val metrics = operationMetrics[operationName]!!
        // A list reaches 101 entries and then loses its first, so the 101st sample evicts the 1st
        // and the last 100 remain.
        if (metrics.size > MAX_METRICS_HISTORY) {
            metrics.removeAt(0)
        }
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
            "Operación registrada: $operationName (${executionTime}ms, success: $success)")
    }
    
    /**
     * Registra métricas de memoria
     */
    fun recordMemoryUsage(
        memoryType: MemoryType,
        usageMB: Long
    ) {
        if (!isMonitoring) return
        
        // Stored before the threshold check, so samples that raise alerts still enter the
        // averages.
        memoryMetrics.computeIfAbsent(memoryType.name) { mutableListOf() }.add(usageMB)
        
        // Limitar historial de métricas
        val metrics = memoryMetrics[memoryType.name]!!
        if (metrics.size > MAX_METRICS_HISTORY) {
            metrics.removeAt(0)
        }
        
        // Alertar si el uso de memoria es alto
        when (memoryType) {
            // The background loop reports device-wide used RAM as HEAP, so this 200 MB threshold
            // also fires from those samples.
            MemoryType.HEAP -> {
                if (usageMB > 200) { // 200MB
                    recordAlert(PerformanceAlert(
                        type = AlertType.HIGH_MEMORY_USAGE,
                        operation = "Memory",
                        message = "Uso alto de memoria detectado",
                        timestamp = System.currentTimeMillis(),
                        details = mapOf("memory_type" to memoryType.name, "usage_mb" to usageMB)
                    ))
                }
            }
            // CACHE has its own lower threshold and a separate alert type.
            MemoryType.CACHE -> {
                if (usageMB > 50) { // 50MB
                    recordAlert(PerformanceAlert(
                        type = AlertType.HIGH_CACHE_USAGE,
                        operation = "Cache",
                        message = "Uso alto de caché detectado",
                        timestamp = System.currentTimeMillis(),
                        details = mapOf("memory_type" to memoryType.name, "usage_mb" to usageMB)
                    ))
                }
            }
            // NATIVE samples raise no alert but still count toward avgMemoryUsage.
            MemoryType.NATIVE -> {
                // Para memoria nativa, solo registrar la métrica sin alerta
            }
        }
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
            "Memoria registrada: ${memoryType.name} (${usageMB}MB)")
    }
    
    /**
     * Registra métricas de red
     */
    fun recordNetworkOperation(
        operationName: String,
        responseTime: Long,
        success: Boolean,
        dataSize: Long = 0
    ) {
        if (!isMonitoring) return
        
        // Network calls do not touch the operation counters or success rate.
        networkMetrics.computeIfAbsent(operationName) { mutableListOf() }.add(responseTime)
        
        // Limitar historial de métricas
        val metrics = networkMetrics[operationName]!!
        if (metrics.size > MAX_METRICS_HISTORY) {
            metrics.removeAt(0)
        }
        
        // Alertar si la operación de red falla o es lenta
        if (!success) {
            // Failure wins over slowness: a failed 15 s call raises only NETWORK_ERROR.
            recordAlert(PerformanceAlert(
                type = AlertType.NETWORK_ERROR,
                operation = operationName,
                message = "Error de red detectado",
                timestamp = System.currentTimeMillis(),
                details = mapOf("response_time" to responseTime, "data_size" to dataSize)
            ))
        } else if (responseTime > 10000) { // 10 segundos
            // Only successful calls slower than 10000 ms reach this branch.
            recordAlert(PerformanceAlert(
                type = AlertType.SLOW_NETWORK,
                operation = operationName,
                message = "Red lenta detectada",
                timestamp = System.currentTimeMillis(),
                details = mapOf("response_time" to responseTime, "data_size" to dataSize)
            ))
        }
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
            "Red registrada: $operationName (${responseTime}ms, success: $success)")
    }
    
    /**
     * Obtiene estadísticas de performance
     */
    fun getPerformanceStats(): PerformanceStats {
        // Each counter is read on its own, so a concurrent record can land between these reads.
        val totalOps = totalOperations.get()
        val failedOps = failedOperations.get()
        val slowOps = slowOperations.get()
        
        // Example: 8 total, 2 failed gives (6 / 8) * 100 = 75.0; with no operations it is 0.0
        // rather than a division by zero.
        val successRate = if (totalOps > 0) ((totalOps - failedOps).toDouble() / totalOps) * 100 else 0.0
        // Example: 3 slow out of 8 gives 37.5.
        val slowOperationRate = if (totalOps > 0) (slowOps.toDouble() / totalOps) * 100 else 0.0
        
        // Averages flatten every name's list together, so names with more samples weigh more; an
        // empty map averages to NaN, which is turned into 0.0.
        return PerformanceStats(
            totalOperations = totalOps,
            failedOperations = failedOps,
            slowOperations = slowOps,
            successRate = successRate,
            slowOperationRate = slowOperationRate,
            avgOperationTime = operationMetrics.values.flatten().average().takeIf { !it.isNaN() } ?: 0.0,
            avgMemoryUsage = memoryMetrics.values.flatten().average().takeIf { !it.isNaN() } ?: 0.0,
            avgNetworkTime = networkMetrics.values.flatten().average().takeIf { !it.isNaN() } ?: 0.0,
            alertCount = performanceAlerts.size,
            monitoringDuration = getMonitoringDuration()
        )
    }
    
    /**
     * Obtiene métricas detalladas por operación
     */
    fun getDetailedMetrics(): Map<String, OperationMetrics> {
        // One entry per recorded name; an empty list would give 0 for min and max and NaN for
        // avgTime, which has no guard here.
        return operationMetrics.mapValues { (operation, times) ->
            OperationMetrics(
                operationName = operation,
                count = times.size,
                minTime = times.minOrNull() ?: 0,
                maxTime = times.maxOrNull() ?: 0,
                avgTime = times.average(),
                p95Time = calculatePercentile(times, 95),
                p99Time = calculatePercentile(times, 99)
            )
        }
    }
    
    /**
     * Obtiene alertas de performance
     */
    fun getPerformanceAlerts(): List<PerformanceAlert> {
        // Returns a copy, so alerts recorded later do not show up in it.
        return performanceAlerts.toList()
    }
    
    /**
     * Limpia alertas antiguas
     */
    fun clearOldAlerts() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in Int; only alerts strictly older than
        // the cutoff are removed.
        val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000) // 24 horas
        performanceAlerts.removeIf { it.timestamp < cutoffTime }
        Log.d(TAG, "🧹 Alertas antiguas limpiadas")
    }
    
    /**
     * Genera un reporte de performance
     */
    fun generatePerformanceReport(): String {
        // Stats and detailed metrics are read in two separate passes, so samples recorded in
        // between can make them disagree.
        val stats = getPerformanceStats()
        val detailedMetrics = getDetailedMetrics()
        
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE PERFORMANCE ===")
        // Printed as raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        // Shows 0 when monitoring was never enabled.
        report.appendLine("Duración de monitoreo: ${stats.monitoringDuration}ms")
        report.appendLine()
        
        // Estadísticas generales
        report.appendLine("--- ESTADÍSTICAS GENERALES ---")
        report.appendLine("Total de operaciones: ${stats.totalOperations}")
        report.appendLine("Operaciones fallidas: ${stats.failedOperations}")
        report.appendLine("Operaciones lentas: ${stats.slowOperations}")
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Tasa de operaciones lentas: ${String.format("%.2f", stats.slowOperationRate)}%")
        report.appendLine("Tiempo promedio de operación: ${String.format("%.2f", stats.avgOperationTime)}ms")
        report.appendLine("Uso promedio de memoria: ${String.format("%.2f", stats.avgMemoryUsage)}MB")
        report.appendLine("Tiempo promedio de red: ${String.format("%.2f", stats.avgNetworkTime)}ms")
        report.appendLine("Alertas activas: ${stats.alertCount}")
        report.appendLine()
        
        // Métricas detalladas por operación
        if (detailedMetrics.isNotEmpty()) {
            report.appendLine("--- MÉTRICAS POR OPERACIÓN ---")
            // Entries follow the map's iteration order, which is not insertion order.
            detailedMetrics.forEach { (_, metrics) ->
            report.appendLine("${metrics.operationName}:")
            report.appendLine("  Count: ${metrics.count}")
            report.appendLine("  Min: ${metrics.minTime}ms")
            report.appendLine("  Max: ${metrics.maxTime}ms")
            report.appendLine("  Avg: ${String.format("%.2f", metrics.avgTime)}ms")
            // Percentiles are stored sample values, so they print without decimals.
            report.appendLine("  P95: ${metrics.p95Time}ms")
            report.appendLine("  P99: ${metrics.p99Time}ms")
            report.appendLine()
        }
        }
        
        return report.toString()
    }
    
    /**
     * Detiene el monitoreo de performance
     */
    fun stopMonitoring() {
        // Cancels the background loop. The same scope instance stays in the field after
        // cancellation, until initialize makes a new one.
        monitoringScope.cancel()
        // Cleared after the scope is cancelled, so record calls return early from now on.
        isMonitoring = false
        Log.d(TAG, "📊 Monitoreo de performance detenido")
    }
    
    // Métodos privados
    
    private fun startMonitoring(context: Context) {
        // The loop sleeps before its first round, so the first memory sample arrives 30 seconds
        // after start.
        monitoringScope.launch {
            // delay is cancellable, so stopMonitoring ends the loop even mid-sleep; a cleared flag
            // alone ends it after the next round.
            while (isActive && isMonitoring) {
                delay(MONITORING_INTERVAL)
                
                // Monitorear memoria del sistema
                monitorSystemMemory(context)
                
                // Limpiar alertas antiguas
                clearOldAlerts()
                
                // Avisar si se acumulan muchas alertas
                if (performanceAlerts.size > 10) {
                    // Only logs a warning; it adds no alert.
                    Log.w(TAG, "⚠️ Muchas alertas de performance: ${performanceAlerts.size}")
                    DebugManager.log(DebugManager.LogLevel.WARNING, TAG,
                        "Alertas de performance: ${performanceAlerts.size}")
                }
            }
        }
    }
    
    private fun monitorSystemMemory(context: Context) {
        try {
            // Uses the Context passed to initialize, which the loop keeps for as long as it runs.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            
            // Device-wide bytes in use turned into MB: totalMem 4,294,967,296 minus availMem
            // 1,073,741,824 gives 3,221,225,472 / 1,048,576 = 3072 MB, which is above 200, so that
            // sample raises HIGH_MEMORY_USAGE.
            val usedMemory = (memoryInfo.totalMem - memoryInfo.availMem) / (1024 * 1024) // MB
            recordMemoryUsage(MemoryType.HEAP, usedMemory)
            
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the loop keeps running.
            DebugManager.logError(e, TAG, mapOf("operation" to "monitorSystemMemory"))
        }
    }
    
    private fun recordAlert(alert: PerformanceAlert) {
        // Alert storage shares the 100-entry, drop-oldest rule of the sample lists.
        performanceAlerts.add(alert)
        
        // Limitar número de alertas
        if (performanceAlerts.size > 100) {
            performanceAlerts.removeAt(0)
        }
        
        DebugManager.log(DebugManager.LogLevel.WARNING, TAG, 
            "Alerta de performance: ${alert.type} - ${alert.message}")
    }
    
    /**
     * Nearest-rank percentile that rounds the index down; no interpolation.
     */
    private fun calculatePercentile(times: List<Long>, percentile: Int): Long {
        if (times.isEmpty()) return 0
        
        // Sorts a copy, so the stored lists keep arrival order for eviction.
        val sortedTimes = times.sorted()
        // Example: 10 samples give p95 index 0.95 * 9 = 8.55, truncated to 8, the ninth smallest;
        // p99 gives 8.91, also 8; a single sample always gives index 0.
        val index = ((percentile / 100.0) * (sortedTimes.size - 1)).toInt()
        return sortedTimes[index]
    }
    
    private fun getMonitoringDuration(): Long {
        // stopMonitoring does not reset the start time, so the duration keeps growing after a
        // stop.
        return if (monitoringStartTime == 0L) 0L else System.currentTimeMillis() - monitoringStartTime
    }
    
    /**
     * Tipos de alertas de performance
     */
    enum class AlertType {
        /**
         * The first two come from recordOperation, the HIGH ones from recordMemoryUsage, and the
         * network ones from recordNetworkOperation.
         */
        OPERATION_FAILED,
        SLOW_OPERATION,
        HIGH_MEMORY_USAGE,
        HIGH_CACHE_USAGE,
        NETWORK_ERROR,
        SLOW_NETWORK
    }
    
    /**
     * Tipos de memoria
     */
    enum class MemoryType {
        /**
         * HEAP is also the type the background loop uses for its memory samples.
         */
        HEAP,
        CACHE,
        NATIVE
    }
    
    /**
     * Alerta de performance
     */
    data class PerformanceAlert(
        val type: AlertType,
        val operation: String,
        val message: String,
        val timestamp: Long,
        val details: Map<String, Any>
    )
    
    /**
     * Estadísticas de performance
     */
    data class PerformanceStats(
        val totalOperations: Long,
        val failedOperations: Long,
        val slowOperations: Long,
        val successRate: Double,
        val slowOperationRate: Double,
        val avgOperationTime: Double,
        val avgMemoryUsage: Double,
        val avgNetworkTime: Double,
        val alertCount: Int,
        val monitoringDuration: Long
    )
    
    /**
     * Métricas detalladas de una operación
     */
    data class OperationMetrics(
        val operationName: String,
        val count: Int,
        val minTime: Long,
        val maxTime: Long,
        val avgTime: Double,
        val p95Time: Long,
        val p99Time: Long
    )
}
