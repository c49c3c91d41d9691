/*
 * Holds logged-in user records in memory by email, each valid for five minutes from its last put.
 * get evicts expired entries from both maps, which share keys and must change together; clear and
 * invalidateUser drop entries early. Every method logs and swallows exceptions, so get then
 * returns null.
 */
package com.example.trancredit

import android.util.Log

/**
 * Cache en memoria para datos del usuario
 */
object CredencialesCache {
    private val cache = mutableMapOf<String, UsuarioLogueado>()
    private val cacheTimestamp = mutableMapOf<String, Long>()
    private const val CACHE_DURATION = 300000L // 5 minutos de cache
    
    fun get(email: String): UsuarioLogueado? {
        return try {
            // An email never put gets timestamp 0L, so its age far exceeds the window and it reads
            // as expired.
            val timestamp = cacheTimestamp[email] ?: 0L
            // Put at t=1000 ms: a get at t=250000 returns the entry; at t=301000 the age reaches
            // 300000 and it is evicted.
            if (System.currentTimeMillis() - timestamp < CACHE_DURATION) {
                cache[email]
            } else {
                cache.remove(email)
                cacheTimestamp.remove(email)
                null
            }
        } catch (e: Exception) {
            Log.e("CredencialesCache", "Error obteniendo de caché: ${e.message}")
            null
        }
    }
    
    fun put(email: String, usuario: UsuarioLogueado) {
        try {
            cache[email] = usuario
            cacheTimestamp[email] = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.e("CredencialesCache", "Error guardando en caché: ${e.message}")
        }
    }
    
    fun clear() {
        try {
            cache.clear()
            cacheTimestamp.clear()
        } catch (e: Exception) {
            Log.e("CredencialesCache", "Error limpiando caché: ${e.message}")
        }
    }
    
    fun invalidateUser(email: String) {
        try {
            cache.remove(email)
            cacheTimestamp.remove(email)
            Log.d("CredencialesCache", "Caché invalidado para usuario: $email")
        } catch (e: Exception) {
            Log.e("CredencialesCache", "Error invalidando caché para $email: ${e.message}")
        }
    }
}
