/*
 * Recalculates all KPIs once per calculationInterval while metrics stay enabled, skipping rounds
 * when auto calculation is switched off.
 */
package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Inicia cálculo automático de KPIs
 */
private suspend fun MetricsManager.startAutoCalculation() {
    while (isMetricsEnabled) {
        try {
            delay(calculationInterval)
            // Checked after each delay, so toggling it pauses calculation without ending the loop.
            if (isAutoCalculationEnabled.get()) {
                calculateAllKPIs()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MetricsManager", "Error en cálculos automáticos: ${e.message}", e)
        }
    }
}
