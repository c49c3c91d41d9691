/*
 * Runs background preloads of loan, client and product data on an IO coroutine scope, one round at
 * a time, repeating about every five minutes. startIntelligentPreload claims the isPreloading flag
 * and waits two seconds. preloadCriticalData then starts lazy jobs in batches of two and awaits
 * each batch, and after a successful round scheduleNextPreload queues the next call to
 * startIntelligentPreload. Each per-type preload guards itself with an entry in preloadStates and
 * times its work through performanceManager, so initialize must run first. stopAllPreloads cancels
 * the scope and clears the flags, and the next start builds a fresh scope.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import com.example.trancredit.data.repository.CacheRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Gestor de precargas de datos de la aplicación.
 */
object PreloadManager {
    private const val TAG = "PreloadManager"
    
    // Constantes de configuración
    private const val PRELOAD_DELAY_MS = 2000L // 2 segundos después del inicio
    private const val PRELOAD_INTERVAL_MS = 300_000L // 5 minutos entre precargas
    private const val BATCH_PRELOAD_DELAY_MS = 500L // 500ms entre trabajos de un lote
    
    // Estados de precarga
    private val isPreloading = AtomicBoolean(false)
    // Rondas, precargas programadas y sus trabajos; stopAllPreloads lo cancela
    private var preloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob(ErrorHandler.supervisorJob))
    /**
     * One flag per data type name, created on first use by getOrPut in the matching preload
     * function. It is set while that work runs and cleared in its finally block or by
     * stopAllPreloads, and getPreloadStats reports every entry.
     */
    private val preloadStates = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Wall-clock millis at the end of the last round that ran preloadCriticalData; it stays 0
     * until then, and scheduleNextPreload measures its wait from it.
     */
    private var lastPreloadTime = 0L
    
    // Repositorios para precarga
    private var cacheRepository: CacheRepository? = null
    /**
     * Must be set by initialize before any preload or stats call, since reading a lateinit
     * property that was never assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var performanceManager: PerformanceManager
    
    /**
     * Inicializa el gestor de precargas
     */
    fun initialize(cacheRepo: CacheRepository, perfManager: PerformanceManager) {
        this.cacheRepository = cacheRepo
        this.performanceManager = perfManager
        Log.d(TAG, "🚀 PreloadManager inicializado")
    }
    
    /**
     * Inicia la precarga de los datos críticos
     */
    fun startIntelligentPreload(context: Context) {
        // Skips a new cycle while a round is flagged as running. The flag is taken here, before
        // the round is launched, so a second call right after this one is skipped too.
        if (!isPreloading.compareAndSet(false, true)) {
            Log.d(TAG, "⏳ Precarga ya en progreso, omitiendo")
            return
        }
        // stopAllPreloads cancels the scope, and a cancelled scope cannot launch new work, so a
        // fresh one with the same parent is built here before launching.
        if (!preloadScope.isActive) preloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob(ErrorHandler.supervisorJob))
        
        preloadScope.launch {
            try {
                Log.d(TAG, "🔄 Iniciando precarga inteligente")
                
                // Espera inicial antes de precargar
                delay(PRELOAD_DELAY_MS)
                
                // Datos críticos a precargar
                val needsPreload = mapOf("prestamos" to true, "clientes" to true)
                
                // With the map above, both entries are true and there is no error key, so the
                // critical data is loaded; the else branch would return without scheduling a next
                // round.
                if (needsPreload.isNotEmpty() && needsPreload["error"] != true) {
                    preloadCriticalData(context, needsPreload)
                    // Set only after every batch has been awaited, so the next interval counts
                    // from the end of the round, not its start.
                    lastPreloadTime = System.currentTimeMillis()
                } else {
                    Log.d(TAG, "✅ No se requiere precarga en este momento")
                    return@launch
                }
                
                // Programar siguiente precarga
                scheduleNextPreload(context)
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error en precarga inteligente: ${e.message}", e)
                ErrorHandler.recordErrorMetric("preload_error", TAG, e)
            } finally {
                // Clearing the flag even on failure lets the next call start a round. A round that
                // threw never reaches scheduleNextPreload, so it queues no follow-up.
                isPreloading.set(false)
            }
        }
    }
    
    /**
     * Precarga los datos críticos indicados, en lotes de dos
     */
    private suspend fun preloadCriticalData(context: Context, needsPreload: Map<String, Boolean>) {
        Log.d(TAG, "📦 Precargando datos críticos: $needsPreload")
        
        // Jobs are created lazily so nothing runs until the batching loop below starts them.
        val preloadJobs = mutableListOf<Deferred<Unit>>()
        
        // Precargar préstamos si es necesario
        if (needsPreload["prestamos"] == true) {
            preloadJobs.add(
                preloadScope.async(start = CoroutineStart.LAZY) {
                    preloadPrestamos(context)
                }
            )
        }
        
        // Precargar clientes si es necesario
        if (needsPreload["clientes"] == true) {
            preloadJobs.add(
                preloadScope.async(start = CoroutineStart.LAZY) {
                    preloadClientes(context)
                }
            )
        }
        
        // Precargar productos si es necesario
        if (needsPreload["productos"] == true) {
            preloadJobs.add(
                preloadScope.async(start = CoroutineStart.LAZY) {
                    preloadProductos(context)
                }
            )
        }
        
        // Esperar a que las precargas de cada lote terminen
        preloadJobs.chunked(2).forEach { batch ->
            batch.forEach { job ->
                try {
                    // Starting and then pausing staggers the jobs: with prestamos and clientes,
                    // the first starts at 0 ms, the second at 500 ms, and awaitAll runs after a
                    // further 500 ms. A third type would form a second batch that starts only
                    // after the first batch finishes.
                    job.start()
                    delay(BATCH_PRELOAD_DELAY_MS) // Pequeña pausa entre trabajos
                } catch (e: Exception) {
                    Log.w(TAG, "⚠️ Error en lote de precarga: ${e.message}")
                }
            }
            // Waits for every job in the batch; an exception from a job is not caught here and
            // ends the round in the caller's catch block.
            batch.awaitAll()
            Log.d(TAG, "✅ Lote de precarga completado")
        }
        
        Log.d(TAG, "🎉 Precarga de datos críticos completada")
    }
    
    /**
     * Precarga datos de préstamos
     */
    private suspend fun preloadPrestamos(context: Context) {
        // The flag stops a second call for the same type, such as one from preloadOnDemand, from
        // running while one is in progress; the skipped call just returns.
        val state = preloadStates.getOrPut("prestamos") { AtomicBoolean(false) }
        if (state.get()) {
            Log.d(TAG, "⏳ Préstamos ya en precarga")
            return
        }
        
        try {
            preloadStates["prestamos"]?.set(true)
            Log.d(TAG, "💰 Precargando préstamos...")
            
            // The timed block is recorded under preload_prestamos, which getPreloadStats and
            // optimizePreloadStrategy pick up by its preload substring.
            performanceManager.measureOperation("preload_prestamos") {
                // Por ahora se simula la precarga
                delay(1000)
                
                Log.d(TAG, "✅ Préstamos precargados")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error precargando préstamos: ${e.message}", e)
            ErrorHandler.recordErrorMetric("preload_prestamos_error", TAG, e)
        } finally {
            // Reset in finally so the type can be preloaded again after an error or cancellation.
            preloadStates["prestamos"]?.set(false)
        }
    }
    
    /**
     * Precarga datos de clientes
     */
    private suspend fun preloadClientes(context: Context) {
        val state = preloadStates.getOrPut("clientes") { AtomicBoolean(false) }
        if (state.get()) {
            Log.d(TAG, "⏳ Clientes ya en precarga")
            return
        }
        
        try {
            preloadStates["clientes"]?.set(true)
            Log.d(TAG, "👥 Precargando clientes...")
            
            // Same guard and timing pattern as preloadPrestamos, under its own key, with an 800 ms
            // body.
            performanceManager.measureOperation("preload_clientes") {
                // Precarga simulada
                delay(800)
                Log.d(TAG, "✅ Clientes precargados")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error precargando clientes: ${e.message}", e)
            ErrorHandler.recordErrorMetric("preload_clientes_error", TAG, e)
        } finally {
            preloadStates["clientes"]?.set(false)
        }
    }
    
    /**
     * Precarga datos de productos
     */
    private suspend fun preloadProductos(context: Context) {
        val state = preloadStates.getOrPut("productos") { AtomicBoolean(false) }
        if (state.get()) {
            Log.d(TAG, "⏳ Productos ya en precarga")
            return
        }
        
        try {
            preloadStates["productos"]?.set(true)
            Log.d(TAG, "📦 Precargando productos...")
            
            // Same guard and timing pattern, under the preload_productos key, with a 1200 ms body.
            performanceManager.measureOperation("preload_productos") {
                // Precarga simulada
                delay(1200)
                Log.d(TAG, "✅ Productos precargados")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error precargando productos: ${e.message}", e)
            ErrorHandler.recordErrorMetric("preload_productos_error", TAG, e)
        } finally {
            preloadStates["productos"]?.set(false)
        }
    }
    
    /**
     * Programa la siguiente ronda de precargas
     */
    private fun scheduleNextPreload(context: Context) {
        preloadScope.launch {
            try {
                val currentTime = System.currentTimeMillis()
                val timeSinceLastPreload = currentTime - lastPreloadTime
                
                // This runs right after lastPreloadTime was set, so the gap is near 0 and the wait
                // is about 300000 ms, logged as 300s. If the gap had already reached the interval,
                // the round would start at once.
                if (timeSinceLastPreload < PRELOAD_INTERVAL_MS) {
                    val remainingTime = PRELOAD_INTERVAL_MS - timeSinceLastPreload
                    Log.d(TAG, "⏰ Próxima precarga programada en ${remainingTime/1000}s")
                    delay(remainingTime)
                }
                
                Log.d(TAG, "🔄 Ejecutando precarga programada")
                // By now the calling round's finally block has cleared isPreloading, so this call
                // starts a new round, which in turn schedules the next one.
                startIntelligentPreload(context)
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error en precarga programada: ${e.message}", e)
            }
        }
    }
    
    /**
     * Precarga específica bajo demanda
     */
    suspend fun preloadOnDemand(context: Context, dataType: String, priority: PreloadPriority = PreloadPriority.NORMAL): Boolean {
        return try {
            Log.d(TAG, "🎯 Precarga bajo demanda: $dataType (prioridad: $priority)")
            
            // Matching is case-insensitive, so PRESTAMOS and Prestamos both select the loan
            // preload; the priority is only logged.
            when (dataType.lowercase()) {
                "prestamos" -> {
                    preloadPrestamos(context)
                    // True means the type was recognised. The preload functions catch their own
                    // errors and return early when already running, so either of those outcomes
                    // still yields true.
                    true
                }
                "clientes" -> {
                    preloadClientes(context)
                    true
                }
                "productos" -> {
                    preloadProductos(context)
                    true
                }
                else -> {
                    Log.w(TAG, "⚠️ Tipo de datos no soportado para precarga: $dataType")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error en precarga bajo demanda: ${e.message}", e)
            ErrorHandler.recordErrorMetric("preload_ondemand_error", TAG, e)
            false
        }
    }
    
    /**
     * Obtiene estadísticas de precarga
     */
    fun getPreloadStats(): Map<String, Any> {
        return try {
            val stats = mutableMapOf<String, Any>()
            
            stats["is_preloading"] = isPreloading.get()
            stats["last_preload_time"] = lastPreloadTime
            
            // Estados individuales
            val statesMap = mutableMapOf<String, Any>()
            // Reads each flag at this moment; a type that has never been preloaded has no entry.
            preloadStates.forEach { (key, value) ->
                statesMap[key] = value.get()
            }
            stats["preload_states"] = statesMap
            
            // Métricas de rendimiento relacionadas con la precarga
            val perfStats = performanceManager.getPerformanceStats()
            val preloadPerfStats = mutableMapOf<String, Any>()
            perfStats.forEach { (key, value) ->
                if (key.contains("preload")) {
                    preloadPerfStats[key] = value
                }
            }
            // Performance entries whose key contains preload are merged at the top level next to
            // the flags, not nested.
            stats.putAll(preloadPerfStats)
            
            Log.d(TAG, "📊 Estadísticas de precarga: $stats")
            stats
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error obteniendo estadísticas: ${e.message}", e)
            // On any failure the caller gets a single-entry map under the error key instead of the
            // stats.
            mapOf("error" to (e.message ?: "Error desconocido"))
        }
    }
    
    /**
     * Detiene todas las precargas en progreso
     */
    fun stopAllPreloads() {
        try {
            Log.d(TAG, "🛑 Deteniendo todas las precargas")
            // Cancelling the scope also cancels a scheduled next round, since scheduleNextPreload
            // launches in this scope; startIntelligentPreload replaces the cancelled scope on its
            // next call.
            preloadScope.cancel()
            isPreloading.set(false)
            preloadStates.values.forEach { it.set(false) }
            Log.d(TAG, "✅ Todas las precargas detenidas")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error deteniendo precargas: ${e.message}", e)
        }
    }
    
    /**
     * Revisa los tiempos de precarga registrados en las métricas
     */
    fun optimizePreloadStrategy() {
        try {
            Log.d(TAG, "⚡ Optimizando estrategia de precarga")
            
            getPreloadStats()
            val perfStats = performanceManager.getPerformanceStats()
            
            // Análisis de métricas de precarga
            val preloadTimes = perfStats.filter { it.key.contains("preload") && it.key.contains("avg_time") }
            
            if (preloadTimes.isNotEmpty()) {
                Log.d(TAG, "📈 Tiempos de precarga: $preloadTimes")
                
                // Calcular promedio general
                val preloadTimesList = preloadTimes.values
                    .filterIsInstance<String>()
                    .mapNotNull { timeStr -> timeStr.replace("ms", "").toDoubleOrNull() }
                // Only String values are parsed, after removing ms, so 1200ms becomes 1200.0, and
                // values that do not parse are dropped. If none remain, average() is NaN and the
                // comparison below is false.
                val avgPreloadTime = preloadTimesList.average()
                
                if (avgPreloadTime > 3000) { // Más de 3 segundos
                    Log.w(TAG, "⚠️ Precargas lentas detectadas, considerando optimización")
                }
            }
            
            Log.d(TAG, "✅ Estrategia de precarga optimizada")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error optimizando estrategia: ${e.message}", e)
        }
    }
    
    /**
     * Prioridades de precarga
     */
    enum class PreloadPriority {
        /**
         * Within this object the priority is only written to the log by preloadOnDemand.
         */
        LOW,
        NORMAL,
        HIGH,
        CRITICAL
    }
}
