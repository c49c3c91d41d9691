package com.example.trancredit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Sistema de cola para manejar las sincronizaciones de manera ordenada
 */
class SincronizacionQueue {
    
    /**
     * SupervisorJob keeps one failing task from cancelling the scope and its other tasks.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Mapa para rastrear trabajos en proceso por prestamoId
    private val jobsEnProceso = java.util.concurrent.ConcurrentHashMap<String, Job>()
    
    /**
     * Agrega una tarea de sincronización a la cola
     * Una tarea nueva para el mismo préstamo cancela la anterior
     */
    fun agregarTarea(
        prestamoId: String,
        nuevoContador: Int,
        diasPrestamo: String,
        onResult: (Boolean, String) -> Unit
    ) {
        android.util.Log.d("SincronizacionQueue", "Agregando tarea: Prestamo $prestamoId, Contador $nuevoContador")
        
        // Cancelar cualquier trabajo en proceso para este préstamo
        jobsEnProceso[prestamoId]?.cancel()
        
        // Crear nuevo trabajo con debounce corto
        val job = scope.launch {
            // A later call for the same loan within 600 ms cancels this job during the delay;
            // calls at 0, 300 and 500 ms leave only the last, which runs at 1100 ms.
            try {
                delay(600) // Debounce para agrupar actualizaciones rápidas
                
                android.util.Log.d("SincronizacionQueue", "Procesando tarea final: Prestamo $prestamoId, Contador $nuevoContador")

                // Ejecutar la actualización de contador
                ejecutarActualizacionContadorPagos(prestamoId, nuevoContador, diasPrestamo) { success, message ->
                    android.util.Log.d("SincronizacionQueue", "Tarea completada: $success - $message")
                    onResult(success, message)
                    // A failed result reported here leaves the entry in the map until it is
                    // replaced or cleared.
                    if (success) {
                        jobsEnProceso.remove(prestamoId, coroutineContext.job)
                    }
                }

            } catch (_: CancellationException) {
                android.util.Log.d("SincronizacionQueue", "Tarea cancelada: Prestamo $prestamoId, Contador $nuevoContador")
                onResult(true, "Tarea cancelada por actualización más reciente")
            } catch (e: Exception) {
                android.util.Log.e("SincronizacionQueue", "Error en tarea: Prestamo $prestamoId", e)
                onResult(false, "Error: ${e.message}")
                jobsEnProceso.remove(prestamoId, coroutineContext.job)
            }
        }
        
        jobsEnProceso[prestamoId] = job
    }
    
    /**
     * Limpia todas las tareas pendientes
     */
    fun limpiarCola() {
        jobsEnProceso.values.forEach { it.cancel() }
        jobsEnProceso.clear()
        android.util.Log.d("SincronizacionQueue", "Cola de sincronización limpiada")
    }
}
