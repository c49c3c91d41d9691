package com.example.trancredit

import android.util.Log

/**
 * Procesa una métrica en tiempo real
 */
internal fun processMetricRealTime(metric: AnalyticsManager.MetricValue) {
    // A throw from trend or outlier analysis skips the later steps; the exception is logged, not
    // rethrown.
    try {
        // 1. Análisis de tendencias de métricas
        AnalyticsManager.analyzeMetricTrend(metric)

        // 2. Detección de outliers
        AnalyticsManager.detectMetricOutlier(metric)

        // 3. Actualización de dashboards en tiempo real
        AnalyticsManager.updateRealTimeDashboards(metric)

    } catch (e: Exception) {
        Log.e("AnalyticsManager", "Error procesando métrica en tiempo real: ${e.message}", e)
    }
}
