/*
 * Collects in-memory counters and timing samples for named sync operations and turns them into
 * per-operation and overall statistics plus a text report. Callers report events through the
 * record methods, each of which updates a thread-safe map keyed by the operation name. The get
 * methods read those maps and derive averages, rates and percentiles at call time, and
 * generateReport combines them. Each map is filled on its own, so one operation name may have
 * timings but no counts, or cache data but no batch data. clearMetrics empties every map.
 */
package com.example.trancredit

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * A single process-wide instance, so every caller adds to the same totals until clearMetrics runs.
 */
object SyncMetrics {
    private const val TAG = "SyncMetrics"
    
    // Contadores de operaciones
    private val operationTimes = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Both recordOperationSuccess and recordOperationError increment this total, which makes it
     * the denominator for the success and error rates.
     */
    private val operationCounts = ConcurrentHashMap<String, AtomicLong>()
    private val operationErrors = ConcurrentHashMap<String, AtomicLong>()
    private val operationSuccess = ConcurrentHashMap<String, AtomicLong>()
    
    // Métricas de red
    private val networkStats = ConcurrentHashMap<String, NetworkStats>()
    
    // Métricas de caché
    private val cacheStats = ConcurrentHashMap<String, CacheStats>()
    
    // Métricas de batch
    private val batchStats = ConcurrentHashMap<String, BatchStats>()
    
    /**
     * Running sums for one operation. Averages are derived later by dividing by requests. Each
     * counter is updated on its own, so a reader can see one field updated before another.
     */
    private class NetworkStats {
        val bytesSent: AtomicLong = AtomicLong(0)
        val bytesReceived: AtomicLong = AtomicLong(0)
        val totalTime: AtomicLong = AtomicLong(0)
        val requests: AtomicLong = AtomicLong(0)
    }
    
    /**
     * Hits and misses split the lookups, while requests counts every call and is the divisor for
     * the average time.
     */
    private class CacheStats {
        val hits: AtomicLong = AtomicLong(0)
        val misses: AtomicLong = AtomicLong(0)
        val totalTime: AtomicLong = AtomicLong(0)
        val requests: AtomicLong = AtomicLong(0)
    }
    
    /**
     * Successful and failed batches together equal totalBatches once each record call has
     * finished.
     */
    private class BatchStats {
        val totalBatches: AtomicLong = AtomicLong(0)
        val totalItems: AtomicLong = AtomicLong(0)
        val successfulBatches: AtomicLong = AtomicLong(0)
        val failedBatches: AtomicLong = AtomicLong(0)
        val totalTime: AtomicLong = AtomicLong(0)
    }
    
    // ===== MÉTODOS PARA REGISTRAR OPERACIONES =====
    
    fun recordOperationTime(operation: String, timeMs: Long) {
        // The ConcurrentMap getOrPut keeps only one list per key, so concurrent first calls for an
        // operation end up adding to the same list. The list is a plain ArrayList: every use of it
        // holds its lock.
        val times = operationTimes.getOrPut(operation) { mutableListOf() }
        synchronized(times) {
            times.add(timeMs)
        
            // Mantener solo los últimos 100 registros por operación
            // Keeps at most the last 100 timings per operation by dropping the oldest. The 101st
            // sample evicts the first, so all timing stats cover only this window.
            if (times.size > 100) {
                // Removing index 0 shifts the remaining elements, and the cap of 100 keeps that
                // cost bounded.
                times.removeAt(0)
            }
        }
        
        Log.d(TAG, "Operación $operation completada en ${timeMs}ms")
    }
    
    /**
     * The two increments are separate atomic steps, so a reader between them can see a success
     * that the total does not yet include.
     */
    fun recordOperationSuccess(operation: String) {
        operationSuccess.getOrPut(operation) { AtomicLong(0) }.incrementAndGet()
        operationCounts.getOrPut(operation) { AtomicLong(0) }.incrementAndGet()
    }
    
    fun recordOperationError(operation: String) {
        operationErrors.getOrPut(operation) { AtomicLong(0) }.incrementAndGet()
        operationCounts.getOrPut(operation) { AtomicLong(0) }.incrementAndGet()
    }
    
    /**
     * Sizes and time are added exactly as passed, with no range check. getNetworkMetrics turns
     * these sums into averages.
     */
    fun recordNetworkStats(operation: String, bytesSent: Long, bytesReceived: Long, timeMs: Long) {
        val stats = networkStats.getOrPut(operation) { NetworkStats() }
        stats.bytesSent.addAndGet(bytesSent)
        stats.bytesReceived.addAndGet(bytesReceived)
        stats.totalTime.addAndGet(timeMs)
        stats.requests.incrementAndGet()
        
        Log.d(TAG, "Red $operation: ${bytesSent}B enviados, ${bytesReceived}B recibidos, ${timeMs}ms")
    }
    
    /**
     * The hit flag decides which counter grows, and the time is added in both cases.
     */
    fun recordCacheStats(operation: String, hit: Boolean, timeMs: Long) {
        val stats = cacheStats.getOrPut(operation) { CacheStats() }
        if (hit) {
            stats.hits.incrementAndGet()
        } else {
            stats.misses.incrementAndGet()
        }
        stats.totalTime.addAndGet(timeMs)
        stats.requests.incrementAndGet()
        
        Log.d(TAG, "Caché $operation: ${if (hit) "HIT" else "MISS"}, ${timeMs}ms")
    }
    
    /**
     * batchSize is widened to Long before it is added, so the item total can exceed the Int range.
     */
    fun recordBatchStats(operation: String, batchSize: Int, timeMs: Long, success: Boolean) {
        val stats = batchStats.getOrPut(operation) { BatchStats() }
        stats.totalBatches.incrementAndGet()
        stats.totalItems.addAndGet(batchSize.toLong())
        stats.totalTime.addAndGet(timeMs)
        
        if (success) {
            stats.successfulBatches.incrementAndGet()
        } else {
            stats.failedBatches.incrementAndGet()
        }
        
        Log.d(TAG, "Batch $operation: $batchSize items, ${timeMs}ms, ${if (success) "éxito" else "fallo"}")
    }
    
    // ===== MÉTODOS PARA OBTENER ESTADÍSTICAS =====
    
    fun getPerformanceMetrics(operation: String): PerformanceMetrics? {
        // The window is copied under its lock, so the statistics below use a snapshot while
        // writers keep adding. An operation with counts but no timings returns null.
        val times = operationTimes[operation]?.let { synchronized(it) { it.toList() } } ?: return null
        val totalOps = operationCounts[operation]?.get() ?: 0L
        val errors = operationErrors[operation]?.get() ?: 0L
        val successes = operationSuccess[operation]?.get() ?: 0L
        
        // An empty window also returns null rather than dividing by zero.
        if (times.isEmpty()) return null
        
        val avgTime = times.average()
        val minTime = times.minOrNull() ?: 0L
        val maxTime = times.maxOrNull() ?: 0L
        // The index is size*95/100 on the sorted copy. With 100 samples it is 95, the 96th
        // smallest. With 10 samples it is 9, which is the maximum. With 1 sample it is 0.
        val p95Time = times.sorted()[times.size * 95 / 100]
        
        return PerformanceMetrics(
            operation = operation,
            totalOperations = totalOps,
            successfulOperations = successes,
            failedOperations = errors,
            averageTimeMs = avgTime,
            minTimeMs = minTime,
            maxTimeMs = maxTime,
            p95TimeMs = p95Time,
            successRate = if (totalOps > 0) successes.toDouble() / totalOps else 0.0,
            errorRate = if (totalOps > 0) errors.toDouble() / totalOps else 0.0
        )
    }
    
    /**
     * Returns null when no request has been recorded, so the divisions below never divide by zero.
     */
    fun getNetworkMetrics(operation: String): NetworkMetrics? {
        val stats = networkStats[operation] ?: return null
        val requests = stats.requests.get()
        
        if (requests == 0L) return null
        
        // Integer division. For example, 250 ms over 2 requests averages 125. A total below the
        // request count rounds down to 0.
        val avgTime = stats.totalTime.get() / requests
        
        // For example, 2000 bytes sent and 1000 received over 1500 ms of total time give 3000 *
        // 1000 / 1500 = 2000 bytes per second.
        return NetworkMetrics(
            operation = operation,
            totalRequests = requests,
            totalBytesSent = stats.bytesSent.get(),
            totalBytesReceived = stats.bytesReceived.get(),
            averageBytesSent = stats.bytesSent.get() / requests,
            averageBytesReceived = stats.bytesReceived.get() / requests,
            averageTimeMs = avgTime,
            // All bytes over all the time spent, in seconds.
            throughputBps = if (stats.totalTime.get() > 0) {
                (stats.bytesSent.get() + stats.bytesReceived.get()) * 1000.0 / stats.totalTime.get()
            } else 0.0
        )
    }
    
    /**
     * hitRate is hits over hits plus misses. For example, 3 hits and 1 miss give 0.75. The average
     * time is an integer division by requests.
     */
    fun getCacheMetrics(operation: String): CacheMetrics? {
        val stats = cacheStats[operation] ?: return null
        val hits = stats.hits.get()
        val misses = stats.misses.get()
        val total = hits + misses
        
        if (total == 0L) return null
        
        return CacheMetrics(
            operation = operation,
            totalRequests = stats.requests.get(),
            hits = hits,
            misses = misses,
            hitRate = hits.toDouble() / total,
            averageTimeMs = stats.totalTime.get() / stats.requests.get()
        )
    }
    
    /**
     * For example, three batches of 10, 20 and 0 items give an averageBatchSize of 30 / 3 = 10.0,
     * and one failure among them gives a successRate of 2/3.
     */
    fun getBatchMetrics(operation: String): BatchMetrics? {
        val stats = batchStats[operation] ?: return null
        val totalBatches = stats.totalBatches.get()
        
        if (totalBatches == 0L) return null
        
        return BatchMetrics(
            operation = operation,
            totalBatches = totalBatches,
            totalItems = stats.totalItems.get(),
            successfulBatches = stats.successfulBatches.get(),
            failedBatches = stats.failedBatches.get(),
            averageBatchSize = stats.totalItems.get().toDouble() / totalBatches,
            averageTimeMs = stats.totalTime.get() / totalBatches,
            successRate = stats.successfulBatches.get().toDouble() / totalBatches
        )
    }
    
    /**
     * The operation names come only from operationCounts. A name that was recorded only through
     * timing, network, cache or batch calls is therefore not listed. Each map is read separately,
     * so the totals are not one consistent snapshot.
     */
    fun getOverallMetrics(): OverallMetrics {
        val allOperations = operationCounts.keys.toSet()
        val totalOps = operationCounts.values.sumOf { it.get() }
        val totalErrors = operationErrors.values.sumOf { it.get() }
        val totalSuccess = operationSuccess.values.sumOf { it.get() }
        
        // The mean is taken over all samples pooled together, so an operation with 100 samples
        // weighs more than one with 5.
        val allTimes = operationTimes.values.flatMap { synchronized(it) { it.toList() } }
        val avgTime = if (allTimes.isNotEmpty()) allTimes.average() else 0.0
        
        val totalNetworkBytes = networkStats.values.sumOf { 
            it.bytesSent.get() + it.bytesReceived.get() 
        }
        
        val cacheHitRate = calculateOverallCacheHitRate()
        
        return OverallMetrics(
            totalOperations = totalOps,
            totalErrors = totalErrors,
            totalSuccess = totalSuccess,
            averageOperationTime = avgTime,
            totalNetworkBytes = totalNetworkBytes,
            overallCacheHitRate = cacheHitRate,
            operations = allOperations.toList()
        )
    }
    
    /**
     * Hits and misses are pooled across operations. For example, A with 9 hits and 1 miss plus B
     * with 0 hits and 10 misses gives 9/20 = 0.45, not the mean of 0.9 and 0.0.
     */
    private fun calculateOverallCacheHitRate(): Double {
        val totalHits = cacheStats.values.sumOf { it.hits.get() }
        val totalMisses = cacheStats.values.sumOf { it.misses.get() }
        val total = totalHits + totalMisses
        
        return if (total > 0) totalHits.toDouble() / total else 0.0
    }
    
    // ===== REPORTE DE MÉTRICAS =====
    
    fun generateReport(): String {
        // The header uses the overall totals. Each listed operation then queries the four getters
        // again, and any null result leaves its line out.
        val overall = getOverallMetrics()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE MÉTRICAS DE SINCRONIZACIÓN ===")
        report.appendLine("Operaciones totales: ${overall.totalOperations}")
        report.appendLine("Éxitos: ${overall.totalSuccess}")
        report.appendLine("Errores: ${overall.totalErrors}")
        report.appendLine("Tiempo promedio: ${overall.averageOperationTime.roundToInt()}ms")
        report.appendLine("Bytes de red totales: ${overall.totalNetworkBytes}")
        // A rate of 0.45 becomes 45.0, which is printed as 45%.
        report.appendLine("Tasa de hit del caché: ${(overall.overallCacheHitRate * 100).roundToInt()}%")
        report.appendLine()
        
        // Métricas por operación
        for (operation in overall.operations) {
            val perf = getPerformanceMetrics(operation)
            val net = getNetworkMetrics(operation)
            val cache = getCacheMetrics(operation)
            val batch = getBatchMetrics(operation)
            
            // The header line is written even when all four getters return null for this name.
            report.appendLine("--- $operation ---")
            
            perf?.let {
                report.appendLine("  Rendimiento: ${(it.successRate * 100).roundToInt()}% éxito, ${it.averageTimeMs.roundToInt()}ms promedio")
            }
            
            net?.let {
                report.appendLine("  Red: ${it.totalRequests} requests, ${it.totalBytesSent + it.totalBytesReceived} bytes")
            }
            
            cache?.let {
                report.appendLine("  Caché: ${(it.hitRate * 100).roundToInt()}% hit rate")
            }
            
            batch?.let {
                report.appendLine("  Batch: ${it.totalBatches} batches, ${it.averageBatchSize.roundToInt()} items promedio")
            }
            
            report.appendLine()
        }
        
        return report.toString()
    }
    
    // ===== LIMPIAR MÉTRICAS =====
    
    fun clearMetrics() {
        // The maps are cleared one after another. A record call that fetched a list or counter
        // before the clear updates an object that is no longer in any map, so its value does not
        // appear afterwards.
        operationTimes.clear()
        operationCounts.clear()
        operationErrors.clear()
        operationSuccess.clear()
        networkStats.clear()
        cacheStats.clear()
        batchStats.clear()
        
        Log.d(TAG, "Métricas limpiadas")
    }
    
    // ===== DATA CLASSES PARA RESULTADOS =====
    
    data class PerformanceMetrics(
        val operation: String,
        val totalOperations: Long,
        val successfulOperations: Long,
        val failedOperations: Long,
        val averageTimeMs: Double,
        val minTimeMs: Long,
        val maxTimeMs: Long,
        val p95TimeMs: Long,
        val successRate: Double,
        val errorRate: Double
    )
    
    /**
     * Every average field here is a Long from integer division, and throughputBps is in bytes per
     * second.
     */
    data class NetworkMetrics(
        val operation: String,
        val totalRequests: Long,
        val totalBytesSent: Long,
        val totalBytesReceived: Long,
        val averageBytesSent: Long,
        val averageBytesReceived: Long,
        val averageTimeMs: Long,
        val throughputBps: Double
    )
    
    /**
     * totalRequests and the hit and miss counts are read at separate moments and can differ by
     * in-flight calls.
     */
    data class CacheMetrics(
        val operation: String,
        val totalRequests: Long,
        val hits: Long,
        val misses: Long,
        val hitRate: Double,
        val averageTimeMs: Long
    )
    
    /**
     * averageBatchSize is a Double, while averageTimeMs comes from integer division.
     */
    data class BatchMetrics(
        val operation: String,
        val totalBatches: Long,
        val totalItems: Long,
        val successfulBatches: Long,
        val failedBatches: Long,
        val averageBatchSize: Double,
        val averageTimeMs: Long,
        val successRate: Double
    )
    
    /**
     * averageOperationTime covers only the retained timing windows, while the operation totals
     * count every call since the last clear.
     */
    data class OverallMetrics(
        val totalOperations: Long,
        val totalErrors: Long,
        val totalSuccess: Long,
        val averageOperationTime: Double,
        val totalNetworkBytes: Long,
        val overallCacheHitRate: Double,
        val operations: List<String>
    )
}
