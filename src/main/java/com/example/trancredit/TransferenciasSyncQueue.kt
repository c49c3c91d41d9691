package com.example.trancredit

import android.util.Log
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Cola simple para sincronización de transferencias
object TransferenciasSyncQueue {
    /**
     * Pending transfers in arrival order; each pass takes the one at index 0.
     */
    private val queue = Collections.synchronizedList(mutableListOf<Transferencia>())
    private var isProcessing = false
    private val scope = CoroutineScope(Dispatchers.IO)

    @Synchronized
    fun agregarTransferencia(transferencia: Transferencia) {
        queue.add(transferencia)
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

        // Each pass handles one transfer and then calls procesarCola again from finally. The flag
        // is cleared only when a pass finds the queue empty.
        isProcessing = true
        scope.launch {
            try {
                val transferencia = queue.removeAt(0)
                Log.d("TransferenciasSyncQueue", "Procesando transferencia: ${transferencia.id}")

                // Guardar en Google Sheets
                val exito = agregarTransferenciaAGoogleSheets(transferencia)
                if (exito) {
                    Log.d("TransferenciasSyncQueue", "Transferencia sincronizada exitosamente: ${transferencia.id}")
                } else {
                    // A failed transfer goes back to the head, so it is retried before newer ones,
                    // after 5 s plus the 1 s pause, so 6 s.
                    Log.e("TransferenciasSyncQueue", "Error sincronizando transferencia: ${transferencia.id}")
                    // Si falla, agregar de vuelta a la cola para reintentar después
                    queue.add(0, transferencia)
                    delay(5000) // Esperar 5 segundos antes de reintentar
                }
            } catch (e: Exception) {
                // A transfer that throws here has already been removed and is not re-queued.
                Log.e("TransferenciasSyncQueue", "Error en cola de sincronización: ${e.message}")
            } finally {
                // Continuar procesando si hay más elementos
                delay(1000) // Pequeña pausa entre sincronizaciones
                procesarCola()
            }
        }
    }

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
