package com.example.trancredit

import android.util.Log

/**
 * Procesa métrica en tiempo real
 */
private suspend fun MetricsManager.processMetricRealTime(metric: MetricsManager.MetricValue) {
    // A failure in any step skips the later ones; it is only logged, never rethrown.
    try {
        // Verificar alertas inmediatamente
        checkAlerts(metric)

        // Actualizar KPIs relacionados
        updateRelatedKPIs(metric)

        // Enviar a AnalyticsManager
        AnalyticsManager.trackMetric(metric.name, metric.value, metric.dimensions, metric.timestamp)

    } catch (e: Exception) {
        Log.e("MetricsManager", "Error procesando métrica en tiempo real: ${e.message}", e)
    }
}
