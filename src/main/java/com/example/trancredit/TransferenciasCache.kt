/*
 * Keeps one shared in-memory list of transfers, which reads return only while it is under thirty
 * minutes old; set stamps the current time, and clear resets both the list and the stamp.
 */
package com.example.trancredit

// Cache de transferencias
object TransferenciasCache {
    private var transferencias: List<Transferencia>? = null
    private var lastUpdateTime: Long = 0
    /**
     * Expiry window in milliseconds: 30 * 60 * 1000 = 1,800,000.
     */
    private const val CACHE_DURATION = 30 * 60 * 1000 // 30 minutos en millisegundos

    fun get(): List<Transferencia>? {
        val currentTime = System.currentTimeMillis()
        return if (transferencias != null && (currentTime - lastUpdateTime) < CACHE_DURATION) {
            transferencias
        } else {
            null
        }
    }

    fun set(transferenciasList: List<Transferencia>) {
        transferencias = transferenciasList
        lastUpdateTime = System.currentTimeMillis()
    }

    fun clear() {
        transferencias = null
        // With the stamp at zero, getCacheAge returns the whole current epoch time.
        lastUpdateTime = 0
    }

    fun getCacheAge(): Long {
        return System.currentTimeMillis() - lastUpdateTime
    }

    fun hasValidCache(): Boolean {
        return transferencias != null && (System.currentTimeMillis() - lastUpdateTime) < CACHE_DURATION
    }
}
