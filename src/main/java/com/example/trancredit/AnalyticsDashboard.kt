/*
 * Gathers statistics from AnalyticsManager, UserBehaviorTracker, PerformanceMonitor,
 * MetricsCollector and DebugManager into one immutable DashboardData snapshot. From the same
 * sources it also derives a health score, alerts and recommendations, and it serves the snapshot
 * either directly or as a text report. initialize(true) sets the enabled flag and launches a loop
 * on dashboardScope. That loop calls updateDashboardData at once and then after every interval,
 * and each pass replaces latestDashboardData as a whole. getDashboardData and
 * generateDashboardReport read that stored snapshot, while getRealTimeMetrics queries the sources
 * again on every call. stopDashboard cancels the scope and clears the flag, and a later
 * initialize(true) creates a fresh scope before relaunching.
 */
package com.example.trancredit

import android.util.Log
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 📊 DASHBOARD DE ANALYTICS EN TIEMPO REAL - Agrupa todas las estadísticas
 * 
 * Esta clase centraliza todas las métricas de analytics, performance
 * y comportamiento de usuario en un dashboard unificado.
 * 
 * 🔧 FUNCIONALIDADES:
 * - Estadísticas agrupadas en tiempo real
 * - Métricas de performance consolidadas
 * - Análisis de comportamiento de usuario
 * - Alertas y recomendaciones
 * 
 * 📊 USO:
 * ```kotlin
 * // Inicializar dashboard
 * AnalyticsDashboard.initialize()
 * 
 * // Obtener datos del dashboard
 * val dashboardData = AnalyticsDashboard.getDashboardData()
 * 
 * // Generar reporte
 * val report = AnalyticsDashboard.generateDashboardReport()
 * ```
 */
object AnalyticsDashboard {

    
    private const val TAG = "AnalyticsDashboard"
    /**
     * The wait starts only after an update finishes, so the spacing between updates is the
     * update's own duration plus 30000 ms.
     */
    private const val DASHBOARD_UPDATE_INTERVAL = 30000L // 30 segundos
    
    // Estado del dashboard
    private var isDashboardEnabled = false
    
    // Datos del dashboard
    private var latestDashboardData = DashboardData()
    
    /**
     * Set after each successful update. It is kept apart from the snapshot's own lastUpdateTime,
     * which is the value the report prints.
     */
    private var lastUpdateTime = 0L
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The property is a var so
     * initialize can swap in a new scope after stopDashboard has cancelled this one.
     */
    private var dashboardScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Data classes
    data class DashboardData(
        val lastUpdateTime: Long = 0L,
        val analyticsStats: AnalyticsManager.AnalyticsStats =
            AnalyticsManager.AnalyticsStats(false, 0L, 0L, 0L, 0L, 0, 0, 0, false, false),
        val behaviorStats: UserBehaviorTracker.BehaviorStats =
            UserBehaviorTracker.BehaviorStats(0, 0, 0.0, 0, 0, 0, 0, 0, false),
        val performanceStats: PerformanceMonitor.PerformanceStats =
            PerformanceMonitor.PerformanceStats(0L, 0L, 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0L),
        val collectionStats: MetricsCollector.CollectionStats =
            MetricsCollector.CollectionStats(0, 0, 0, 0, 0, false),
        val debugStats: Map<String, Any> = emptyMap(),
        val systemHealth: SystemHealth = SystemHealth(0.0, 0.0, 0.0, 0.0, 0.0, HealthStatus.POOR, 0L),
        val alerts: List<DashboardAlert> = emptyList(),
        val recommendations: List<DashboardRecommendation> = emptyList()
    )
    
    /**
     * Scores run from 0 to 100 when their inputs are non-negative. errorRate is a percentage of
     * analytics events and is left out of overallScore. A failed calculation yields all-zero
     * scores, an errorRate of 100 and POOR.
     */
    data class SystemHealth(
        val overallScore: Double,
        val performanceScore: Double,
        val memoryHealth: Double,
        val userEngagement: Double,
        val errorRate: Double,
        val status: HealthStatus,
        val timestamp: Long
    )
    
    /**
     * actionable is false only for the short-session alert that generateAlerts builds; every other
     * alert it creates sets it to true.
     */
    data class DashboardAlert(
        val type: AlertType,
        val severity: AlertSeverity,
        val title: String,
        val message: String,
        val timestamp: Long,
        val actionable: Boolean
    )
    
    /**
     * action holds the suggested step, and generateDashboardReport prints it on its own line under
     * the title and description.
     */
    data class DashboardRecommendation(
        val type: RecommendationType,
        val priority: RecommendationPriority,
        val title: String,
        val description: String,
        val action: String,
        val timestamp: Long
    )
    
    // Enums
    enum class HealthStatus {
        // Values are ordered best to worst and are picked in calculateSystemHealth by overallScore
        // bands of 80, 60 and 40.
        EXCELLENT, GOOD, FAIR, POOR
    }
    
    /**
     * PERFORMANCE covers two alerts, one for a slow average operation time and one for the count
     * of slow operations.
     */
    enum class AlertType {
        PERFORMANCE, MEMORY, ERROR, USER_BEHAVIOR, SYSTEM
    }
    
    /**
     * The severity is printed in front of each alert title in the report.
     */
    enum class AlertSeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }
    
    /**
     * Each recommendation rule in generateRecommendations sets one of these types.
     */
    enum class RecommendationType {
        PERFORMANCE, MEMORY, USER_EXPERIENCE, FEATURES, SECURITY
    }
    
    /**
     * The priority is printed in front of each recommendation title in the report.
     */
    enum class RecommendationPriority {
        LOW, MEDIUM, HIGH, URGENT
    }
    
    /**
     * 🚀 INICIALIZAR DASHBOARD
     */
    fun initialize(enableDashboard: Boolean = false) {
        // This flag is read by the update loop's condition, by updateDashboardData and by
        // getDashboardData, so setting it to false switches all three to their production
        // behaviour.
        isDashboardEnabled = enableDashboard
        
        // Only the enabled path starts the periodic loop. Without it, latestDashboardData stays at
        // its default until updateDashboardData is called while the flag is true.
        if (isDashboardEnabled) {
            Log.d(TAG, "📊 AnalyticsDashboard inicializado en modo DASHBOARD")
            // A scope cancelled by stopDashboard runs no new launches, so it is made anew.
            if (!dashboardScope.isActive) dashboardScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            // Iniciar actualización automática solo en modo dashboard
            startDashboardUpdates()
        } else {
            // In this mode no loop runs, updateDashboardData returns immediately and
            // getDashboardData hands back a default DashboardData.
            Log.d(TAG, "📊 AnalyticsDashboard inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * 📊 ACTUALIZAR DATOS DEL DASHBOARD
     */
    suspend fun updateDashboardData() {
        // Returning here leaves the previously stored snapshot untouched.
        if (!isDashboardEnabled) {
            return // No actualizar en modo production
        }
        
        try {
            Log.d(TAG, "📊 Actualizando datos del dashboard")
            
            // These five values go into the snapshot unchanged. The health, alert and
            // recommendation helpers below fetch the stats again with their own calls rather than
            // receiving these.
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            val behaviorStats = UserBehaviorTracker.getBehaviorStats()
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            val collectionStats = MetricsCollector.getCollectionStats()
            val debugStats = DebugManager.getDebugStats()
            
            // Calcular salud del sistema
            val systemHealth = calculateSystemHealth()
            
            // Generar alertas
            val alerts = generateAlerts()
            
            // Generar recomendaciones
            val recommendations = generateRecommendations()
            
            // The snapshot is built only after every fetch and derivation has succeeded, so a
            // failure partway through keeps the previous snapshot whole instead of a mixed one.
            latestDashboardData = DashboardData(
                lastUpdateTime = System.currentTimeMillis(),
                analyticsStats = analyticsStats,
                behaviorStats = behaviorStats,
                performanceStats = performanceStats,
                collectionStats = collectionStats,
                debugStats = debugStats,
                systemHealth = systemHealth,
                alerts = alerts,
                recommendations = recommendations
            )
            
            lastUpdateTime = System.currentTimeMillis()
            
            // Log del dashboard actualizado
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Dashboard actualizado exitosamente"
            )
            
        } catch (e: Exception) {
            // The exception is logged to both Logcat and DebugManager and then swallowed. Because
            // nothing is rethrown, the periodic loop goes on to its next pass.
            Log.e(TAG, "Error actualizando dashboard: ${e.message}", e)
            DebugManager.logError(
                e,
                TAG,
                mapOf(
                    "operation" to "updateDashboardData"
                )
            )
        }
    }
    
    /**
     * 📊 OBTENER DATOS DEL DASHBOARD
     */
    fun getDashboardData(): DashboardData {
        // The disabled branch builds a fresh default object on each call, with a lastUpdateTime of
        // 0 and POOR health, and never exposes stale data.
        return if (isDashboardEnabled) {
            latestDashboardData
        } else {
            // En modo production, retornar datos vacíos para evitar procesamiento
            DashboardData()
        }
    }
    
    /**
     * 🎯 CALCULAR SALUD DEL SISTEMA
     */
    private fun calculateSystemHealth(): SystemHealth {
        // Any exception from the three stats calls or the arithmetic falls through to the POOR
        // fallback below.
        return try {
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            val behaviorStats = UserBehaviorTracker.getBehaviorStats()
            
            // Calcular score de error
            val errorRate = if (analyticsStats.totalEvents > 0) {
                (analyticsStats.analyticsErrors.toDouble() / analyticsStats.totalEvents) * 100
            } else 0.0
            
            // Calcular score de performance
            val performanceScore = if (performanceStats.avgOperationTime > 0) {
                // Each 10 ms of average operation time costs one point. For example, 300 ms gives
                // 100 - 30 = 70, and anything at or above 1000 ms clamps to 0. With no data (0),
                // the score is 100.
                maxOf(0.0, 100.0 - (performanceStats.avgOperationTime / 10))
            } else 100.0
            
            // Calcular score de memoria
            val memoryHealth = if (performanceStats.avgMemoryUsage > 0) {
                // Each 2 units of average memory costs one point. For example, 120 gives 100 - 60
                // = 40, and 200 or more clamps to 0.
                maxOf(0.0, 100.0 - (performanceStats.avgMemoryUsage / 2))
            } else 100.0
            
            // Calcular score de engagement del usuario
            val userEngagement = if (behaviorStats.avgSessionDuration > 0) {
                // Ten points per minute of average session, capped at 100. For example, 300000 ms
                // is 5 minutes, which gives 50, and 10 minutes or more gives 100. No sessions
                // gives 0.
                minOf(100.0, (behaviorStats.avgSessionDuration / 60000) * 10)
            } else 0.0
            
            // Calcular score general
            val overallScore = (performanceScore + memoryHealth + userEngagement) / 3.0
            
            // Determinar status
            val status = when {
                // Worked case: 70, 40 and 50 average to 53.3, which lands in the 40 band as FAIR.
                // With all-zero stats, 100, 100 and 0 average to 66.7, which is GOOD.
                overallScore >= 80 -> HealthStatus.EXCELLENT
                overallScore >= 60 -> HealthStatus.GOOD
                overallScore >= 40 -> HealthStatus.FAIR
                else -> HealthStatus.POOR
            }
            
            // The timestamp is when the score was calculated, which can differ slightly from the
            // snapshot's lastUpdateTime.
            SystemHealth(
                overallScore = overallScore,
                performanceScore = performanceScore,
                memoryHealth = memoryHealth,
                userEngagement = userEngagement,
                errorRate = errorRate,
                status = status,
                timestamp = System.currentTimeMillis()
            )
            
        } catch (e: Exception) {
            // The fallback values make a failed calculation show as POOR in the report rather than
            // as a healthy system.
            Log.e(TAG, "Error calculando salud del sistema: ${e.message}", e)
            SystemHealth(
                overallScore = 0.0,
                performanceScore = 0.0,
                memoryHealth = 0.0,
                userEngagement = 0.0,
                errorRate = 100.0,
                status = HealthStatus.POOR,
                timestamp = System.currentTimeMillis()
            )
        }
    }
    
    /**
     * 🚨 GENERAR ALERTAS
     */
    private fun generateAlerts(): List<DashboardAlert> {
        // Alerts are appended in a fixed order: performance, memory, error rate, sessions, then
        // slow operations.
        val alerts = mutableListOf<DashboardAlert>()
        
        // If an exception occurs partway through, the alerts already added are still returned.
        try {
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            val behaviorStats = UserBehaviorTracker.getBehaviorStats()
            
            // Alerta de performance
            if (performanceStats.avgOperationTime > 2000) { // Más de 2 segundos
                // The message formats the average with no decimals, so for example 2345.6 is shown
                // as 2346ms.
                alerts.add(
                    DashboardAlert(
                        type = AlertType.PERFORMANCE,
                        severity = AlertSeverity.HIGH,
                        title = "Performance Degradada",
                        message = "Tiempo promedio de operaciones: ${"%.0f".format(performanceStats.avgOperationTime)}ms",
                        timestamp = System.currentTimeMillis(),
                        actionable = true
                    )
                )
            }
            
            // Alerta de memoria
            if (performanceStats.avgMemoryUsage > 200) { // Más de 200MB
                // Fires above 200. Below that, between 150 and 200, only the memory recommendation
                // appears.
                alerts.add(
                    DashboardAlert(
                        type = AlertType.MEMORY,
                        severity = AlertSeverity.MEDIUM,
                        title = "Uso Alto de Memoria",
                        message = "Uso promedio de memoria: ${"%.0f".format(performanceStats.avgMemoryUsage)}MB",
                        timestamp = System.currentTimeMillis(),
                        actionable = true
                    )
                )
            }
            
            // Alerta de errores
            val errorRate = if (analyticsStats.totalEvents > 0) {
                (analyticsStats.analyticsErrors.toDouble() / analyticsStats.totalEvents) * 100
            } else 0.0
            
            // The percentage is calculated the same way as in calculateSystemHealth. For example,
            // 6 errors in 100 events gives 6.0, which raises the alert, while exactly 5.0 does
            // not.
            if (errorRate > 5.0) { // Más del 5% de errores
                alerts.add(
                    DashboardAlert(
                        type = AlertType.ERROR,
                        severity = AlertSeverity.HIGH,
                        title = "Tasa de Error Alta",
                        message = "Tasa de error: ${"%.1f".format(errorRate)}%",
                        timestamp = System.currentTimeMillis(),
                        actionable = true
                    )
                )
            }
            
            // Alerta de comportamiento de usuario
            if (behaviorStats.avgSessionDuration < 60000) { // Menos de 1 minuto
                // An average of 0, as with no recorded sessions, is also below 60000, so this
                // alert appears on an empty tracker.
                alerts.add(
                    DashboardAlert(
                        type = AlertType.USER_BEHAVIOR,
                        severity = AlertSeverity.LOW,
                        title = "Sesiones Cortas",
                        message = "Duración promedio de sesión: ${"%.0f".format(behaviorStats.avgSessionDuration)}ms",
                        timestamp = System.currentTimeMillis(),
                        actionable = false
                    )
                )
            }
            
            // Alerta de operaciones lentas
            if (performanceStats.slowOperations > 10) {
                // This is a plain count compared against 10, not a rate, so it grows with total
                // usage.
                alerts.add(
                    DashboardAlert(
                        type = AlertType.PERFORMANCE,
                        severity = AlertSeverity.MEDIUM,
                        title = "Muchas Operaciones Lentas",
                        message = "Operaciones lentas detectadas: ${performanceStats.slowOperations}",
                        timestamp = System.currentTimeMillis(),
                        actionable = true
                    )
                )
            }
            
        } catch (e: Exception) {
            // The exception is only logged, and the partial list falls through to the return.
            Log.e(TAG, "Error generando alertas: ${e.message}", e)
        }
        
        // An empty list means either that no threshold was crossed or that an exception occurred
        // before the first one.
        return alerts
    }
    
    /**
     * 💡 GENERAR RECOMENDACIONES
     */
    private fun generateRecommendations(): List<DashboardRecommendation> {
        // Recommendations use lower thresholds than the matching alerts, so they can appear before
        // any alert does.
        val recommendations = mutableListOf<DashboardRecommendation>()
        
        try {
            AnalyticsManager.getAnalyticsStats()
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            val behaviorStats = UserBehaviorTracker.getBehaviorStats()
            
            // Recomendación de performance
            if (performanceStats.avgOperationTime > 1000) {
                // With a threshold of 1000 against the alert's 2000, an average of 1500 ms yields
                // this HIGH recommendation but no performance alert.
                recommendations.add(
                    DashboardRecommendation(
                        type = RecommendationType.PERFORMANCE,
                        priority = RecommendationPriority.HIGH,
                        title = "Optimizar Performance",
                        description = "El tiempo promedio de operaciones es alto. Considera optimizar consultas y caché.",
                        action = "Revisar métricas de performance y optimizar operaciones lentas",
                        timestamp = System.currentTimeMillis()
                    )
                )
            }
            
            // Recomendación de memoria
            if (performanceStats.avgMemoryUsage > 150) {
                // Fires above 150, the value at which memoryHealth has dropped to 25.
                recommendations.add(
                    DashboardRecommendation(
                        type = RecommendationType.MEMORY,
                        priority = RecommendationPriority.MEDIUM,
                        title = "Optimizar Uso de Memoria",
                        description = "El uso de memoria es alto. Considera limpiar caché y optimizar imágenes.",
                        action = "Ejecutar limpieza de memoria y optimizar recursos",
                        timestamp = System.currentTimeMillis()
                    )
                )
            }
            
            // Recomendación de experiencia de usuario
            val errorRate = if (behaviorStats.totalActions > 0) {
                // This rate is a fraction of user actions, not a percentage of analytics events.
                // For example, 3 errors in 20 actions gives 0.15.
                behaviorStats.totalErrors.toDouble() / behaviorStats.totalActions
            } else 0.0
            
            // 0.1 here means 10%. A rate of exactly 0.1 does not trigger the recommendation.
            if (errorRate > 0.1) { // Más del 10% de errores
                recommendations.add(
                    DashboardRecommendation(
                        type = RecommendationType.USER_EXPERIENCE,
                        priority = RecommendationPriority.HIGH,
                        title = "Mejorar Experiencia de Usuario",
                        description = "La tasa de error es alta. Considera mejorar validaciones y mensajes de error.",
                        action = "Revisar y mejorar manejo de errores",
                        timestamp = System.currentTimeMillis()
                    )
                )
            }
            
            // Recomendación de funcionalidades
            if (behaviorStats.totalFeatureUsage > 0 && behaviorStats.totalFeatureUsage < 10) {
                // Only counts from 1 to 9 trigger this. A count of 0 is treated as no data, and 10
                // or more is enough usage.
                recommendations.add(
                    DashboardRecommendation(
                        type = RecommendationType.FEATURES,
                        priority = RecommendationPriority.LOW,
                        title = "Promover Funcionalidades",
                        description = "El uso de funcionalidades es bajo. Considera mejorar la descubribilidad.",
                        action = "Mejorar onboarding y promoción de funcionalidades",
                        timestamp = System.currentTimeMillis()
                    )
                )
            }
            
        } catch (e: Exception) {
            // As with alerts, recommendations added before the failure are kept.
            Log.e(TAG, "Error generando recomendaciones: ${e.message}", e)
        }
        
        // The list keeps insertion order, which is the order the report prints it in.
        return recommendations
    }
    
    /**
     * 📝 GENERAR REPORTE DEL DASHBOARD
     */
    fun generateDashboardReport(): String {
        // When the dashboard is disabled, every value below comes from a default DashboardData.
        val data = getDashboardData() // Esto ya verifica si el dashboard está habilitado
        
        return buildString {
            appendLine("=== REPORTE DEL DASHBOARD DE ANALYTICS ===")
            // The current time, as opposed to the time of the data.
            appendLine("Fecha: ${Date()}")
            // With a default snapshot this prints Date(0), the epoch, because lastUpdateTime is 0.
            appendLine("Última actualización: ${Date(data.lastUpdateTime)}")
            appendLine("Dashboard habilitado: ${isDashboardEnabled}")
            appendLine()
            
            // Estado del sistema
            appendLine("--- ESTADO DE SALUD DEL SISTEMA ---")
            // Scores go through Kotlin's String.format, so the decimal separator follows the
            // default locale.
            appendLine("Score general: ${"%.1f".format(data.systemHealth.overallScore)}/100")
            appendLine("Estado: ${data.systemHealth.status}")
            appendLine("Performance: ${"%.1f".format(data.systemHealth.performanceScore)}/100")
            appendLine("Memoria: ${"%.1f".format(data.systemHealth.memoryHealth)}/100")
            appendLine("Engagement: ${"%.1f".format(data.systemHealth.userEngagement)}/100")
            // The error rate is printed apart from the scores because it does not feed
            // overallScore.
            appendLine("Tasa de error: ${"%.1f".format(data.systemHealth.errorRate)}%")
            appendLine()
            
            // Estadísticas principales
            appendLine("--- RESUMEN DE MÉTRICAS ---")
            appendLine("Sesiones totales: ${data.behaviorStats.totalSessions}")
            appendLine("Eventos totales: ${data.analyticsStats.totalEvents}")
            appendLine("Operaciones totales: ${data.performanceStats.totalOperations}")
            // The system and business metric counters are added together into a single figure.
            appendLine("Métricas recolectadas: ${data.collectionStats.totalSystemMetrics + data.collectionStats.totalBusinessMetrics}")
            appendLine()
            
            // Alertas
            if (data.alerts.isNotEmpty()) {
                // This section and the recommendations section are left out entirely when their
                // lists are empty.
                appendLine("--- ALERTAS ACTIVAS ---")
                data.alerts.forEach { alert ->
                    appendLine("${alert.severity}: ${alert.title}")
                    appendLine("  ${alert.message}")
                    appendLine("  Accionable: ${if (alert.actionable) "Sí" else "No"}")
                    appendLine()
                }
            }
            
            // Recomendaciones
            if (data.recommendations.isNotEmpty()) {
                appendLine("--- RECOMENDACIONES ---")
                data.recommendations.forEach { rec ->
                    appendLine("${rec.priority}: ${rec.title}")
                    appendLine("  ${rec.description}")
                    appendLine("  Acción: ${rec.action}")
                    appendLine()
                }
            }
            
        }
    }
    
    /**
     * 📈 OBTENER MÉTRICAS EN TIEMPO REAL
     */
    fun getRealTimeMetrics(): RealTimeMetrics {
        // This method does not check isDashboardEnabled, so it queries the sources live even in
        // production mode.
        return try {
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            val performanceStats = PerformanceMonitor.getPerformanceStats()
            val behaviorStats = UserBehaviorTracker.getBehaviorStats()
            
            // activeUsers is taken from the tracker's active session count as is.
            RealTimeMetrics(
                activeUsers = behaviorStats.activeSessions,
                eventsPerMinute = calculateEventsPerMinute(),
                avgResponseTime = performanceStats.avgOperationTime,
                errorRate = if (analyticsStats.totalEvents > 0) {
                    (analyticsStats.analyticsErrors.toDouble() / analyticsStats.totalEvents) * 100
                } else 0.0,
                memoryUsage = performanceStats.avgMemoryUsage,
                timestamp = System.currentTimeMillis()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo métricas en tiempo real: ${e.message}", e)
            // On failure every value is zero except the timestamp.
            RealTimeMetrics(
                activeUsers = 0,
                eventsPerMinute = 0.0,
                avgResponseTime = 0.0,
                errorRate = 0.0,
                memoryUsage = 0.0,
                timestamp = System.currentTimeMillis()
            )
        }
    }
    
    /**
     * This is returned by getRealTimeMetrics and is never stored in the snapshot.
     */
    data class RealTimeMetrics(
        val activeUsers: Int,
        val eventsPerMinute: Double,
        val avgResponseTime: Double,
        val errorRate: Double,
        val memoryUsage: Double,
        val timestamp: Long
    )
    
    /**
     * 📊 CALCULAR EVENTOS POR MINUTO
     */
    private fun calculateEventsPerMinute(): Double {
        /**
         * Any exception from getAnalyticsStats yields 0.0.
         */
        return try {
            val analyticsStats = AnalyticsManager.getAnalyticsStats()
            // With the divisor fixed at 1.0, the result equals totalEvents as a Double. For
            // example, 250 events gives 250.0.
            val timeWindowMinutes = 1.0 // Asumir 1 minuto como ventana de tiempo
            // With this constant the condition is always true, so the else branch is never taken.
            if (timeWindowMinutes > 0) {
                analyticsStats.totalEvents / timeWindowMinutes
            } else 0.0
        } catch (e: Exception) {
            0.0
        }
    }
    
    /**
     * ⏰ INICIAR ACTUALIZACIONES AUTOMÁTICAS DEL DASHBOARD
     */
    private fun startDashboardUpdates() {
        // The loop runs on Dispatchers.Default, off the main thread.
        dashboardScope.launch {
            // Both conditions are checked once per pass. Clearing the flag alone ends the loop
            // only after the current delay, while cancelling the scope interrupts the delay
            // itself.
            while (isActive && isDashboardEnabled) {
                // The first update runs right away and is not delayed by the interval.
                updateDashboardData()
                delay(DASHBOARD_UPDATE_INTERVAL)
            }
        }
    }
    
    /**
     * 🛑 DETENER DASHBOARD
     */
    fun stopDashboard() {
        // Cancelling first stops a loop that is waiting in delay. Clearing the flag makes any
        // later updateDashboardData call return early. initialize makes a new scope.
        dashboardScope.cancel()
        // With the flag false, getDashboardData returns defaults from this point on, even though
        // latestDashboardData still holds the last snapshot.
        isDashboardEnabled = false
        // Only a debug log; the stored snapshot is not cleared.
        Log.d(TAG, "📊 Dashboard de analytics detenido")
    }
}
