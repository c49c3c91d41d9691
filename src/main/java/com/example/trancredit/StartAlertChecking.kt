/*
 * Checks all alerts once per alertCheckInterval while metrics stay enabled, logging any failure
 * and continuing.
 */
package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Inicia verificación de alertas
 */
private suspend fun MetricsManager.startAlertChecking() {
    while (isMetricsEnabled) {
        try {
            delay(alertCheckInterval)
            checkAllAlerts()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the coroutine stops the loop rather than being logged.
            throw e
        } catch (e: Exception) {
            Log.e("MetricsManager", "Error verificando alertas: ${e.message}", e)
        }
    }
}
