/*
 * Waits one flushInterval per pass and calls processBatchData when batch processing is switched
 * on. The loop ends once analytics is disabled, checked after each pass.
 */
package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * PROCESAMIENTO EN LOTES
 *
 * Procesa periódicamente los datos acumulados mientras analytics esté habilitado.
 */
internal suspend fun startBatchProcessing() {
    while (AnalyticsManager.isAnalyticsEnabled) {
        try {
            kotlinx.coroutines.delay(AnalyticsManager.flushInterval)

            if (AnalyticsManager.isBatchProcessingEnabled.get()) {
                AnalyticsManager.processBatchData()
            }

        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the coroutine stop instead of being logged and looping.
            throw e
        } catch (e: Exception) {
            Log.e("AnalyticsManager", "Error en procesamiento en lotes: ${e.message}", e)
        }
    }
}
