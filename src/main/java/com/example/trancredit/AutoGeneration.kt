/*
 * Runs the periodic insight pass: while InsightsManager.isInsightsEnabled holds, it waits
 * generationInterval and, if auto generation is on, generates all insights and then all
 * predictions. The enabled flag is checked only after each pass, so turning it off ends the loop
 * after the current wait and pass.
 */
package com.example.trancredit

import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun runAutoGeneration() {
    while (InsightsManager.isInsightsEnabled) {
        try {
            // The delay runs first, so the first batch comes one interval after start.
            delay(InsightsManager.generationInterval)
            
            if (InsightsManager.isAutoGenerationEnabled.get()) {
                InsightsManager.generateAllInsights()
                InsightsManager.generateAllPredictions()
            }
            
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other errors are logged and the loop keeps going; cancellation ends it.
            Log.e("InsightsManager", "Error en generación automática: ${e.message}", e)
        }
    }
}
