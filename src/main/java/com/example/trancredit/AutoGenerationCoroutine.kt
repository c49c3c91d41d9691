package com.example.trancredit

import android.util.Log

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
            
        } catch (e: Exception) {
            // Errors are logged and the loop keeps going.
            Log.e("InsightsManager", "Error en generación automática: ${e.message}", e)
        }
    }
}
