/*
 * Times suspend operations, makes concurrent calls that share a key wait for one run, pages
 * through lists in batches and preloads URLs in throttled batches. measureOperation feeds every
 * successful duration through recordLoadTime into loadTimes, loadTimeStamps and operationCounts,
 * and both executeOnce and preloadImages run their work through it. getPerformanceStats reads
 * those maps. performMemoryCleanup trims them and finished entries of operationsInProgress, and
 * optimizePerformance calls both. Each operation's times list is the lock for that list and for
 * its matching stamps list.
 */
package com.example.trancredit

import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

// Sistema de gestión de performance
object PerformanceManager {

    private const val TAG = "PerformanceManager"

    // Configuración de performance
    private const val LAZY_LOADING_BATCH_SIZE = 20
    private const val PRELOAD_THRESHOLD = 0.8
    /**
     * 1,800,000 ms. Because lastMemoryCleanup starts at the moment this object is initialised, the
     * first trim can happen no sooner than that long afterwards.
     */
    private const val MEMORY_CLEANUP_INTERVAL = 30 * 60 * 1000L // 30 minutos

    // Cache de métricas de performance
    private val loadTimes = ConcurrentHashMap<String, MutableList<Long>>()
    // Hora de registro de cada tiempo de loadTimes, en el mismo orden que su lista
    private val loadTimeStamps = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Counts every recorded success. The 24-hour trim never lowers it, so "_total_count" can
     * exceed "_count" in the stats.
     */
    private val operationCounts = ConcurrentHashMap<String, AtomicInteger>()
    private var lastMemoryCleanup = System.currentTimeMillis()

    // Control de operaciones concurrentes
    private val operationsInProgress = ConcurrentHashMap<String, Deferred<Any?>>()

    // Lazy loading para listas grandes
    class LazyList<T>(
        private val allItems: List<T>,
        private val batchSize: Int
    ) {
        private var currentBatch = 0
        private val _loadedItems = mutableListOf<T>()

        // Hands out a fresh copy on each read, so callers never see the backing list change under
        // them.
        val loadedItems: List<T> get() = _loadedItems.toList()

        init {
            loadNextBatch()
        }

        // Returns whether items remain after this batch. For example, with 45 items and a batch of
        // 20, the calls load 0–20 (true), 20–40 (true) and 40–45 (false), and later calls return
        // false without adding anything.
        fun loadNextBatch(): Boolean {
            val startIndex = currentBatch * batchSize
            val endIndex = minOf(startIndex + batchSize, allItems.size)

            // An empty source list ends up here on the very first call from init, so loadedItems
            // stays empty.
            if (startIndex >= allItems.size) {
                Log.d(TAG, "📋 LazyList: No hay más elementos para cargar")
                return false
            }

            val newItems = allItems.subList(startIndex, endIndex)
            _loadedItems.addAll(newItems)
            currentBatch++

            Log.d(TAG, "📋 LazyList: Cargado lote ${currentBatch} (${newItems.size} elementos)")
            return endIndex < allItems.size
        }

        fun hasMoreItems(): Boolean = (currentBatch * batchSize) < allItems.size

        // An empty list counts as fully loaded. Otherwise, after the first batch of 20 out of 45
        // items, this gives about 0.44.
        fun getLoadProgress(): Float = if (allItems.isEmpty()) 1.0f
        else _loadedItems.size.toFloat() / allItems.size.toFloat()

        // Reloading the first batch keeps the same state that init sets up.
        fun reset() {
            currentBatch = 0
            _loadedItems.clear()
            loadNextBatch()
            Log.d(TAG, "📋 LazyList: Reiniciada")
        }
    }

    // Decorador para medir performance de funciones
    suspend fun <T> measureOperation(
        operationName: String,
        operation: suspend () -> T
    ): T {
        val startTime = System.currentTimeMillis()

        return try {
            Log.d(TAG, "🚀 Iniciando operación: $operationName")

            // A duration is recorded only when the call returns normally; failures are logged and
            // rethrown without being recorded.
            val result = operation()

            val duration = System.currentTimeMillis() - startTime
            recordLoadTime(operationName, duration)

            Log.d(TAG, "✅ Operación completada: $operationName en ${duration}ms")
            result

        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            Log.e(TAG, "❌ Operación falló: $operationName en ${duration}ms - ${e.message}", e)
            throw e
        }
    }

    // Control de ejecución única (evitar operaciones duplicadas)
    suspend fun <T> executeOnce(
        operationKey: String,
        operation: suspend () -> T
    ): T {
        // Verificar si ya está en progreso
        operationsInProgress[operationKey]?.let { existingOperation ->
            Log.d(TAG, "⏳ Operación ya en progreso: $operationKey, esperando...")
            // Later callers share the first caller's result, or its exception, through the same
            // Deferred.
            @Suppress("UNCHECKED_CAST")
            return existingOperation.await() as T
        }

        // Crear nueva operación
        val deferredOperation = CoroutineScope(Dispatchers.IO).async {
            // Runs in a new scope on the IO dispatcher, not as a child of the caller, so
            // cancelling the caller stops only its own await and leaves this work running.
            measureOperation(operationKey, operation)
        }

        // Registrar operación en progreso
        operationsInProgress[operationKey] = deferredOperation

        // The finally block removes the key on both success and failure, so the next call with
        // that key starts a fresh run.
        return try {
            deferredOperation.await()
        } finally {
            // Limpiar registro de operación completada
            operationsInProgress.remove(operationKey)
        }
    }

    // Lazy loading para listas
    fun <T> createLazyList(allItems: List<T>, initialBatchSize: Int = LAZY_LOADING_BATCH_SIZE): LazyList<T> {
        return LazyList(allItems, initialBatchSize)
    }

    // Precargar recursos en background
    suspend fun preloadImages(imageUrls: List<String>, maxConcurrent: Int = 3): Map<String, Boolean> {
        if (imageUrls.isEmpty()) return emptyMap()

        Log.d(TAG, "🖼️ Precargando ${imageUrls.size} imágenes")

        // The whole preload is timed and recorded under the single name "preload_images".
        return measureOperation("preload_images") {
            val results = ConcurrentHashMap<String, Boolean>()

            // Procesar en lotes para controlar memoria
            imageUrls.chunked(maxConcurrent).forEach { batch ->
                val deferredOperations = batch.map { url ->
                    CoroutineScope(Dispatchers.IO).async {
                        // Each URL's outcome is caught inside its own task, so one failure does
                        // not cancel the other tasks in its batch.
                        try {
                            // Simular precarga de imagen
                            delay(100) // Simular tiempo de carga
                            results[url] = true
                            Log.d(TAG, "✅ Imagen precargada: $url")
                        } catch (e: Exception) {
                            results[url] = false
                            Log.w(TAG, "❌ Error precargando imagen: $url - ${e.message}")
                        }
                    }
                }

                // Esperar a que termine este lote antes del siguiente
                deferredOperations.awaitAll()
            }

            // Results are keyed by URL, so a repeated URL counts once in the total.
            val successCount = results.values.count { it }
            Log.d(TAG, "🖼️ Precarga de imágenes completada: $successCount/${results.size} exitosas")
            results
        }
    }

    // Limpieza de memoria periódica
    fun performMemoryCleanup() {
        val now = System.currentTimeMillis()
        // When the interval has not yet elapsed, the call does nothing.
        if (now - lastMemoryCleanup > MEMORY_CLEANUP_INTERVAL) {
            Log.d(TAG, "🧹 Iniciando limpieza de memoria")

            try {
                // Limpiar métricas antiguas (más de 24 horas)
                val cutoffTime = now - (24 * 60 * 60 * 1000)

                // Stamps are appended in recording order under the same lock as the times, so the
                // stamps older than the cutoff form a prefix. Clearing that many from the front of
                // both lists keeps the two lists aligned.
                loadTimes.forEach { (operation, times) ->
                    synchronized(times) {
                        val stamps = loadTimeStamps[operation] ?: return@forEach
                        val oldCount = stamps.count { it < cutoffTime }
                        times.subList(0, oldCount).clear()
                        stamps.subList(0, oldCount).clear()
                    }
                }

                // Limpiar operaciones completadas
                val completedOps = operationsInProgress.filterValues {
                    // Only Deferreds that have already finished are dropped; running ones remain,
                    // so executeOnce can still find them.
                    it.isCompleted || it.isCancelled
                }
                completedOps.keys.forEach {
                    operationsInProgress.remove(it)
                }

                // This is set only when cleanup succeeds, so a failed cleanup is retried on the
                // next call.
                lastMemoryCleanup = now
                Log.d(TAG, "✅ Limpieza de memoria completada")

            } catch (e: Exception) {
                Log.e(TAG, "❌ Error en limpieza de memoria: ${e.message}", e)
            }
        }
    }

    // Registrar tiempo de operación
    private fun recordLoadTime(operationName: String, timeMs: Long) {
        // The synchronized list is also used as the lock, so the time and its timestamp are added
        // together and readers never see one without the other.
        val times = loadTimes.getOrPut(operationName) { Collections.synchronizedList(mutableListOf()) }
        synchronized(times) {
            times.add(timeMs)
            loadTimeStamps.getOrPut(operationName) { mutableListOf() }.add(System.currentTimeMillis())
        }
        operationCounts.getOrPut(operationName) { AtomicInteger(0) }.incrementAndGet()
    }

    // Obtener estadísticas de performance
    fun getPerformanceStats(): Map<String, Any> {
        val stats = mutableMapOf<String, Any>()

        try {
            // Each list is copied under its lock first, so the figures are computed from a steady
            // snapshot.
            loadTimes.mapValues { (_, times) -> synchronized(times) { times.toList() } }.forEach { (operation, times) ->
                if (times.isNotEmpty()) {
                    val avgTime = times.average()
                    val maxTime = times.maxOrNull() ?: 0L
                    val minTime = times.minOrNull() ?: 0L

                    // For example, times of 100, 200 and 400 give an average of "233.33" (stored
                    // as a string), a max of 400, a min of 100 and a count of 3.
                    stats["${operation}_avg_time"] = "%.2f".format(avgTime)
                    stats["${operation}_max_time"] = maxTime
                    stats["${operation}_min_time"] = minTime
                    stats["${operation}_count"] = times.size
                }
            }

            operationCounts.forEach { (operation, count) ->
                stats["${operation}_total_count"] = count.get()
            }

            stats["operations_in_progress"] = operationsInProgress.size
            stats["last_memory_cleanup"] = lastMemoryCleanup

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error obteniendo estadísticas: ${e.message}", e)
            stats["error"] = e.message ?: "Error desconocido"
        }

        return stats
    }

    // Optimizaciones automáticas basadas en métricas
    fun optimizePerformance() {
        Log.d(TAG, "⚡ Iniciando optimización de performance")

        try {
            getPerformanceStats()

            // Detectar operaciones lentas
            val slowOperations = loadTimes.filter { (_, times) ->
                times.isNotEmpty() && synchronized(times) { times.average() } > 5000 // Más de 5 segundos
            }

            if (slowOperations.isNotEmpty()) {
                Log.w(TAG, "⚠️ Operaciones lentas detectadas: ${slowOperations.keys}")
            }

            // Limpiar memoria si es necesario
            performMemoryCleanup()

            Log.d(TAG, "✅ Optimización de performance completada")

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error en optimización: ${e.message}", e)
        }
    }
}
