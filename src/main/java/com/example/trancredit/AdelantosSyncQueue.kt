/*
 * Sends queued adelantos to Google Sheets one at a time, oldest first, on an IO coroutine.
 * agregarAdelanto starts a pass only when none is running; each pass ends by calling procesarCola
 * again, so passes chain until the queue empties and isProcessing returns to false.
 */
package com.example.trancredit

import android.util.Log
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AdelantosSyncQueue {
    private val queue = Collections.synchronizedList(mutableListOf<Adelanto>())
    private val scope = CoroutineScope(Dispatchers.IO)
    private var isProcessing = false

    @Synchronized
    fun agregarAdelanto(adelanto: Adelanto) {
        queue.add(adelanto)
        if (!isProcessing) {
            procesarCola()
        }
    }

    @Synchronized
    private fun procesarCola() {
        if (queue.isEmpty()) {
            isProcessing = false
            return
        }

        isProcessing = true
        // The lock is released when launch returns, so the sync itself runs outside it.
        scope.launch {
            try {
                val adelanto = queue.removeAt(0)
                Log.d("AdelantosSyncQueue", "Procesando adelanto: ${adelanto.id}")

                // Sincronizar con Google Sheets
                val resultado = agregarAdelantoAGoogleSheets(adelanto)

                if (resultado) {
                    Log.d("AdelantosSyncQueue", "Adelanto sincronizado exitosamente: ${adelanto.id}")
                } else {
                    Log.e("AdelantosSyncQueue", "Error sincronizando adelanto: ${adelanto.id}")
                    // Reintentar más tarde
                    queue.add(0, adelanto)
                    delay(5000) // Esperar 5 segundos antes de reintentar
                }
            } catch (e: Exception) {
                Log.e("AdelantosSyncQueue", "Error en cola de sincronización: ${e.message}")
            } finally {
                // Runs after success, failure or exception; an adelanto whose sync threw has
                // already been removed and is not requeued.
                delay(1000) // Pequeña pausa entre operaciones
                procesarCola()
            }
        }
    }

    /**
     * Excludes the adelanto that a running pass has already removed.
     */
    fun getQueueSize(): Int = queue.size

    /**
     * A pass already launched still reaches its finally and calls procesarCola again, which clears
     * isProcessing once it finds the queue empty.
     */
    @Synchronized
    fun clearQueue() {
        queue.clear()
    }
}
