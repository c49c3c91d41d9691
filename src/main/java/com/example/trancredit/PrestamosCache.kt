package com.example.trancredit

import android.util.Log

/**
 * Cache global para préstamos
 * Optimiza el rendimiento evitando consultas repetidas
 */
object PrestamosCache {
    private var cachedPrestamos: List<Prestamo>? = null
    private var lastUpdateTime: Long = 0
    private const val CACHE_DURATION = 600000 // 10 minutos

    fun get(): List<Prestamo>? {
        val currentTime = System.currentTimeMillis()
        // Entries stay valid for 600000 ms (10 minutes) after put(). Unlike ProductosCache, a
        // stored empty list still counts as a hit.
        return if (cachedPrestamos != null && (currentTime - lastUpdateTime) < CACHE_DURATION) {
            Log.d("PrestamosCache", "✅ Cache hit: ${cachedPrestamos?.size} préstamos")
            cachedPrestamos
        } else {
            Log.d("PrestamosCache", "❌ Cache miss o expirado")
            null
        }
    }

    fun put(prestamos: List<Prestamo>) {
        cachedPrestamos = prestamos
        lastUpdateTime = System.currentTimeMillis()
        Log.d("PrestamosCache", "💾 Cache actualizado: ${prestamos.size} préstamos")
    }

    fun clear() {
        cachedPrestamos = null
        lastUpdateTime = 0
        Log.d("PrestamosCache", "🧹 Cache limpiado")
    }
    
    // Limpia el cache y fuerza la recarga de feriados
    suspend fun forzarRecargaCompleta() {
        // Clearing comes first, so the next get() misses even if the holiday refresh throws.
        clear()
        FeriadosManager.forzarActualizacionFeriados()
    }
    
    // Verifica si el cache está próximo a expirar
    fun isNearExpiration(): Boolean {
        val currentTime = System.currentTimeMillis()
        val timeUntilExpiration = CACHE_DURATION - (currentTime - lastUpdateTime)
        // This is true in the last 120000 ms of the window, and also when the cache has expired or
        // was never filled, because the remaining time is then negative.
        return timeUntilExpiration < 120000 // 2 minutos antes de expirar
    }
}
