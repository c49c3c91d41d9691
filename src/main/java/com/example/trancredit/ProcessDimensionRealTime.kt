package com.example.trancredit

import android.util.Log

/**
 * Procesa una dimensión en tiempo real:
 * - Segmentación de usuarios
 * - Actualización de dashboards en tiempo real
 */
internal fun processDimensionRealTime(dimension: AnalyticsManager.DimensionValue) {
    // Either step's exception is logged and swallowed, so a failed segmentation skips the
    // dashboard update.
    try {
        // 1. Análisis de segmentación de usuarios
        AnalyticsManager.analyzeDimensionSegmentation(dimension)

        // 2. Actualización de dashboards en tiempo real
        AnalyticsManager.updateRealTimeDashboards(dimension)

    } catch (e: Exception) {
        Log.e("AnalyticsManager", "Error procesando dimensión en tiempo real: ${e.message}", e)
    }
}
