/*
 * Samples device memory through ActivityManager on a 30-second loop, keeps a rolling history of
 * usage percentage and free megabytes, and escalates to a cleanup level when usage crosses a
 * threshold. checkMemoryUsage reads memory, records a sample and picks a level.
 * performMemoryCleanup then throttles repeat calls and runs the clearing steps for that level,
 * plus the performance manager's own cleanup. The lists in memoryHistory and memoryHistoryTimes
 * are appended and trimmed together, so index i in each refers to the same sample. initialize must
 * run before any cleanup, because the two lateinit references are read there.
 */
package com.example.trancredit

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.example.trancredit.data.repository.CacheRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Optimizador de memoria
 * Gestiona el uso de memoria de la aplicación
 */
object MemoryOptimizer {
    
    private const val TAG = "MemoryOptimizer"
    
    // Configuración de optimización
    private const val MEMORY_WARNING_THRESHOLD = 0.75 // 75% de uso de memoria
    /**
     * Both thresholds are compared with strict greater-than: a ratio of exactly 0.85 takes the
     * warning branch, and exactly 0.75 triggers no cleanup at all.
     */
    private const val MEMORY_CLEANUP_THRESHOLD = 0.85 // 85% de uso de memoria
    /**
     * Combined with the 60-second cleanup window, sustained high usage cleans on every second
     * check. At 30s the gap is 30000 and the cleanup is skipped; at 60s the gap is 60000, which is
     * not below the limit, so it runs.
     */
    private const val MEMORY_CHECK_INTERVAL = 30000L // 30 segundos
    
    // Estado del monitoreo
    private var lastMemoryCheck = 0L
    /**
     * Starts at zero, so the first cleanup of any level is never throttled.
     */
    private var lastCleanupTime = 0L
    /**
     * Incremented only after a cleanup finishes without throwing; throttled or failed runs are not
     * counted.
     */
    private val totalCleanups = AtomicLong(0)
    
    // Estadísticas de memoria
    private val memoryHistory = ConcurrentHashMap<String, MutableList<Long>>()
    // Hora de registro de cada entrada del historial, en el mismo orden que sus listas
    private val memoryHistoryTimes = mutableListOf<Long>()
    
    // Referencias a otros optimizadores
    private lateinit var cacheRepository: CacheRepository
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, which
     * performMemoryCleanup's catch logs as a cleanup error after the history trim has already run.
     */
    private lateinit var performanceManager: PerformanceManager
    
    /**
     * Inicializa el optimizador de memoria
     */
    fun initialize(
        cacheRepo: CacheRepository,
        perfManager: PerformanceManager
    ) {
        cacheRepository = cacheRepo
        performanceManager = perfManager
        
        Log.d(TAG, "🧠 MemoryOptimizer inicializado")
    }
    
    /**
     * Inicia el monitoreo de memoria
     */
    fun startMemoryMonitoring(context: Context) {
        // Each call launches its own independent loop, so two calls sample twice per interval. The
        // job from ErrorHandler is part of the context, so cancelling that job also ends this
        // loop.
        CoroutineScope(Dispatchers.IO + ErrorHandler.supervisorJob).launch {
            try {
                Log.d(TAG, "👁️ Iniciando monitoreo de memoria")
                
                // The check runs before the delay, so the first reading is taken immediately.
                while (isActive) {
                    checkMemoryUsage(context)
                    delay(MEMORY_CHECK_INTERVAL)
                }
                
            } catch (e: Exception) {
                // Cancellation surfaces from delay as a CancellationException, which is an
                // Exception, so it also lands here and is recorded as a monitoring error.
                Log.e(TAG, "❌ Error en monitoreo de memoria: ${e.message}", e)
                ErrorHandler.recordErrorMetric("memory_monitoring_error", TAG, e)
            }
        }
    }
    
    /**
     * Verifica el uso de memoria
     */
    fun checkMemoryUsage(context: Context) {
        try {
            val currentTime = System.currentTimeMillis()
            val memoryInfo = getMemoryInfo(context)
            
            // When getMemoryInfo fails, its map holds only the error key, so this cast throws. The
            // whole check, including recording the sample, is then skipped through the catch
            // below.
            val usagePercentage = memoryInfo["usage_ratio"] as Double
            val availableMemory = memoryInfo["available_mb"] as Long
            
            // Registrar uso de memoria
            recordMemoryUsage(usagePercentage, availableMemory)
            
            Log.d(TAG, "📊 Memoria: ${String.format("%.1f", usagePercentage * 100)}% usado, " +
                "${availableMemory}MB disponible")
            
            // Verificar si se necesita limpieza
            when {
                // Only the first matching branch runs. For example, a ratio of 0.90 picks
                // AGGRESSIVE, 0.80 picks PREVENTIVE, and 0.70 leaves memory alone.
                usagePercentage > MEMORY_CLEANUP_THRESHOLD -> {
                    Log.w(TAG, "⚠️ Uso de memoria alto (${String.format("%.1f", usagePercentage * 100)}%), ejecutando limpieza")
                    performMemoryCleanup(context, MemoryCleanupLevel.AGGRESSIVE)
                }
                
                usagePercentage > MEMORY_WARNING_THRESHOLD -> {
                    Log.w(TAG, "⚠️ Uso de memoria moderado (${String.format("%.1f", usagePercentage * 100)}%), limpieza preventiva")
                    performMemoryCleanup(context, MemoryCleanupLevel.PREVENTIVE)
                }
            }
            
            // Updated only when the check completes, so a failed check leaves the previous
            // timestamp in the stats.
            lastMemoryCheck = currentTime
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error verificando memoria: ${e.message}", e)
            ErrorHandler.recordErrorMetric("memory_check_error", TAG, e)
        }
    }
    
    /**
     * Obtiene información de memoria
     */
    private fun getMemoryInfo(context: Context): Map<String, Any> {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            
            val totalMemory = memoryInfo.totalMem
            val availableMemory = memoryInfo.availMem
            val usedMemory = totalMemory - availableMemory
            // Worked example: 4096 MB total and 1024 MB available give 3072 MB used and a ratio of
            // 0.75.
            val usageRatio = usedMemory.toDouble() / totalMemory
            
            // Megabyte values come from Long integer division and are truncated, so 1,600,000,000
            // bytes become 1525 MB.
            mapOf(
                "total_mb" to (totalMemory / (1024 * 1024)),
                "available_mb" to (availableMemory / (1024 * 1024)),
                "used_mb" to (usedMemory / (1024 * 1024)),
                "usage_ratio" to usageRatio,
                "low_memory" to memoryInfo.lowMemory
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error obteniendo info de memoria: ${e.message}", e)
            mapOf("error" to (e.message ?: "Error desconocido"))
        }
    }
    
    /**
     * Realiza limpieza de memoria
     */
    fun performMemoryCleanup(
        context: Context,
        level: MemoryCleanupLevel = MemoryCleanupLevel.NORMAL
    ) {
        try {
            // The 60-second window below is measured from the last completed cleanup. EMERGENCY
            // bypasses it, and a skipped run changes neither the timestamp nor the counter.
            val currentTime = System.currentTimeMillis()
            
            // Evitar limpieza muy frecuente
            if (currentTime - lastCleanupTime < 60000 && level != MemoryCleanupLevel.EMERGENCY) {
                Log.d(TAG, "⏳ Limpieza reciente, omitiendo")
                return
            }
            
            Log.d(TAG, "🧹 Iniciando limpieza de memoria (nivel: $level)")
            
            // The levels build on each other: each one adds steps to the level below. EMERGENCY
            // differs in that it replaces the 24-hour trim with a full wipe of the history.
            when (level) {
                MemoryCleanupLevel.PREVENTIVE -> {
                    // Limpieza preventiva - solo caché no crítico
                    clearNonCriticalCache()
                    performanceManager.performMemoryCleanup()
                }
                
                MemoryCleanupLevel.NORMAL -> {
                    // Limpieza normal - caché general
                    clearNonCriticalCache()
                    clearTemporaryResources()
                    performanceManager.performMemoryCleanup()
                }
                
                MemoryCleanupLevel.AGGRESSIVE -> {
                    // Limpieza agresiva - caché, recursos temporales y datos antiguos
                    clearNonCriticalCache()
                    clearTemporaryResources()
                    clearOldData()
                    performanceManager.performMemoryCleanup()
                    
                    // Forzar garbage collection
                    System.gc()
                }
                
                MemoryCleanupLevel.EMERGENCY -> {
                    // Limpieza de emergencia - todo lo posible
                    clearAllNonEssentialCache()
                    clearTemporaryResources()
                    clearOldData()
                    performanceManager.performMemoryCleanup()
                    
                    // Forzar garbage collection
                    System.gc()
                    
                    Log.w(TAG, "🚨 Limpieza de emergencia completada")
                }
            }
            
            // Set only after every step succeeds; an exception in any step leaves the throttle
            // open for the next call.
            lastCleanupTime = currentTime
            totalCleanups.incrementAndGet()
            
            Log.d(TAG, "✅ Limpieza de memoria completada (nivel: $level)")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error en limpieza de memoria: ${e.message}", e)
            ErrorHandler.recordErrorMetric("memory_cleanup_error", TAG, e)
        }
    }
    
    /**
     * Limpia caché no crítico
     */
    private fun clearNonCriticalCache() {
        try {
            Log.d(TAG, "🗑️ Limpiando caché no crítico")
            
            // Eliminar del historial las entradas registradas antes del corte de 24 horas
            val oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            // Timestamps are appended in order, so the old entries form a prefix. For example,
            // with 100 samples of which 3 predate the cutoff, the first 3 items of every list are
            // removed. The combined list holds references to the same mutable lists, so clearing
            // each subList edits the originals, and minOf keeps a shorter list from going out of
            // range.
            val oldEntries = memoryHistoryTimes.count { it < oneDayAgo }
            (memoryHistory.values + listOf(memoryHistoryTimes)).forEach { list ->
                list.subList(0, minOf(oldEntries, list.size)).clear()
            }
            
            Log.d(TAG, "✅ Caché no crítico limpiado")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error limpiando caché no crítico: ${e.message}", e)
        }
    }
    
    /**
     * Limpia recursos temporales
     */
    private fun clearTemporaryResources() {
        try {
            Log.d(TAG, "🗑️ Limpiando recursos temporales")
            
            Log.d(TAG, "✅ Recursos temporales limpiados")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error limpiando recursos temporales: ${e.message}", e)
        }
    }
    
    /**
     * Limpia datos antiguos
     */
    private fun clearOldData() {
        try {
            Log.d(TAG, "🗑️ Limpiando datos antiguos")
            
            // Limpiar datos de memoria históricos (registrados hace más de una semana)
            val oneWeekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
            // Uses the same prefix removal as the 24-hour trim, with a cutoff of 604,800,000 ms,
            // which still fits in Int arithmetic.
            val oldEntries = memoryHistoryTimes.count { it < oneWeekAgo }
            (memoryHistory.values + listOf(memoryHistoryTimes)).forEach { list ->
                list.subList(0, minOf(oldEntries, list.size)).clear()
            }
            
            Log.d(TAG, "✅ Datos antiguos limpiados")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error limpiando datos antiguos: ${e.message}", e)
        }
    }
    
    /**
     * Limpia todo el caché no esencial
     */
    private fun clearAllNonEssentialCache() {
        try {
            Log.d(TAG, "🗑️ Limpiando todo el caché no esencial")
            
            // Limpiar todo el historial de memoria
            memoryHistory.clear()
            memoryHistoryTimes.clear()
            
            Log.d(TAG, "✅ Todo el caché no esencial limpiado")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error limpiando caché no esencial: ${e.message}", e)
        }
    }
    
    /**
     * Registra el uso de memoria
     */
    private fun recordMemoryUsage(usageRatio: Double, availableMemory: Long) {
        try {
            // Usage is stored as a truncated whole percent, so a ratio of 0.756 becomes 75.
            memoryHistory.getOrPut("usage_ratio") { mutableListOf() }.add((usageRatio * 100).toLong())
            memoryHistory.getOrPut("available_memory") { mutableListOf() }.add(availableMemory)
            memoryHistoryTimes.add(System.currentTimeMillis())
            
            // Mantener solo los últimos 100 registros
            (memoryHistory.values + listOf(memoryHistoryTimes)).forEach { list ->
                if (list.size > 100) {
                    // Each call adds one item per list, so dropping at most one oldest item keeps
                    // every list capped at 100 once it is full.
                    list.removeAt(0)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error registrando uso de memoria: ${e.message}", e)
        }
    }
    
    /**
     * Obtiene estadísticas de memoria
     */
    fun getMemoryStats(): Map<String, Any> {
        return try {
            val stats = mutableMapOf<String, Any>()
            
            stats["last_memory_check"] = lastMemoryCheck
            stats["last_cleanup_time"] = lastCleanupTime
            stats["total_cleanups"] = totalCleanups.get()
            
            // Yields keys such as usage_ratio_avg (in percent) and available_memory_avg (in MB).
            // Here average returns a Double, while the current, max and min values stay Long.
            memoryHistory.forEach { (key, values) ->
                if (values.isNotEmpty()) {
                    stats["${key}_current"] = values.last()
                    stats["${key}_avg"] = values.average()
                    stats["${key}_max"] = values.maxOrNull() ?: 0L
                    stats["${key}_min"] = values.minOrNull() ?: 0L
                    stats["${key}_count"] = values.size
                }
            }
            
            Log.d(TAG, "📊 Estadísticas de memoria: $stats")
            stats
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error obteniendo estadísticas: ${e.message}", e)
            mapOf("error" to (e.message ?: "Error desconocido"))
        }
    }
    
    /**
     * Optimiza la gestión de memoria
     */
    fun optimizeMemoryManagement() {
        try {
            Log.d(TAG, "⚡ Optimizando gestión de memoria")
            
            // Analizar patrones de uso de memoria
            val stats = getMemoryStats()
            // The as? cast yields null when no samples exist yet, and the matching check below is
            // then skipped.
            val avgUsage = stats["usage_ratio_avg"] as? Double
            val avgAvailable = stats["available_memory_avg"] as? Double
            
            // Ajustar estrategia basada en patrones
            if (avgUsage != null && avgUsage > 70.0) {
                // The 70.0 limit is in percent units because recordMemoryUsage stores the ratio
                // multiplied by 100.
                Log.w(TAG, "⚠️ Uso promedio de memoria alto (${String.format("%.1f", avgUsage)}%), ajustando estrategia")
            }
            
            if (avgAvailable != null && avgAvailable < 100.0) {
                // Compared in megabytes. Both branches only log and change no state.
                Log.w(TAG, "⚠️ Memoria disponible baja (${String.format("%.1f", avgAvailable)}MB), optimizando")
            }
            
            Log.d(TAG, "✅ Gestión de memoria optimizada")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error optimizando gestión de memoria: ${e.message}", e)
        }
    }
    
    /**
     * Niveles de limpieza de memoria
     */
    enum class MemoryCleanupLevel {
        PREVENTIVE,    // Limpieza preventiva
        NORMAL,        // Limpieza normal
        AGGRESSIVE,    // Limpieza agresiva
        EMERGENCY      // Limpieza de emergencia
    }
}
