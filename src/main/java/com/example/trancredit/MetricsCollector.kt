/*
 * Gathers memory, cache, performance, business and analytics figures into in-memory histories and
 * returns them as snapshots or as a text report. When collection is enabled, `initialize` starts a
 * loop on the IO dispatcher. Every `COLLECTION_INTERVAL` the loop calls the three `collect*`
 * methods. Each value goes through a `record*` method into three stores: a per-name history for
 * its category, a counter, and a time series keyed with a category prefix. Histories and series
 * keep at most `MAX_METRICS_HISTORY` entries. `isCollectionEnabled` gates every collect call and
 * the loop itself, and `stopCollection` clears it and cancels the scope.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sistema de recolección y análisis de métricas.
 * Proporciona métricas de rendimiento, uso de memoria, cache, y métricas de negocio.
 */
object MetricsCollector {
    
    private const val TAG = "MetricsCollector"
    /**
     * Cap on entries kept per metric name in each history and each time series; once exceeded, the
     * oldest entry is dropped.
     */
    private const val MAX_METRICS_HISTORY = 1000
    /**
     * Pause in milliseconds between collection rounds; the first round runs at once, then each
     * later one follows this delay.
     */
    private const val COLLECTION_INTERVAL = 60000L // 1 minuto
    
    /**
     * Checked at the top of every collect method and by the loop condition, so setting it false
     * makes calls return early and ends the loop after its current delay.
     */
    private var isCollectionEnabled = false
    /**
     * Declared `var` so `startCollection` can replace a scope that `stopCollection` has cancelled;
     * the `SupervisorJob` keeps one failed child from cancelling the scope.
     */
    private var collectionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Almacenamiento de métricas
    private val systemMetrics = ConcurrentHashMap<String, MutableList<SystemMetric>>()
    /**
     * Keys are bare metric names such as "form_error_rate"; each list is synchronized so
     * individual adds and removals lock it.
     */
    private val businessMetrics = ConcurrentHashMap<String, MutableList<BusinessMetric>>()
    private val userMetrics = ConcurrentHashMap<String, MutableList<UserMetric>>()
    /**
     * Keyed with a category prefix, e.g. "system_cache_size", and counts every record ever made,
     * including entries later trimmed from history; its size is reported as `uniqueMetrics`.
     */
    private val metricCounters = ConcurrentHashMap<String, AtomicLong>()
    /**
     * Keys carry the same prefix as the counters, so `getTimeSeries` must be asked for
     * "user_user_error_rate", not "user_error_rate".
     */
    private val timeSeriesData = ConcurrentHashMap<String, MutableList<TimeSeriesPoint>>()
    
    /**
     * Inicializa el sistema de recolección de métricas
     */
    fun initialize(context: Context, enableCollection: Boolean = false) {
        // The context is used only by the periodic loop, which passes it to
        // `collectSystemMetrics`.
        isCollectionEnabled = enableCollection
        
        if (isCollectionEnabled) {
            Log.d(TAG, "📈 MetricsCollector inicializado en modo COLLECTION")
            startCollection(context)
        } else {
            Log.d(TAG, "📈 MetricsCollector inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Recolecta métricas del sistema
     */
    fun collectSystemMetrics(context: Context) {
        // With collection disabled, a direct call records nothing, so outside callers can't fill
        // the stores either.
        if (!isCollectionEnabled) return
        
        // Any exception aborts the rest of this round, but values recorded before the failure stay
        // stored.
        try {
            val timestamp = System.currentTimeMillis()
            
            // Métricas de memoria
            val memoryInfo = getMemoryInfo()
            // A missing key or a non-Long value records 0; `getMemoryInfo` produces Longs because
            // it divides Long byte counts.
            recordSystemMetric("memory_used_mb", memoryInfo["used_mb"] as? Long ?: 0L, timestamp)
            recordSystemMetric("memory_available_mb", memoryInfo["available_mb"] as? Long ?: 0L, timestamp)
            
            // Métricas de cache
            val cacheStats = getCacheStats()
            // The 0..1 rate is stored as a rounded percentage, since system values are Long: 0.85
            // records 85.
            recordSystemMetric("cache_hit_rate", ((cacheStats["hit_rate"] as? Double ?: 0.0) * 100).roundToLong(), timestamp)
            // The entry count is stored as Int, so it is cast as Int and then widened to fit the
            // Long system store.
            recordSystemMetric("cache_size", (cacheStats["total_entries"] as? Int ?: 0).toLong(), timestamp)
            
            // Métricas de rendimiento
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            recordSystemMetric("avg_operation_time", performanceStats.avgOperationTime.toLong(), timestamp)
            // Passed without conversion, because the parameter is typed Long.
            recordSystemMetric("total_operations", performanceStats.totalOperations, timestamp)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métricas del sistema recolectadas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error recolectando métricas del sistema: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "collectSystemMetrics"))
        }
    }
    
    /**
     * Recolecta métricas de negocio
     */
    fun collectBusinessMetrics() {
        if (!isCollectionEnabled) return
        
        try {
            val timestamp = System.currentTimeMillis()
            
            // Métricas de validación
            val validationStats = getValidationStats()
            // Stored as a 0..1 fraction, unlike cache_hit_rate, which is stored as a percentage:
            // 0.95 stays 0.95.
            recordBusinessMetric("validation_success_rate", validationStats["success_rate"] as? Double ?: 0.0, timestamp)
            // Counts are widened to Double because the business store only holds Doubles; 500
            // becomes 500.0.
            recordBusinessMetric("validation_total_count", (validationStats["total_count"] as? Int ?: 0).toDouble(), timestamp)
            
            // Métricas de formularios
            val formStats = getFormStats()
            recordBusinessMetric("form_submission_rate", formStats["submission_rate"] as? Double ?: 0.0, timestamp)
            recordBusinessMetric("form_error_rate", formStats["error_rate"] as? Double ?: 0.0, timestamp)
            
            // Métricas de datos
            val dataStats = getDataStats()
            recordBusinessMetric("data_sanitization_count", (dataStats["sanitization_count"] as? Int ?: 0).toDouble(), timestamp)
            recordBusinessMetric("data_validation_count", (dataStats["validation_count"] as? Int ?: 0).toDouble(), timestamp)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métricas de negocio recolectadas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error recolectando métricas de negocio: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "collectBusinessMetrics"))
        }
    }
    
    /**
     * Recolecta métricas de usuario
     */
    fun collectUserMetrics() {
        if (!isCollectionEnabled) return
        
        // Same failure behaviour as the other collectors: one exception drops the remaining user
        // metrics for this round.
        try {
            val timestamp = System.currentTimeMillis()
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            
            recordUserMetric("user_total_events", analyticsStats.totalEvents.toDouble(), timestamp)
            recordUserMetric("user_total_metrics", analyticsStats.totalMetrics.toDouble(), timestamp)
            recordUserMetric("user_total_dimensions", analyticsStats.totalDimensions.toDouble(), timestamp)
            // Error rate as a percentage: 3 errors over 200 events gives 1.5. With zero events it
            // records 0.0 rather than dividing by zero, which would produce NaN or Infinity.
            recordUserMetric("user_error_rate", 
                if (analyticsStats.totalEvents > 0) {
                    (analyticsStats.analyticsErrors.toDouble() / analyticsStats.totalEvents) * 100
                } else 0.0, timestamp)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métricas de usuario recolectadas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error recolectando métricas de usuario: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "collectUserMetrics"))
        }
    }
    
    /**
     * Registra una métrica del sistema
     */
    private fun recordSystemMetric(metricName: String, value: Long, timestamp: Long) {
        // Each value passes through three stores in turn: the history for its name, then a
        // counter, then the prefixed time series.
        val metric = SystemMetric(metricName, value, timestamp, "system")
        // The list is created on first use of a name; the lookup below can use `!!` because the
        // entry has just been put.
        systemMetrics.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }.add(metric)
        
        // Mantener historial limitado
        maintainMetricHistory(systemMetrics[metricName]!!)
        
        // Incrementar contador
        metricCounters.getOrPut("system_$metricName") { AtomicLong(0) }.incrementAndGet()
        
        // Agregar a serie de tiempo
        recordTimeSeries("system_$metricName", value.toDouble(), timestamp)
    }
    
    /**
     * Registra una métrica de negocio
     */
    private fun recordBusinessMetric(metricName: String, value: Double, timestamp: Long) {
        // Same path as system metrics, except the value is already a Double and the keys carry the
        // "business_" prefix.
        val metric = BusinessMetric(metricName, value, timestamp, "business")
        businessMetrics.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }.add(metric)
        
        // Mantener historial limitado
        maintainMetricHistory(businessMetrics[metricName]!!)
        
        // Incrementar contador
        metricCounters.getOrPut("business_$metricName") { AtomicLong(0) }.incrementAndGet()
        
        // Agregar a serie de tiempo
        recordTimeSeries("business_$metricName", value, timestamp)
    }
    
    /**
     * Registra una métrica de usuario
     */
    private fun recordUserMetric(metricName: String, value: Double, timestamp: Long) {
        // Same path again, with the "user_" prefix on the counter and series keys.
        val metric = UserMetric(metricName, value, timestamp, "user")
        userMetrics.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }.add(metric)
        
        // Mantener historial limitado
        maintainMetricHistory(userMetrics[metricName]!!)
        
        // Incrementar contador
        metricCounters.getOrPut("user_$metricName") { AtomicLong(0) }.incrementAndGet()
        
        // Agregar a serie de tiempo
        recordTimeSeries("user_$metricName", value, timestamp)
    }
    
    /**
     * Registra un punto en la serie de tiempo
     */
    private fun recordTimeSeries(metricName: String, value: Double, timestamp: Long) {
        val point = TimeSeriesPoint(timestamp, value)
        // System Longs arrive here widened to Double, so every series holds Doubles whatever the
        // source category.
        timeSeriesData.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }.add(point)
        
        // Mantener historial limitado
        val series = timeSeriesData[metricName]!!
        // One point is added per call, so removing a single point when over the cap holds each
        // series at 1000 points.
        if (series.size > MAX_METRICS_HISTORY) {
            // Drops the oldest point; on the list that `mutableListOf` creates, this shifts every
            // remaining element down by one.
            series.removeAt(0)
        }
    }
    
    /**
     * Mantiene el historial de métricas dentro del límite
     */
    private fun maintainMetricHistory(metrics: MutableList<*>) {
        // Star-projected so one helper can trim all three metric types; like the series trimming,
        // it removes one entry because each record adds one.
        if (metrics.size > MAX_METRICS_HISTORY) {
            metrics.removeAt(0)
        }
    }
    
    /**
     * Obtiene estadísticas de recolección de métricas
     */
    fun getCollectionStats(): CollectionStats {
        // Sums the trimmed list sizes, so with six system names this is at most 6000, however many
        // rounds have run.
        val totalSystemMetrics = systemMetrics.values.sumOf { it.size }
        val totalBusinessMetrics = businessMetrics.values.sumOf { it.size }
        val totalUserMetrics = userMetrics.values.sumOf { it.size }
        val totalTimeSeriesPoints = timeSeriesData.values.sumOf { it.size }
        
        // `uniqueMetrics` counts distinct prefixed counter keys, which is one per name in each
        // category.
        return CollectionStats(
            totalSystemMetrics = totalSystemMetrics,
            totalBusinessMetrics = totalBusinessMetrics,
            totalUserMetrics = totalUserMetrics,
            totalTimeSeriesPoints = totalTimeSeriesPoints,
            uniqueMetrics = metricCounters.size,
            collectionEnabled = isCollectionEnabled
        )
    }
    
    /**
     * Obtiene métricas del sistema por nombre
     */
    fun getSystemMetrics(): Map<String, List<SystemMetric>> {
        // `toList` copies each list, so the caller's snapshot doesn't change when later rounds add
        // entries.
        return systemMetrics.mapValues { it.value.toList() }
    }
    
    /**
     * Obtiene métricas de negocio por nombre
     */
    fun getBusinessMetrics(): Map<String, List<BusinessMetric>> {
        return businessMetrics.mapValues { it.value.toList() }
    }
    
    /**
     * Obtiene métricas de usuario por nombre
     */
    fun getUserMetrics(): Map<String, List<UserMetric>> {
        return userMetrics.mapValues { it.value.toList() }
    }
    
    /**
     * Obtiene datos de serie de tiempo
     */
    fun getTimeSeries(metricName: String): List<TimeSeriesPoint> {
        // An unknown or unprefixed name gives an empty list rather than null.
        return timeSeriesData[metricName]?.toList() ?: emptyList()
    }
    
    /**
     * Genera un reporte de recolección de métricas
     */
    fun generateCollectionReport(): String {
        // The stats and the three maps are fetched by separate calls, each taking its own copy.
        val stats = getCollectionStats()
        val systemMetrics = getSystemMetrics()
        val businessMetrics = getBusinessMetrics()
        val userMetrics = getUserMetrics()
        
        return buildString {
            appendLine("=== REPORTE DE RECOLECCIÓN DE MÉTRICAS ===")
            // `Date()` prints in the device's default time zone and format.
            appendLine("Fecha: ${Date()}")
            appendLine("Recolección habilitada: ${stats.collectionEnabled}")
            appendLine()
            
            appendLine("--- ESTADÍSTICAS DE RECOLECCIÓN ---")
            appendLine("Métricas del sistema: ${stats.totalSystemMetrics}")
            appendLine("Métricas de negocio: ${stats.totalBusinessMetrics}")
            appendLine("Métricas de usuario: ${stats.totalUserMetrics}")
            appendLine("Puntos de serie de tiempo: ${stats.totalTimeSeriesPoints}")
            appendLine("Métricas únicas: ${stats.uniqueMetrics}")
            appendLine()
            
            if (systemMetrics.isNotEmpty()) {
                appendLine("--- MÉTRICAS DEL SISTEMA ---")
                systemMetrics.forEach { (name, metrics) ->
                    val latestMetric = metrics.lastOrNull()
                    // System values are printed as raw Longs, e.g. "cache_hit_rate: 85", or "N/A"
                    // when the list holds no entry.
                    val value = latestMetric?.value ?: "N/A"
                    val count = metrics.size
                    appendLine("$name: $value ($count registros)")
                }
                appendLine()
            }
            
            if (businessMetrics.isNotEmpty()) {
                appendLine("--- MÉTRICAS DE NEGOCIO ---")
                businessMetrics.forEach { (name, metrics) ->
                    val latestMetric = metrics.lastOrNull()
                    // Two decimals in the default locale: 0.95 prints "0.95" and 500.0 prints
                    // "500.00", and a locale with a decimal comma prints "0,95".
                    val value = "%.2f".format(latestMetric?.value ?: 0.0)
                    val count = metrics.size
                    appendLine("$name: $value ($count registros)")
                }
                appendLine()
            }
            
            // Unlike the sections above, this one appends no blank line after itself, so the
            // report ends on its last metric line.
            if (userMetrics.isNotEmpty()) {
                appendLine("--- MÉTRICAS DE USUARIO ---")
                userMetrics.forEach { (name, metrics) ->
                    val latestMetric = metrics.lastOrNull()
                    val value = "%.2f".format(latestMetric?.value ?: 0.0)
                    val count = metrics.size
                    appendLine("$name: $value ($count registros)")
                }
            }
        }
    }
    
    /**
     * Inicia la recolección periódica de métricas
     */
    private fun startCollection(context: Context) {
        // stopCollection cancels the scope for good, so a later start needs a new one.
        if (!collectionScope.isActive) collectionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        collectionScope.launch {
            // Each round checks both coroutine cancellation and the flag, so either
            // `stopCollection` or `initialize(enableCollection = false)` ends the loop.
            while (isActive && isCollectionEnabled) {
                collectSystemMetrics(context)
                collectBusinessMetrics()
                collectUserMetrics()
                // `delay` is cancellable, so cancelling the scope ends the loop during the wait
                // instead of after it.
                delay(COLLECTION_INTERVAL)
            }
        }
    }
    
    /**
     * Detiene la recolección de métricas
     */
    fun stopCollection() {
        // After this the scope can't launch again until `startCollection` replaces it; the
        // histories are kept and can still be read.
        collectionScope.cancel()
        isCollectionEnabled = false
        Log.d(TAG, "📈 Recolección de métricas detenida")
    }
    
    /**
     * Obtiene información de memoria
     */
    private fun getMemoryInfo(): Map<String, Any> {
        val runtime = Runtime.getRuntime()
        // Counts only the heap the runtime has reserved so far: with 64 MB total and 16 MB free,
        // used is 48 MB.
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        // This is the free part of the reserved heap, not the maximum the heap may grow to.
        val availableMemory = runtime.freeMemory()
        
        // Integer division truncates: 1,572,864 bytes reports 1 MB.
        return mapOf(
            "used_mb" to (usedMemory / (1024 * 1024)),
            "available_mb" to (availableMemory / (1024 * 1024))
        )
    }
    
    /**
     * Obtiene estadísticas de cache
     */
    private fun getCacheStats(): Map<String, Any> {
        // Implementación simplificada
        return mapOf(
            "hit_rate" to 0.85,
            "total_entries" to 150
        )
    }
    
    /**
     * Obtiene estadísticas de validación
     */
    private fun getValidationStats(): Map<String, Any> {
        // Implementación simplificada
        return mapOf(
            "success_rate" to 0.95,
            "total_count" to 500
        )
    }
    
    /**
     * Obtiene estadísticas de formularios
     */
    private fun getFormStats(): Map<String, Any> {
        // Implementación simplificada
        return mapOf(
            "submission_rate" to 0.80,
            "error_rate" to 0.05
        )
    }
    
    /**
     * Obtiene estadísticas de datos
     */
    private fun getDataStats(): Map<String, Any> {
        // Implementación simplificada
        return mapOf(
            "sanitization_count" to 200,
            "validation_count" to 300
        )
    }
    
    /**
     * Counts reflect entries still retained after trimming, not everything ever recorded.
     */
    data class CollectionStats(
        val totalSystemMetrics: Int,
        val totalBusinessMetrics: Int,
        val totalUserMetrics: Int,
        val totalTimeSeriesPoints: Int,
        val uniqueMetrics: Int,
        val collectionEnabled: Boolean
    )
    
    /**
     * Values are Long; `recordSystemMetric` always sets the category to "system".
     */
    data class SystemMetric(
        val metricName: String,
        val value: Long,
        val timestamp: Long,
        val category: String
    )
    
    data class BusinessMetric(
        val metricName: String,
        val value: Double,
        val timestamp: Long,
        val category: String
    )
    
    data class UserMetric(
        val metricName: String,
        val value: Double,
        val timestamp: Long,
        val category: String
    )
    
    /**
     * One sample in a prefixed series, with the value widened to Double whatever its source
     * category.
     */
    data class TimeSeriesPoint(
        val timestamp: Long,
        val value: Double
    )
}
