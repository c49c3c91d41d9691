/*
 * Keeps one shared list of adelantos in memory, which get returns only within five minutes of the
 * last set.
 */
package com.example.trancredit

object AdelantosCache {
    private var adelantos: List<Adelanto>? = null
    private var lastUpdate: Long = 0
    private const val CACHE_DURATION = 5 * 60 * 1000L // 5 minutos

    fun get(): List<Adelanto>? {
        val now = System.currentTimeMillis()
        // After clear, lastUpdate 0 makes the difference exceed 300000 ms, so the result is null.
        return if (now - lastUpdate < CACHE_DURATION) adelantos else null
    }

    fun set(adelantos: List<Adelanto>) {
        this.adelantos = adelantos
        this.lastUpdate = System.currentTimeMillis()
    }

    fun clear() {
        adelantos = null
        lastUpdate = 0
    }
}
