/*
 * Keeps delay-day counts in memory, keyed by start date and payment counter, and expires each one
 * 30 minutes after it was stored. put writes the value and its time together, and get returns the
 * value only while it is still fresh. clear and clearForPrestamo remove from both maps at once, so
 * the two maps keep the same keys.
 */
package com.example.trancredit

import android.util.Log

/**
 * Cache simple para días de atraso por préstamo y contador
 */
object DiasAtrasoCache {
    private val cache = mutableMapOf<String, Int>()
    private val cacheTimes = mutableMapOf<String, Long>()
    private const val CACHE_DURATION = 30 * 60 * 1000L // 30 minutos
    
    fun get(fechaInicio: String, contadorPagos: Int): Int? {
        val key = "$fechaInicio|$contadorPagos"
        val currentTime = System.currentTimeMillis()
        // An entry with no recorded time defaults to 0, so it always reads as expired.
        val cacheTime = cacheTimes[key] ?: 0L
        
        // If an entry is stored at 1,000,000 ms, a read at 2,700,000 is a hit (1,700,000 <
        // 1,800,000), but a read at 2,800,000 is a miss. A stale entry is not removed here.
        return if (cache.containsKey(key) && (currentTime - cacheTime) < CACHE_DURATION) {
            Log.d("DiasAtrasoCache", "✅ Cache hit para: $key = ${cache[key]}")
            cache[key]
        } else {
            Log.d("DiasAtrasoCache", "❌ Cache miss para: $key")
            null
        }
    }
    
    fun put(fechaInicio: String, contadorPagos: Int, diasAtraso: Int) {
        val key = "$fechaInicio|$contadorPagos"
        cache[key] = diasAtraso
        cacheTimes[key] = System.currentTimeMillis()
        Log.d("DiasAtrasoCache", "💾 Cache guardado: $key = $diasAtraso")
    }
    
    fun clear() {
        cache.clear()
        cacheTimes.clear()
        Log.d("DiasAtrasoCache", "🧹 Cache limpiado")
    }
    
    fun clearForPrestamo(fechaInicio: String, contadorPagos: Int) {
        val key = "$fechaInicio|$contadorPagos"
        cache.remove(key)
        cacheTimes.remove(key)
        Log.d("DiasAtrasoCache", "🗑️ Cache eliminado para: $key")
        
        // También limpiar contadores cercanos para este préstamo
        val contadoresCercanos = listOf(contadorPagos - 1, contadorPagos + 1, contadorPagos - 2, contadorPagos + 2)
        // For counter 3, this also drops counters 1, 2, 4 and 5. Negative counters are skipped, so
        // counter 0 clears only 0, 1 and 2.
        contadoresCercanos.forEach { contador ->
            if (contador >= 0) {
                val keyCercano = "$fechaInicio|$contador"
                cache.remove(keyCercano)
                cacheTimes.remove(keyCercano)
                Log.d("DiasAtrasoCache", "🗑️ Cache eliminado para contador cercano: $keyCercano")
            }
        }
    }
}
