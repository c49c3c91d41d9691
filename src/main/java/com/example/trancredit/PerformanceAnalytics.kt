/*
 * Keeps a rolling per-operation history of response-time samples and derives trend direction,
 * stability, anomalies, metric correlations and linear forecasts from it. The public analyses work
 * only after initialize(true) sets the mode flag; otherwise each returns an empty map. In that
 * mode a coroutine on Dispatchers.Default calls analyzePerformanceTrends and analyzeCorrelations
 * every five minutes until stopAnalytics cancels it. Each trend pass reads PerformanceMonitor,
 * appends one sample per operation to performanceTrends, trims that list to ten and tests the new
 * sample for anomalies, which accumulate in anomalyDetections. Predictions and the text report
 * read that stored history.
 */
package com.example.trancredit

import android.util.Log
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Sistema de Analytics Avanzado de Performance
 * Características:
 * - Análisis de tendencias de performance
 * - Detección de anomalías
 * - Análisis de correlación entre métricas
 * - Predicción de performance
 * - Modo analytics/producción
 */
object PerformanceAnalytics {
    private const val TAG = "PerformanceAnalytics"
    /**
     * Pause between passes of the background loop, in milliseconds.
     */
    private const val ANALYSIS_INTERVAL = 300000L // 5 minutos
    /**
     * Longest per-operation sample history kept in performanceTrends.
     */
    private const val TREND_WINDOW_SIZE = 10
    /**
     * Read by every public analysis and by the loop condition; stopAnalytics clears it.
     */
    private var isAnalyticsEnabled = false // Deshabilitado por defecto en producción
    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope; startAnalytics replaces
     * the scope once it has been cancelled.
     */
    private var analyticsScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Almacenamiento de análisis
    private val performanceTrends = ConcurrentHashMap<String, MutableList<PerformanceTrend>>()
    /**
     * Per operation, oldest first, capped at 50 entries by maintainAnomalyHistory.
     */
    private val anomalyDetections = ConcurrentHashMap<String, MutableList<AnomalyDetection>>()
    /**
     * Entries are only added or overwritten by key, so a key missing from a later run keeps its
     * older result.
     */
    private val correlationAnalysis = ConcurrentHashMap<String, CorrelationResult>()

    /**
     * Habilita o deshabilita el modo de analytics
     */
    fun initialize(enableAnalytics: Boolean = false) {
        // Passing false after a true start does not cancel the scope, but the loop checks the flag
        // when it wakes and then ends.
        isAnalyticsEnabled = enableAnalytics

        if (isAnalyticsEnabled) {
            Log.d(TAG, "📊 PerformanceAnalytics inicializado en modo ANALYTICS")
            startAnalytics()
        } else {
            Log.d(TAG, "📊 PerformanceAnalytics inicializado en modo PRODUCTION")
            // No se inicia el análisis periódico
        }
    }

    /**
     * Analiza tendencias de performance
     */
    @Synchronized
    fun analyzePerformanceTrends(): Map<String, PerformanceTrend> {
        // The method is synchronized on the object, so the loop and a report call cannot
        // interleave appends to the same history list.
        if (!isAnalyticsEnabled) return emptyMap()

        return try {
            val currentTrends = mutableMapOf<String, PerformanceTrend>()

            // Analizar métricas de performance actuales
            val performanceMetrics = PerformanceMonitor.getDetailedMetrics()

            // analyzeOperationTrend runs before the append, so the new sample is judged only
            // against earlier samples; detectAnomalies runs after it and expects the new sample to
            // be last in the list.
            performanceMetrics.forEach { (operationName, metrics) ->
                val trend = analyzeOperationTrend(operationName, metrics)
                currentTrends[operationName] = trend

                // Almacenar tendencia
                val operationTrends = performanceTrends.getOrPut(operationName) { mutableListOf() }
                // One add followed by one trim keeps each list at most TREND_WINDOW_SIZE long: an
                // eleventh entry pushes out the oldest.
                operationTrends.add(trend)

                // Mantener solo las últimas N tendencias
                maintainTrendHistory(performanceTrends[operationName]!!)

                // Detectar anomalías
                detectAnomalies(operationName, trend)
            }

            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Tendencias de performance analizadas para ${currentTrends.size} operaciones")
            currentTrends

        } catch (e: Exception) {
            // A failure in any operation abandons the remaining ones and drops the partial map,
            // but samples already appended stay stored.
            Log.e(TAG, "Error analizando tendencias de performance: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "analyzePerformanceTrends"))
            emptyMap()
        }
    }

    private fun analyzeOperationTrend(operationName: String, metrics: PerformanceMonitor.OperationMetrics): PerformanceTrend {
        val currentTime = System.currentTimeMillis()
        // This is the live stored list, which does not yet hold the sample being built.
        val historicalTrends = performanceTrends[operationName] ?: mutableListOf()

        // Calcular métricas actuales
        val avgTime = metrics.avgTime
        val p95Time = metrics.p95Time.toDouble()
        val p99Time = metrics.p99Time.toDouble()

        // Determinar dirección de tendencia
        val trendDirection = when {
            // With no history the first sample is STABLE; afterwards only the previous sample is
            // compared, with a ten percent band either way.
            historicalTrends.isEmpty() -> TrendDirection.STABLE
            // For example, a previous average of 200 ms gives IMPROVING below 180 ms, DEGRADING
            // above 220 ms and STABLE from 180 to 220.
            avgTime < historicalTrends.last().avgTime * 0.9 -> TrendDirection.IMPROVING
            avgTime > historicalTrends.last().avgTime * 1.1 -> TrendDirection.DEGRADING
            else -> TrendDirection.STABLE
        }

        // Calcular estabilidad
        val stability = calculateStability(historicalTrends)

        // Calcular volatilidad
        val volatility = calculateVolatility(historicalTrends)

        // Determinar nivel de performance
        val performanceLevel = determinePerformanceLevel(avgTime, p95Time)

        // Stability and volatility describe the earlier samples only; the current average affects
        // only direction and level.
        return PerformanceTrend(
            operationName = operationName,
            avgTime = avgTime,
            p95Time = p95Time,
            p99Time = p99Time,
            count = metrics.count,
            trendDirection = trendDirection,
            stability = stability,
            volatility = volatility,
            performanceLevel = performanceLevel,
            timestamp = currentTime
        )
    }

    /**
     * Flags the newest sample when its average exceeds the baseline mean by more than two standard
     * deviations, stores the anomaly, logs it and reports it through AnalyticsManager. Exceptions
     * are only logged, so one operation's failure does not stop the trend pass.
     */
    private fun detectAnomalies(operationName: String, trend: PerformanceTrend) {
        try {
            val historicalTrends = performanceTrends[operationName] ?: return

            // The size includes the new sample, so the first check happens at the third sample,
            // against a two-sample baseline.
            if (historicalTrends.size < 3) return // Necesitamos datos históricos

            // Calcular estadísticas históricas
            // The current sample, already appended, is left out of the mean and deviation it is
            // judged against, so the baseline is up to five samples before it.
            val recentTrends = historicalTrends.dropLast(1).takeLast(5)
            val avgRecent = recentTrends.map { it.avgTime }.average()
            // Population deviation, dividing by the count rather than count minus one.
            val stdDev = calculateStandardDeviation(recentTrends.map { it.avgTime })

            // Detectar anomalías usando el método de 2 desviaciones estándar
            val threshold = avgRecent + (2 * stdDev)
            // For example, a baseline of 100, 110, 90, 100, 100 has mean 100 and deviation about
            // 6.32, so the threshold is about 112.6 and 120 ms is flagged. A baseline with
            // identical values has deviation 0, so any rise above it is flagged.
            val isAnomaly = trend.avgTime > threshold

            if (isAnomaly) {
                val anomaly = AnomalyDetection(
                    operationName = operationName,
                    detectedValue = trend.avgTime,
                    expectedValue = avgRecent,
                    threshold = threshold,
                    severity = when {
                        // Continuing the example, three deviations put the limit near 119, so 120
                        // ms is CRITICAL while 115 ms would be HIGH.
                        trend.avgTime > avgRecent + (3 * stdDev) -> AnomalySeverity.CRITICAL
                        trend.avgTime > avgRecent + (2 * stdDev) -> AnomalySeverity.HIGH
                        else -> AnomalySeverity.MEDIUM
                    },
                    timestamp = System.currentTimeMillis(),
                    description = "Performance degradation detected"
                )

                // Almacenar anomalía
                val operationAnomalies = anomalyDetections.getOrPut(operationName) { mutableListOf() }
                // One add per detection followed by one removal keeps the list at 50 entries or
                // fewer.
                operationAnomalies.add(anomaly)

                // Mantener solo las últimas N anomalías
                maintainAnomalyHistory(anomalyDetections[operationName]!!)

                DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Anomalía detectada en $operationName: ${trend.avgTime}ms (esperado: ${avgRecent.toLong()}ms)")

                // Reportar la anomalía con la severidad correspondiente
                val errorSeverity = when (anomaly.severity) {
                    AnomalySeverity.CRITICAL -> AnalyticsManager.ErrorSeverity.CRITICAL
                    AnomalySeverity.HIGH -> AnalyticsManager.ErrorSeverity.HIGH
                    else -> AnalyticsManager.ErrorSeverity.MEDIUM
                }
                // The local severity is translated one-to-one into AnalyticsManager's scale.
                AnalyticsManager.trackError("performance_anomaly", "Performance degradation in $operationName", TAG, errorSeverity)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error detectando anomalías para $operationName: ${e.message}", e)
        }
    }

    /**
     * Analiza correlaciones entre diferentes métricas
     */
    fun analyzeCorrelations(): Map<String, CorrelationResult> {
        // Unlike the trend pass, this method is not synchronized.
        if (!isAnalyticsEnabled) return emptyMap()

        return try {
            val correlations = mutableMapOf<String, CorrelationResult>()

            // Analizar correlación entre uso de memoria y tiempo de respuesta
            val systemMetrics = MetricsCollector.getSystemMetrics()
            // Series are looked up by fixed keys in these maps; a missing key or short series
            // skips that correlation instead of failing the pass.
            val businessMetrics = MetricsCollector.getBusinessMetrics()
            MetricsCollector.getUserMetrics()

            // Correlación memoria vs performance
            val memoryPerformanceCorr = analyzeMemoryPerformanceCorrelation(systemMetrics)
            if (memoryPerformanceCorr != null) {
                correlations["memory_performance"] = memoryPerformanceCorr
            }

            // Correlación uso de features vs errores
            val featureErrorCorr = analyzeFeatureErrorCorrelation(businessMetrics)
            if (featureErrorCorr != null) {
                correlations["feature_error"] = featureErrorCorr
            }

            // Almacenar correlaciones
            correlationAnalysis.putAll(correlations)

            // The returned map holds only this run's results.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Correlaciones analizadas: ${correlations.size}")
            correlations

        } catch (e: Exception) {
            Log.e(TAG, "Error analizando correlaciones: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "analyzeCorrelations"))
            emptyMap()
        }
    }

    /**
     * Pairs memory and operation-time samples by position and needs at least five of each.
     */
    private fun analyzeMemoryPerformanceCorrelation(systemMetrics: Map<String, List<MetricsCollector.SystemMetric>>): CorrelationResult? {
        val memoryMetrics = systemMetrics["memory_used_mb"] ?: return null
        val performanceMetrics = systemMetrics["avg_operation_time"] ?: return null

        // Fewer than five points in either series yields null and no entry under
        // memory_performance.
        if (memoryMetrics.size < 5 || performanceMetrics.size < 5) return null

        val memoryValues = memoryMetrics.map { it.value.toDouble() }
        val performanceValues = performanceMetrics.map { it.value.toDouble() }

        val correlation = calculateCorrelation(memoryValues, performanceValues)

        return CorrelationResult(
            metric1 = "memory_usage",
            metric2 = "operation_time",
            correlation = correlation,
            strength = when {
                // An r of 0.5 is MODERATE and 0.75 is STRONG. If either series is constant the
                // denominator is zero, r is NaN, and NaN falls through to WEAK and NEGATIVE, as
                // does exactly 0.
                abs(correlation) > 0.7 -> CorrelationStrength.STRONG
                abs(correlation) > 0.4 -> CorrelationStrength.MODERATE
                else -> CorrelationStrength.WEAK
            },
            direction = if (correlation > 0) CorrelationDirection.POSITIVE else CorrelationDirection.NEGATIVE,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Same pairing and five-sample minimum as the memory correlation, applied to the form
     * submission and form error series.
     */
    private fun analyzeFeatureErrorCorrelation(businessMetrics: Map<String, List<MetricsCollector.BusinessMetric>>): CorrelationResult? {
        val featureMetrics = businessMetrics["form_submission_rate"] ?: return null
        val errorMetrics = businessMetrics["form_error_rate"] ?: return null

        if (featureMetrics.size < 5 || errorMetrics.size < 5) return null

        // Business metric values are already doubles, so no conversion is needed here.
        val featureValues = featureMetrics.map { it.value }
        val errorValues = errorMetrics.map { it.value }

        val correlation = calculateCorrelation(featureValues, errorValues)

        return CorrelationResult(
            metric1 = "feature_usage",
            metric2 = "error_rate",
            correlation = correlation,
            strength = when {
                abs(correlation) > 0.7 -> CorrelationStrength.STRONG
                abs(correlation) > 0.4 -> CorrelationStrength.MODERATE
                else -> CorrelationStrength.WEAK
            },
            direction = if (correlation > 0) CorrelationDirection.POSITIVE else CorrelationDirection.NEGATIVE,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Genera predicciones de performance
     */
    fun generatePerformancePredictions(): Map<String, PerformancePrediction> {
        if (!isAnalyticsEnabled) return emptyMap()

        return try {
            val predictions = mutableMapOf<String, PerformancePrediction>()

            // Reads stored history and appends nothing, so predictions reflect the most recent
            // trend pass; operations with fewer than three samples are left out.
            performanceTrends.forEach { (operationName, trends) ->
                if (trends.size >= 3) { // Necesitamos al menos 3 puntos para predecir
                    val prediction = predictFuturePerformance(operationName, trends)
                    predictions[operationName] = prediction
                }
            }

            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Predicciones generadas para ${predictions.size} operaciones")
            predictions

        } catch (e: Exception) {
            Log.e(TAG, "Error generando predicciones: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "generatePerformancePredictions"))
            emptyMap()
        }
    }

    /**
     * Extrapolates the next three averages from the last five stored samples using a least-squares
     * slope.
     */
    private fun predictFuturePerformance(operationName: String, trends: List<PerformanceTrend>): PerformancePrediction {
        val recentTrends = trends.takeLast(5) // Usar las últimas 5 mediciones

        // The extrapolation starts from the latest sample, not from the window's mean.
        val avgTime = recentTrends.last().avgTime
        // The slope is in milliseconds per sample. For 100, 110, 120, 130, 140 it is 10, giving
        // predictions 150, 160 and 170.
        val trend = calculateLinearTrend(recentTrends.map { it.avgTime })

        // Predecir próximas 3 mediciones
        val predictions = List(3) { index ->
            avgTime + (trend * (index + 1))
        }

        // Because at most five samples are used, the size factor never exceeds 0.5. The series
        // above has deviation about 14.1, stability about 0.066 and confidence about 0.033.
        val confidence = calculatePredictionConfidence(recentTrends)

        // The average of the three predictions equals the last sample plus twice the slope, 160 in
        // the example.
        return PerformancePrediction(
            operationName = operationName,
            predictedAvgTime = predictions.average(),
            predictedValues = predictions,
            confidence = confidence,
            trend = trend,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Genera reporte completo de analytics
     */
    fun generateAnalyticsReport(): String {
        // These calls have the same effects as a scheduled pass: with analytics on, each report
        // appends a trend sample per operation and may record anomalies.
        val trends = analyzePerformanceTrends()
        val correlations = analyzeCorrelations()
        val predictions = generatePerformancePredictions()
        // Stored anomalies are listed even when analytics is off and the three analyses above
        // returned nothing.
        val anomalies = anomalyDetections.values.flatten()

        return buildString {
            appendLine("=== REPORTE DE ANALYTICS DE PERFORMANCE ===")
            appendLine("Fecha: ${Date()}")
            appendLine("Analytics habilitado: $isAnalyticsEnabled")
            appendLine()

            appendLine("--- TENDENCIAS DE PERFORMANCE ---")
            trends.forEach { (operation, trend) ->
                appendLine("$operation:")
                // String.format uses the default locale, so the decimal separator follows the
                // device settings.
                appendLine("  Tiempo promedio: ${"%.2f".format(trend.avgTime)}ms")
                appendLine("  Tendencia: ${trend.trendDirection}")
                appendLine("  Estabilidad: ${"%.2f".format(trend.stability)}")
                appendLine("  Nivel: ${trend.performanceLevel}")
                appendLine()
            }

            if (correlations.isNotEmpty()) {
                appendLine("--- CORRELACIONES DETECTADAS ---")
                correlations.forEach { (key, correlation) ->
                    appendLine("$key:")
                    appendLine("  ${correlation.metric1} vs ${correlation.metric2}")
                    appendLine("  Correlación: ${"%.3f".format(correlation.correlation)}")
                    appendLine("  Fuerza: ${correlation.strength}")
                    appendLine("  Dirección: ${correlation.direction}")
                    appendLine()
                }
            }

            if (predictions.isNotEmpty()) {
                appendLine("--- PREDICCIONES DE PERFORMANCE ---")
                predictions.forEach { (operation, prediction) ->
                    appendLine("$operation:")
                    appendLine("  Tiempo predicho: ${"%.2f".format(prediction.predictedAvgTime)}ms")
                    // Confidence is stored as a fraction and shown as a percentage, so 0.033
                    // prints as 3.3%.
                    appendLine("  Confianza: ${"%.1f".format(prediction.confidence * 100)}%")
                    appendLine("  Tendencia: ${"%.3f".format(prediction.trend)}")
                    appendLine()
                }
            }

            if (anomalies.isNotEmpty()) {
                appendLine("--- ANOMALÍAS DETECTADAS ---")
                // The list is the per-operation lists joined in map iteration order, so these ten
                // are not sorted by timestamp across operations.
                anomalies.takeLast(10).forEach { anomaly ->
                    appendLine("${anomaly.operationName} (${anomaly.severity}):")
                    appendLine("  Valor detectado: ${"%.2f".format(anomaly.detectedValue)}ms")
                    appendLine("  Valor esperado: ${"%.2f".format(anomaly.expectedValue)}ms")
                    appendLine("  Descripción: ${anomaly.description}")
                    appendLine()
                }
            }
        }
    }

    // Métodos privados y utilidades

    private fun startAnalytics() {
        // stopAnalytics cancels the scope for good, so a later start needs a new one.
        if (!analyticsScope.isActive) analyticsScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        // The first pass runs at once and later passes follow every ANALYSIS_INTERVAL. Predictions
        // are produced only on demand, never by this loop.
        analyticsScope.launch {
            // isActive turns false after cancel, and delay also throws on cancellation, so the
            // loop ends during its wait.
            while (isActive && isAnalyticsEnabled) {
                analyzePerformanceTrends()
                analyzeCorrelations()
                delay(ANALYSIS_INTERVAL)
            }
        }
    }

    fun stopAnalytics() {
        // Cancels the scope's job and with it the running loop; startAnalytics creates a new scope
        // before launching again.
        analyticsScope.cancel()
        isAnalyticsEnabled = false
        Log.d(TAG, "📊 Analytics de performance detenido")
    }

    /**
     * Maps the population deviation of the averages into (0, 1]. An empty or one-sample list
     * returns 1.0; for 100 and 110 ms the deviation is 5 and stability is 1/6, about 0.167.
     */
    private fun calculateStability(trends: List<PerformanceTrend>): Double {
        if (trends.size < 2) return 1.0

        val values = trends.map { it.avgTime }
        val mean = values.average()
        val variance = values.map { (it - mean) * (it - mean) }.average()
        val stdDev = sqrt(variance)

        // Estabilidad = 1 / (1 + desviación estándar)
        return 1.0 / (stdDev + 1.0)
    }

    /**
     * Mean absolute deviation divided by the mean. For 100 and 110 ms that is 5/105, about 0.048;
     * fewer than two samples give 0.0.
     */
    private fun calculateVolatility(trends: List<PerformanceTrend>): Double {
        if (trends.size < 2) return 0.0

        val values = trends.map { it.avgTime }
        val mean = values.average()

        // Desviación absoluta media relativa al promedio
        return values.map { abs(it - mean) }.average() / mean
    }

    /**
     * Both limits must hold for a level, so an average of 80 ms with a p95 of 250 ms is GOOD
     * rather than EXCELLENT.
     */
    private fun determinePerformanceLevel(avgTime: Double, p95Time: Double): PerformanceLevel {
        return when {
            avgTime < 100 && p95Time < 200 -> PerformanceLevel.EXCELLENT
            avgTime < 500 && p95Time < 1000 -> PerformanceLevel.GOOD
            avgTime < 1000 && p95Time < 2000 -> PerformanceLevel.FAIR
            else -> PerformanceLevel.POOR
        }
    }

    /**
     * Callers in this object pass non-empty lists; the result is in the same milliseconds as the
     * values.
     */
    private fun calculateStandardDeviation(values: List<Double>): Double {
        val mean = values.average()
        val variance = values.map { (it - mean) * (it - mean) }.average()
        return sqrt(variance)
    }

    /**
     * Pearson correlation from running sums. For x 1, 2, 3 and y 2, 4, 6 the numerator is 12 and
     * the denominator is sqrt(6 × 24) = 12, so r = 1.
     */
    private fun calculateCorrelation(x: List<Double>, y: List<Double>): Double {
        val n = x.size
        val sumX = x.sum()
        val sumY = y.sum()
        val sumXY = x.zip(y).sumOf { it.first * it.second }
        val sumX2 = x.sumOf { it * it }
        val sumY2 = y.sumOf { it * it }

        val numerator = n * sumXY - sumX * sumY
        val denominator = sqrt((n * sumX2 - sumX * sumX) * (n * sumY2 - sumY * sumY))

        return numerator / denominator
    }

    /**
     * Least-squares slope with x set to 1..n. For 100..140 ms, (5 × 1900 − 15 × 600) / (5 × 55 −
     * 225) = 500 / 50 = 10.
     */
    private fun calculateLinearTrend(values: List<Double>): Double {
        val n = values.size
        val x = (1..n).map { it.toDouble() }
        val sumX = x.sum()
        val sumY = values.sum()
        val sumXY = x.zip(values).sumOf { it.first * it.second }
        val sumX2 = x.sumOf { it * it }

        return (n * sumXY - sumX * sumY) / (n * sumX2 - sumX * sumX)
    }

    /**
     * The result is stability scaled by the share of ten samples available, capped at one.
     */
    private fun calculatePredictionConfidence(trends: List<PerformanceTrend>): Double {
        val stability = calculateStability(trends)
        val dataPoints = trends.size

        // Más datos y mayor estabilidad = mayor confianza
        return stability * (dataPoints / 10.0).coerceAtMost(1.0)
    }

    /**
     * Removes at most one entry, which is enough because each pass adds only one sample.
     */
    private fun maintainTrendHistory(trends: MutableList<PerformanceTrend>) {
        if (trends.size > TREND_WINDOW_SIZE) {
            trends.removeAt(0)
        }
    }

    /**
     * Like the trend trim, this removes only the oldest entry, matching one addition per call.
     */
    private fun maintainAnomalyHistory(anomalies: MutableList<AnomalyDetection>) {
        if (anomalies.size > 50) {
            anomalies.removeAt(0)
        }
    }

    // Data classes

    data class PerformanceTrend(
        val operationName: String,
        val avgTime: Double,
        val p95Time: Double,
        val p99Time: Double,
        val count: Int,
        val trendDirection: TrendDirection,
        val stability: Double,
        val volatility: Double,
        val performanceLevel: PerformanceLevel,
        val timestamp: Long
    )

    /**
     * expectedValue is the baseline mean and threshold is that mean plus two deviations, both in
     * milliseconds.
     */
    data class AnomalyDetection(
        val operationName: String,
        val detectedValue: Double,
        val expectedValue: Double,
        val threshold: Double,
        val severity: AnomalySeverity,
        val timestamp: Long,
        val description: String
    )

    /**
     * correlation is Pearson's r, between −1 and 1, or NaN for a constant series.
     */
    data class CorrelationResult(
        val metric1: String,
        val metric2: String,
        val correlation: Double,
        val strength: CorrelationStrength,
        val direction: CorrelationDirection,
        val timestamp: Long
    )

    /**
     * trend is the fitted slope in milliseconds per sample; predictedValues holds the next three
     * extrapolated averages.
     */
    data class PerformancePrediction(
        val operationName: String,
        val predictedAvgTime: Double,
        val predictedValues: List<Double>,
        val confidence: Double,
        val trend: Double,
        val timestamp: Long
    )

    /**
     * Chosen by comparing a sample with the previous one, using a ten percent band.
     */
    enum class TrendDirection {
        IMPROVING, DEGRADING, STABLE
    }

    /**
     * Levels use the average and p95 limits of 100/200, 500/1000 and 1000/2000 ms.
     */
    enum class PerformanceLevel {
        EXCELLENT, GOOD, FAIR, POOR
    }

    /**
     * Severity of a detection is set by how many baseline deviations the sample exceeds.
     */
    enum class AnomalySeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }

    /**
     * Cut points are |r| above 0.4 for MODERATE and above 0.7 for STRONG.
     */
    enum class CorrelationStrength {
        WEAK, MODERATE, STRONG
    }

    /**
     * Any r not above zero, including zero and NaN, is NEGATIVE.
     */
    enum class CorrelationDirection {
        POSITIVE, NEGATIVE
    }
}
