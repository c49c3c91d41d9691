package com.example.trancredit

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun startWorkflowProcessingLoop(scope: CoroutineScope) {
    // Ends once the scope is cancelled.
    while (scope.isActive) {
        try {
            // Verificar workflows programados
            WorkflowManager.checkScheduledWorkflows()
            
            // Procesar instancias de workflow activas
            WorkflowManager.processActiveWorkflows()
            
            delay(30000) // Intervalo de 30 segundos
        } catch (e: Exception) {
            Log.e("WorkflowManager", "Error procesando workflows: ${e.message}", e)
            // A cancelled delay throws CancellationException into this catch. This second delay
            // then throws again and leaves the loop.
            delay(60000) // Intervalo extendido en caso de error
        }
    }
}
