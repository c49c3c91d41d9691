package com.example.trancredit

import android.util.Log

/**
 * Procesa un evento en tiempo real
 */
internal fun processEventRealTime(event: AnalyticsManager.AnalyticsEvent) {
    // All steps share one try, so a throw in pattern analysis or anomaly detection skips the
    // dashboard update.
    try {
        // 1. Análisis de patrones de eventos
        AnalyticsManager.analyzeEventPattern(event)

        // 2. Detección de anomalías
        AnalyticsManager.detectEventAnomaly(event)

        // 3. Actualización de dashboards en tiempo real
        AnalyticsManager.updateRealTimeDashboards(event)

    } catch (e: Exception) {
        Log.e("AnalyticsManager", "Error procesando evento en tiempo real: ${e.message}", e)
    }
}
