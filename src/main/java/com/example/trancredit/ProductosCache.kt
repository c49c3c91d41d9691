/*
 * Holds one in-memory product list for the whole process, valid for ten minutes after the last
 * put. get returns the list only while it is fresh and non-empty, and clears it once that window
 * has passed; put replaces the list and restarts the clock; clear empties both. isExpired and
 * getCacheAge read the same timestamp without changing anything.
 */
package com.example.trancredit

import android.util.Log

/**
 * Caché global para productos
 * Evita recargas innecesarias de productos
 */
object ProductosCache {
    private var productos: List<Producto> = emptyList()
    private var cacheTimestamp = 0L
    private const val CACHE_DURATION = 600000L // 10 minutos
    
    /**
     * Obtiene productos del caché si están válidos
     */
    fun get(): List<Producto>? {
        return try {
            val currentTime = System.currentTimeMillis()
            
            // An empty list counts as a miss even when fresh, so caching zero products never
            // avoids a reload.
            if (currentTime - cacheTimestamp < CACHE_DURATION && productos.isNotEmpty()) {
                Log.d("ProductosCache", "Productos obtenidos de caché: ${productos.size} productos")
                productos
            } else {
                // A fresh but empty list is left as is; only an expired one is cleared.
                if (currentTime - cacheTimestamp >= CACHE_DURATION) {
                    Log.d("ProductosCache", "Caché expirado, limpiando...")
                    clear()
                }
                null
            }
        } catch (e: Exception) {
            Log.e("ProductosCache", "Error obteniendo de caché: ${e.message}")
            null
        }
    }
    
    /**
     * Guarda productos en el caché
     */
    fun put(productosList: List<Producto>) {
        try {
            productos = productosList
            cacheTimestamp = System.currentTimeMillis()
            Log.d("ProductosCache", "Productos guardados en caché: ${productos.size} productos")
        } catch (e: Exception) {
            Log.e("ProductosCache", "Error guardando en caché: ${e.message}")
        }
    }
    
    /**
     * Limpia el caché
     */
    fun clear() {
        try {
            productos = emptyList()
            // Resetting to 0 makes isExpired true and makes getCacheAge return the full current
            // epoch time until the next put.
            cacheTimestamp = 0L
            Log.d("ProductosCache", "Caché de productos limpiado")
        } catch (e: Exception) {
            Log.e("ProductosCache", "Error limpiando caché: ${e.message}")
        }
    }
    
    /**
     * Verifica si el caché ya expiró
     */
    fun isExpired(): Boolean {
        val currentTime = System.currentTimeMillis()
        return currentTime - cacheTimestamp >= CACHE_DURATION
    }
    
    /**
     * Obtiene el tiempo de vida del caché en milisegundos
     */
    fun getCacheAge(): Long {
        return System.currentTimeMillis() - cacheTimestamp
    }
}
