package com.example.trancredit

import android.util.Log

/**
 * Cache en memoria para los datos de intereses
 */
object InteresesCache {
    private var intereses: List<Interes>? = null
    private var lastUpdate: Long = 0
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so entries live for 30 minutes.
     */
    private const val CACHE_DURATION = 30 * 60 * 1000L // 30 minutos en milisegundos
    
    /**
     * Obtiene los intereses del cache si están disponibles y no han expirado
     */
    fun get(): List<Interes>? {
        val now = System.currentTimeMillis()
        val timeSinceUpdate = now - lastUpdate
        
        // Age is measured from the last set(). If set happens at t=0, a read at 29 min returns the
        // list and a read at 30 min returns null.
        return if (intereses != null && timeSinceUpdate < CACHE_DURATION) {
            val secondsSinceUpdate = timeSinceUpdate / 1000
            Log.d("InteresesCache", "Usando intereses del caché (${secondsSinceUpdate}s desde última actualización)")
            intereses
        } else {
            if (intereses == null) {
                Log.d("InteresesCache", "No hay intereses en caché")
            } else {
                val secondsSinceUpdate = timeSinceUpdate / 1000
                Log.d("InteresesCache", "Caché expirado (${secondsSinceUpdate}s > ${CACHE_DURATION/1000}s)")
            }
            null
        }
    }
    
    /**
     * Guarda los intereses en el cache
     */
    fun set(intereses: List<Interes>) {
        this.intereses = intereses
        this.lastUpdate = System.currentTimeMillis()
        Log.d("InteresesCache", "Intereses guardados en caché: ${intereses.size} rangos")
    }
    
    /**
     * Limpia el cache de intereses
     */
    fun clear() {
        this.intereses = null
        this.lastUpdate = 0
        Log.d("InteresesCache", "Caché de intereses limpiado")
    }
    
    /**
     * Verifica si hay intereses en cache válidos
     */
    fun hasValidCache(): Boolean {
        // This goes through get(), so it applies the same expiry and also logs.
        return get() != null
    }
    
    /**
     * Fuerza la actualización del cache
     */
    fun forceRefresh() {
        // Clearing is enough, because the next get() returns null and callers must reload.
        clear()
        Log.d("InteresesCache", "Actualización forzada del caché")
    }
}
