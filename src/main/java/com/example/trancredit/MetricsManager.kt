/*
 * Collects numeric metric samples in memory, turns the newest samples into KPI values, and raises
 * alerts when a value crosses a rule's limit. initialize fills three definition maps for metrics,
 * KPIs and alert rules, then starts two repeating coroutines on an IO scope: one recalculates
 * every enabled KPI and the other re-checks every enabled alert rule. recordMetric appends samples
 * to per-name lists. When real-time mode is switched on through configureMetrics, each sample also
 * launches KPI recalculation and an alert check for that metric. KPI results and fired alerts go
 * to their own per-name lists, are reported to AnalyticsManager, and are counted in atomic
 * counters that getMetricsStats reads.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Gestor de métricas y KPIs para análisis de negocio
 */
object MetricsManager {
    
    private const val TAG = "MetricsManager"
    
    // Configuración
    internal var isMetricsEnabled = false
    /**
     * Starts off, so recordMetric launches no per-sample processing until configureMetrics turns
     * it on.
     */
    private var isRealTimeEnabled = AtomicBoolean(false)
    /**
     * Read at the top of each auto-calculation pass. Setting it false ends the loop after its
     * current delay, and setting it true again does not restart the loop, because only initialize
     * launches it.
     */
    internal var isAutoCalculationEnabled = AtomicBoolean(true)
    /**
     * Milliseconds between auto-calculation passes. It is read fresh before each delay, so a
     * change made through configureMetrics applies from the next wait.
     */
    internal var calculationInterval = 60000L // 1 minuto
    /**
     * Milliseconds between periodic alert passes, read fresh before each delay in the same way as
     * calculationInterval.
     */
    internal var alertCheckInterval = 30000L // 30 segundos
    
    // Scope para corrutinas
    private var metricsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Cache de métricas
    private val metrics = ConcurrentHashMap<String, MutableList<MetricValue>>()
    /**
     * KPI results keyed by KPI name. As with metrics, each list is a synchronized list created on
     * first use and is only ever appended to.
     */
    private val kpis = ConcurrentHashMap<String, MutableList<KPIValue>>()
    /**
     * Fired alerts keyed by rule name, one entry per firing, so a rule whose condition stays true
     * adds a new entry on every alert pass.
     */
    private val alerts = ConcurrentHashMap<String, MutableList<Alert>>()
    
    // Definiciones de métricas
    private val metricDefinitions = ConcurrentHashMap<String, MetricDefinition>()
    /**
     * Looked up by calculateKPI. A name missing here makes calculateKPI return an error result
     * instead of computing a value.
     */
    private val kpiDefinitions = ConcurrentHashMap<String, KPIDefinition>()
    /**
     * Alert rules keyed by rule name, each pointing at one metric through its metricName.
     */
    private val alertConfigs = ConcurrentHashMap<String, AlertConfig>()
    
    // Estadísticas
    private var totalMetrics = AtomicLong(0)
    /**
     * Counts KPI calculations that reached the cache, whether started by the loop, by real-time
     * processing or by a direct call.
     */
    private var totalKPIs = AtomicLong(0)
    /**
     * Counts fired alerts from both the periodic path and the real-time path.
     */
    private var totalAlerts = AtomicLong(0)
    /**
     * Incremented only by recordMetric's catch. Failures in KPI or alert code are logged but not
     * counted here.
     */
    private var metricsErrors = AtomicLong(0)
    
    /**
     * Inicializa el gestor de métricas
     */
    fun initialize(
        context: Context,
        enableMetrics: Boolean = false
    ) {
        // The flag is stored first, so passing false also turns off recordMetric and calculateKPI
        // for a manager that was enabled earlier, while loops that were already launched keep
        // running.
        isMetricsEnabled = enableMetrics
        
        if (isMetricsEnabled) {
            // shutdown cancels the scope for good, so a later initialize needs a new one.
            if (!metricsScope.isActive) metricsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            // Definitions are put into the maps before the loops launch, so the first pass of each
            // loop sees them. A repeated call overwrites the same keys with equal values.
            setupMetrics()
            setupKPIs()
            setupAlerts()
            // Each enabled initialize launches a new pair of loops in the scope, so calling it
            // twice without shutdown in between leaves two of each running.
            startAutoCalculation()
            startAlertChecking()
            Log.d(TAG, "📈 MetricsManager inicializado")
        } else {
            // In this mode no definitions are set up and no coroutines start. recordMetric and
            // calculateKPI return early on the flag.
            Log.d(TAG, "📈 MetricsManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura métricas básicas
     */
    private fun setupMetrics() {
        // Métricas de negocio
        metricDefinitions["loan_amount"] = MetricDefinition(
            name = "loan_amount",
            title = "Monto de Préstamos",
            category = MetricCategory.BUSINESS,
            type = MetricType.NUMERIC,
            unit = "ARS",
            isEnabled = true,
            description = "Monto total de préstamos otorgados"
        )
        
        // recordMetric stores samples only for names defined in this map; a sample with any other
        // name is dropped with a debug log.
        metricDefinitions["payment_amount"] = MetricDefinition(
            name = "payment_amount",
            title = "Monto de Pagos",
            category = MetricCategory.BUSINESS,
            type = MetricType.NUMERIC,
            unit = "ARS",
            isEnabled = true,
            description = "Monto total de pagos recibidos"
        )
        
        metricDefinitions["client_count"] = MetricDefinition(
            name = "client_count",
            title = "Cantidad de Clientes",
            category = MetricCategory.BUSINESS,
            type = MetricType.COUNT,
            unit = "unidades",
            isEnabled = true,
            description = "Número total de clientes"
        )
        
        metricDefinitions["recovery_rate"] = MetricDefinition(
            name = "recovery_rate",
            title = "Tasa de Recuperación",
            category = MetricCategory.BUSINESS,
            type = MetricType.PERCENTAGE,
            unit = "%",
            isEnabled = true,
            description = "Porcentaje de recuperación de préstamos"
        )
        
        // Métricas de performance
        metricDefinitions["response_time"] = MetricDefinition(
            name = "response_time",
            title = "Tiempo de Respuesta",
            category = MetricCategory.SYSTEM,
            type = MetricType.DURATION,
            unit = "ms",
            isEnabled = true,
            description = "Tiempo promedio de respuesta del sistema"
        )
        
        metricDefinitions["memory_usage"] = MetricDefinition(
            name = "memory_usage",
            title = "Uso de Memoria",
            category = MetricCategory.SYSTEM,
            type = MetricType.NUMERIC,
            unit = "MB",
            isEnabled = true,
            description = "Uso de memoria del sistema"
        )
        
        metricDefinitions["cpu_usage"] = MetricDefinition(
            name = "cpu_usage",
            title = "Uso de CPU",
            category = MetricCategory.SYSTEM,
            type = MetricType.PERCENTAGE,
            unit = "%",
            isEnabled = true,
            description = "Uso de CPU del sistema"
        )
        
        // Métricas de error
        metricDefinitions["error_rate"] = MetricDefinition(
            name = "error_rate",
            title = "Tasa de Errores",
            category = MetricCategory.SYSTEM,
            type = MetricType.PERCENTAGE,
            unit = "%",
            isEnabled = true,
            description = "Porcentaje de errores del sistema"
        )
        
        // Métricas de usuario
        metricDefinitions["active_users"] = MetricDefinition(
            name = "active_users",
            title = "Usuarios Activos",
            category = MetricCategory.USER,
            type = MetricType.COUNT,
            unit = "usuarios",
            isEnabled = true,
            description = "Número de usuarios activos"
        )
        
        // session_duration, client_count and page_views each have a fallback in getMetricValue. Of
        // the three, only page_views feeds a KPI formula, and none of them is watched by an alert
        // rule.
        metricDefinitions["session_duration"] = MetricDefinition(
            name = "session_duration",
            title = "Duración de Sesión",
            category = MetricCategory.USER,
            type = MetricType.DURATION,
            unit = "minutos",
            isEnabled = true,
            description = "Duración promedio de sesión"
        )
        
        metricDefinitions["page_views"] = MetricDefinition(
            name = "page_views",
            title = "Vistas de Página",
            category = MetricCategory.USER,
            type = MetricType.COUNT,
            unit = "vistas",
            isEnabled = true,
            description = "Número total de vistas de página"
        )
    }
    
    /**
     * Configura KPIs
     */
    private fun setupKPIs() {
        // KPIs de negocio
        kpiDefinitions["loan_recovery_kpi"] = KPIDefinition(
            name = "loan_recovery_kpi",
            title = "KPI de Recuperación de Préstamos",
            category = KPICategory.BUSINESS,
            target = 75.0,
            threshold = 70.0,
            isEnabled = true,
            description = "KPI para medir la eficiencia en la recuperación de préstamos"
        )
        
        // calculateKPIValue returns a fixed 82.5 for this KPI. That lies between threshold 80 and
        // target 85, so its status is GOOD on every pass.
        kpiDefinitions["client_satisfaction_kpi"] = KPIDefinition(
            name = "client_satisfaction_kpi",
            title = "KPI de Satisfacción del Cliente",
            category = KPICategory.BUSINESS,
            target = 85.0,
            threshold = 80.0,
            isEnabled = true,
            description = "KPI para medir la satisfacción del cliente"
        )
        
        kpiDefinitions["payment_efficiency_kpi"] = KPIDefinition(
            name = "payment_efficiency_kpi",
            title = "KPI de Eficiencia de Pagos",
            category = KPICategory.BUSINESS,
            target = 90.0,
            threshold = 85.0,
            isEnabled = true,
            description = "KPI para medir la eficiencia en el procesamiento de pagos"
        )
        
        // KPIs de sistema
        kpiDefinitions["system_performance_kpi"] = KPIDefinition(
            name = "system_performance_kpi",
            title = "KPI de Performance del Sistema",
            category = KPICategory.SYSTEM,
            target = 95.0,
            threshold = 90.0,
            isEnabled = true,
            description = "KPI para medir la performance del sistema"
        )
        
        // With the fallback error rate of 2.5, this KPI is 97.5. That is below threshold 99 but
        // above 99 × 0.8 = 79.2, so it reads WARNING.
        kpiDefinitions["system_availability_kpi"] = KPIDefinition(
            name = "system_availability_kpi",
            title = "KPI de Disponibilidad del Sistema",
            category = KPICategory.SYSTEM,
            target = 99.9,
            threshold = 99.0,
            isEnabled = true,
            description = "KPI para medir la disponibilidad del sistema"
        )
        
        // Target is below threshold here, which determineKPIStatus reads as lower is better. The
        // fallback error_rate of 2.5 is past threshold 2.0 and gives WARNING.
        kpiDefinitions["error_rate_kpi"] = KPIDefinition(
            name = "error_rate_kpi",
            title = "KPI de Tasa de Errores",
            category = KPICategory.SYSTEM,
            target = 1.0,
            threshold = 2.0,
            isEnabled = true,
            description = "KPI para medir la tasa de errores del sistema"
        )
        
        // KPIs de usuario
        kpiDefinitions["user_engagement_kpi"] = KPIDefinition(
            name = "user_engagement_kpi",
            title = "KPI de Engagement del Usuario",
            category = KPICategory.USER,
            target = 80.0,
            threshold = 75.0,
            isEnabled = true,
            description = "KPI para medir el engagement del usuario"
        )
        
        // The fixed value 78.3 is below threshold 80 but above 80 × 0.8 = 64, so this KPI reads
        // WARNING on every pass.
        kpiDefinitions["user_retention_kpi"] = KPIDefinition(
            name = "user_retention_kpi",
            title = "KPI de Retención de Usuario",
            category = KPICategory.USER,
            target = 85.0,
            threshold = 80.0,
            isEnabled = true,
            description = "KPI para medir la retención de usuarios"
        )
    }
    
    /**
     * Configura alertas
     */
    private fun setupAlerts() {
        // With no recovery_rate samples, the fallback of 72 is not below 70, so this rule stays
        // quiet in the periodic check.
        alertConfigs["low_recovery_rate"] = AlertConfig(
            name = "low_recovery_rate",
            title = "Tasa de Recuperación Baja",
            metricName = "recovery_rate",
            condition = AlertCondition.LESS_THAN,
            threshold = 70.0,
            severity = AlertSeverity.WARNING,
            isEnabled = true,
            description = "Alerta cuando la tasa de recuperación es menor al 70%"
        )
        
        // With no loan_amount samples, the fallback of 2,500,000 exceeds 100,000, so each periodic
        // pass fires this INFO alert. It is the only rule that the fallback values trip.
        alertConfigs["high_loan_amount"] = AlertConfig(
            name = "high_loan_amount",
            title = "Monto de Préstamo Alto",
            metricName = "loan_amount",
            condition = AlertCondition.GREATER_THAN,
            threshold = 100000.0,
            severity = AlertSeverity.INFO,
            isEnabled = true,
            description = "Alerta cuando el monto de préstamo es mayor a $100,000"
        )
        
        alertConfigs["high_response_time"] = AlertConfig(
            name = "high_response_time",
            title = "Tiempo de Respuesta Alto",
            metricName = "response_time",
            condition = AlertCondition.GREATER_THAN,
            threshold = 1000.0,
            severity = AlertSeverity.CRITICAL,
            isEnabled = true,
            description = "Alerta cuando el tiempo de respuesta es mayor a 1000ms"
        )
        
        alertConfigs["high_memory_usage"] = AlertConfig(
            name = "high_memory_usage",
            title = "Uso de Memoria Alto",
            metricName = "memory_usage",
            condition = AlertCondition.GREATER_THAN,
            threshold = 512.0,
            severity = AlertSeverity.WARNING,
            isEnabled = true,
            description = "Alerta cuando el uso de memoria es mayor a 512MB"
        )
        
        alertConfigs["high_cpu_usage"] = AlertConfig(
            name = "high_cpu_usage",
            title = "Uso de CPU Alto",
            metricName = "cpu_usage",
            condition = AlertCondition.GREATER_THAN,
            threshold = 80.0,
            severity = AlertSeverity.WARNING,
            isEnabled = true,
            description = "Alerta cuando el uso de CPU es mayor al 80%"
        )
        
        // Real-time checks compare the raw sample. An error_rate sample of 6 fires this rule at
        // once, while error_rate_kpi reads the same 6 as CRITICAL because it is above 2 / 0.8.
        alertConfigs["high_error_rate"] = AlertConfig(
            name = "high_error_rate",
            title = "Tasa de Errores Alta",
            metricName = "error_rate",
            condition = AlertCondition.GREATER_THAN,
            threshold = 5.0,
            severity = AlertSeverity.CRITICAL,
            isEnabled = true,
            description = "Alerta cuando la tasa de errores es mayor al 5%"
        )
        
        // The comparison is strict, so a sample of exactly 10 active users does not fire this
        // rule.
        alertConfigs["low_user_activity"] = AlertConfig(
            name = "low_user_activity",
            title = "Actividad de Usuario Baja",
            metricName = "active_users",
            condition = AlertCondition.LESS_THAN,
            threshold = 10.0,
            severity = AlertSeverity.INFO,
            isEnabled = true,
            description = "Alerta cuando hay menos de 10 usuarios activos"
        )
    }
    
    /**
     * Registra una métrica
     */
    fun recordMetric(
        metricName: String,
        value: Double,
        timestamp: Long = System.currentTimeMillis(),
        dimensions: Map<String, String> = emptyMap()
    ) {
        // Returns before the definition lookup, so samples sent while disabled are lost rather
        // than buffered.
        if (!isMetricsEnabled) return
        
        try {
            val metricDefinition = metricDefinitions[metricName]
            // Unknown or disabled names produce only a debug log; they are not counted in
            // metricsErrors.
            if (metricDefinition == null || !metricDefinition.isEnabled) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, "MetricsManager", "Métrica $metricName no encontrada o deshabilitada")
                return
            }
            
            // The unit comes from the definition, not from the caller, so each stored sample
            // carries the unit set in setupMetrics.
            val metricValue = MetricValue(
                name = metricName,
                value = value,
                unit = metricDefinition.unit,
                timestamp = timestamp,
                dimensions = dimensions
            )
            
            // Agregar a cache
            val metricList = metrics.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }
            // Samples are kept in call order, not sorted by timestamp. getMetricValue takes the
            // last one appended, so a sample recorded later with an older explicit timestamp still
            // becomes the current value.
            metricList.add(metricValue)
            
            // Actualizar estadísticas
            totalMetrics.incrementAndGet()
            
            // Procesar en tiempo real si está habilitado
            if (isRealTimeEnabled.get()) {
                // Processing runs in a launched coroutine, so recordMetric returns before related
                // KPIs and alerts are evaluated, and errors raised there never reach this catch.
                processMetricRealTime(metricValue)
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "MetricsManager", "Métrica registrada: $metricName = $value")
            
        } catch (e: Exception) {
            // The error is logged and counted, and the caller gets no signal that the sample was
            // not stored.
            Log.e(TAG, "Error registrando métrica $metricName: ${e.message}", e)
            metricsErrors.incrementAndGet()
        }
    }
    
    /**
     * Calcula un KPI
     */
    suspend fun calculateKPI(kpiName: String): KPIResult {
        // Returns a failure result with an empty kpiId and the error text. Its status keeps the
        // default WARNING, so callers should check success before reading the status.
        if (!isMetricsEnabled) return KPIResult(false, "", error = "Metrics disabled")
        
        val kpiDefinition = kpiDefinitions[kpiName]
        if (kpiDefinition == null || !kpiDefinition.isEnabled) {
            return KPIResult(false, "", error = "KPI not found or disabled: $kpiName")
        }
        
        // Any exception in the steps below becomes a failure result that carries the exception
        // message; nothing is rethrown to the caller.
        return try {
            // The id has the form kpi_, then the current millis, then a random number from 1000 to
            // 9999. It goes only into the returned result, not into the cached KPIValue.
            val kpiId = generateKPIId()
            val timestamp = System.currentTimeMillis()
            
            // Calcular valor del KPI basado en métricas relacionadas
            val kpiValue = calculateKPIValue(kpiName, kpiDefinition)
            
            // Determinar estado del KPI
            val kpiStatus = determineKPIStatus(kpiValue, kpiDefinition)
            
            // The returned result and the cached KPIValue share one value, status and timestamp.
            val result = KPIResult(
                success = true,
                kpiId = kpiId,
                name = kpiName,
                value = kpiValue,
                target = kpiDefinition.target,
                threshold = kpiDefinition.threshold,
                status = kpiStatus,
                timestamp = timestamp
            )
            
            // Agregar a cache
            val kpiValueObj = KPIValue(
                name = kpiName,
                value = kpiValue,
                target = kpiDefinition.target,
                threshold = kpiDefinition.threshold,
                status = kpiStatus,
                timestamp = timestamp
            )
            // Each calculation appends an entry, so the history grows by one entry per KPI per
            // pass.
            kpis.getOrPut(kpiName) { Collections.synchronizedList(mutableListOf()) }.add(kpiValueObj)
            
            // Actualizar estadísticas
            totalKPIs.incrementAndGet()
            
            // Registrar analytics
            AnalyticsManager.trackEvent(
                "kpi_calculated",
                mapOf(
                    "kpi_name" to kpiName,
                    "value" to kpiValue,
                    "status" to kpiStatus.toString(),
                    "timestamp" to timestamp
                )
            )
            
            result
            
        } catch (e: Exception) {
            Log.e(TAG, "Error calculando KPI $kpiName: ${e.message}", e)
            KPIResult(false, "", error = "KPI calculation failed: ${e.message}")
        }
    }
    
    /**
     * Calcula el valor del KPI
     */
    private suspend fun calculateKPIValue(kpiName: String, kpiDefinition: KPIDefinition): Double {
        // Each branch reads the newest sample of its inputs through getMetricValue, which falls
        // back to fixed defaults when none was recorded. Two KPIs return constants and ignore
        // samples, and a name with no branch gives 0.0.
        return when (kpiName) {
            "loan_recovery_kpi" -> {
                val loanAmount = getMetricValue("loan_amount")
                val paymentAmount = getMetricValue("payment_amount")
                // With the defaults, 1,800,000 / 2,500,000 × 100 = 72.0, which is between
                // threshold 70 and target 75, so GOOD. A loan amount of zero or less yields 0.0
                // instead of dividing.
                if (loanAmount > 0) (paymentAmount / loanAmount) * 100 else 0.0
            }
            
            // Valor fijo
            "client_satisfaction_kpi" -> 82.5
            
            "payment_efficiency_kpi" -> {
                val totalPayments = getMetricValue("payment_amount")
                // Pending is a fixed 15% of the same total, so the ratio reduces to 85 for any
                // positive total, up to floating-point rounding, whatever value was recorded.
                val pendingPayments = getMetricValue("payment_amount") * 0.15 // 15% pendiente
                val completedPayments = totalPayments - pendingPayments
                if (totalPayments > 0) (completedPayments / totalPayments) * 100 else 0.0
            }
            
            "system_performance_kpi" -> {
                val responseTime = getMetricValue("response_time")
                val errorRate = getMetricValue("error_rate")
                // With defaults of 250 ms and 2.5%, the result is 100 − 25 − 2.5 = 72.5. That is
                // below threshold 90 but not below 90 × 0.8 = 72, so WARNING. The clamp keeps
                // results within 0 to 100: a 1,200 ms response gives −22.5, which is stored as 0.
                val performance = 100 - (responseTime / 10) - errorRate
                maxOf(0.0, minOf(100.0, performance))
            }
            
            "system_availability_kpi" -> {
                val errorRate = getMetricValue("error_rate")
                // Not clamped, so an error_rate sample above 100 or below 0 gives a value outside
                // 0 to 100.
                100 - errorRate
            }
            
            "error_rate_kpi" -> {
                getMetricValue("error_rate")
            }
            
            "user_engagement_kpi" -> {
                val activeUsers = getMetricValue("active_users")
                val pageViews = getMetricValue("page_views")
                // Page views per active user, times ten. The defaults give 1200 / 25 × 10 = 480,
                // far above target 80, so EXCELLENT. Zero active users gives 0.0, which is
                // CRITICAL.
                if (activeUsers > 0) (pageViews / activeUsers) * 10 else 0.0
            }
            
            // Valor fijo
            "user_retention_kpi" -> 78.3
            
            else -> 0.0
        }
    }
    
    /**
     * Obtiene el valor de una métrica específica
     */
    private fun getMetricValue(metricName: String): Double {
        // Uses only the newest sample, not an average over the list. Samples are never removed, so
        // once a name has one sample its default below no longer applies.
        val recentMetrics = metrics[metricName]
        // The fallbacks are what KPIs and periodic alerts see before any sample of a name is
        // recorded. Names not listed fall back to 0.0.
        return if (recentMetrics != null && recentMetrics.isNotEmpty()) {
            recentMetrics.last().value
        } else {
            // Valores por defecto para simulación
            when (metricName) {
                "loan_amount" -> 2500000.0
                "payment_amount" -> 1800000.0
                "response_time" -> 250.0
                "memory_usage" -> 128.0
                "cpu_usage" -> 45.0
                "error_rate" -> 2.5
                "active_users" -> 25.0
                "page_views" -> 1200.0
                "session_duration" -> 45.0
                "client_count" -> 85.0
                "recovery_rate" -> 72.0
                else -> 0.0
            }
        }
    }
    
    /**
     * Determina el estado del KPI
     */
    private fun determineKPIStatus(value: Double, kpiDefinition: KPIDefinition): KPIStatus {
        // A target below the threshold marks a lower-is-better KPI, such as the error rate with
        // target 1 and threshold 2: up to 1 is EXCELLENT, up to 2 GOOD, up to 2.5 (2 / 0.8)
        // WARNING, and above that CRITICAL.
        if (kpiDefinition.target < kpiDefinition.threshold) return when {
            // Each comparison includes equality, so a value exactly on a boundary gets the better
            // status.
            value <= kpiDefinition.target -> KPIStatus.EXCELLENT
            value <= kpiDefinition.threshold -> KPIStatus.GOOD
            value <= kpiDefinition.threshold / 0.8 -> KPIStatus.WARNING
            else -> KPIStatus.CRITICAL
        }
        // For higher-is-better KPIs, target 75 and threshold 70 give EXCELLENT from 75, GOOD from
        // 70, WARNING from 56 (70 × 0.8), and CRITICAL below that.
        return when {
            value >= kpiDefinition.target -> KPIStatus.EXCELLENT
            value >= kpiDefinition.threshold -> KPIStatus.GOOD
            // The WARNING band ends at 80% of the threshold, not of the target.
            value >= kpiDefinition.threshold * 0.8 -> KPIStatus.WARNING
            else -> KPIStatus.CRITICAL
        }
    }
    
    /**
     * Procesa métrica en tiempo real
     */
    private fun processMetricRealTime(metric: MetricValue) {
        // Runs on the IO dispatcher inside the SupervisorJob scope, so a failing child does not
        // cancel the two loops. A launch into a cancelled scope does no work.
        metricsScope.launch {
            try {
                // Actualizar KPIs relacionados
                updateRelatedKPIs(metric)
                
                // Verificar alertas en tiempo real
                checkAlerts(metric)
                
                // Enviar a AnalyticsManager
                AnalyticsManager.trackMetric(metric.name, metric.value, metric.dimensions, metric.timestamp)
                
                // Log de métrica procesada
                DebugManager.log(DebugManager.LogLevel.DEBUG, "MetricsManager", "Métrica procesada en tiempo real: ${metric.name}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando métrica en tiempo real: ${e.message}", e)
            }
        }
    }
    
    /**
     * Actualiza KPIs relacionados con una métrica
     */
    private suspend fun updateRelatedKPIs(metric: MetricValue) {
        // Only KPIs that dependsOnMetric links to this sample's name are recalculated. Each
        // calculation reads the newest stored sample, which may already be newer than the one that
        // triggered this call.
        try {
            // Identificar KPIs que dependen de esta métrica
            val relatedKPIs = kpiDefinitions.values.filter { kpi ->
                kpi.isEnabled && dependsOnMetric(kpi.name, metric.name)
            }
            
            // Recalcular KPIs relacionados
            for (kpi in relatedKPIs) {
                // calculateKPI catches its own errors and returns a failure result, which is
                // discarded here.
                calculateKPI(kpi.name)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error actualizando KPIs relacionados: ${e.message}", e)
        }
    }
    
    /**
     * Verifica si un KPI depende de una métrica
     */
    private fun dependsOnMetric(kpiName: String, metricName: String): Boolean {
        // This table has to match the inputs read in calculateKPIValue. A KPI that reads a new
        // metric there but is not listed here is refreshed only by the periodic loop. The two
        // fixed-value KPIs fall to false.
        return when (kpiName) {
            "loan_recovery_kpi" -> metricName == "loan_amount" || metricName == "payment_amount"
            "payment_efficiency_kpi" -> metricName == "payment_amount"
            "system_performance_kpi" -> metricName == "response_time" || metricName == "error_rate"
            "system_availability_kpi" -> metricName == "error_rate"
            "error_rate_kpi" -> metricName == "error_rate"
            "user_engagement_kpi" -> metricName == "active_users" || metricName == "page_views"
            else -> false
        }
    }
    
    /**
     * Inicia cálculo automático de KPIs
     */
    private fun startAutoCalculation() {
        // The first pass runs immediately, and calculationInterval is waited only after each pass.
        metricsScope.launch {
            while (isAutoCalculationEnabled.get()) {
                try {
                    // Calcular todos los KPIs habilitados
                    calculateAllKPIs()
                    
                    // Esperar hasta el próximo cálculo
                    kotlinx.coroutines.delay(calculationInterval)
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error en cálculo automático de KPIs: ${e.message}", e)
                    // After an exception, the loop waits a fixed 30 s instead of
                    // calculationInterval. When the scope is cancelled, delay throws
                    // CancellationException, which this catch also receives; the retry delay then
                    // throws again outside the try, which ends the coroutine.
                    kotlinx.coroutines.delay(30000) // Esperar 30 segundos antes de reintentar
                }
            }
        }
    }
    
    /**
     * Calcula todos los KPIs habilitados
     */
    internal suspend fun calculateAllKPIs() {
        try {
            // The pass works on the list taken here. A definition added after this filter is
            // picked up on the next pass.
            val enabledKPIs = kpiDefinitions.values.filter { it.isEnabled }
            
            for (kpi in enabledKPIs) {
                calculateKPI(kpi.name)
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "MetricsManager", "KPIs calculados automáticamente")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error calculando KPIs: ${e.message}", e)
        }
    }
    
    /**
     * Inicia verificación de alertas
     */
    private fun startAlertChecking() {
        // Unlike auto-calculation, this loop has no flag to stop it. It ends only when the scope
        // is cancelled, as shutdown does.
        metricsScope.launch {
            while (true) {
                try {
                    // Verificar todas las alertas habilitadas
                    checkAllAlerts()
                    
                    // Esperar hasta la próxima verificación
                    kotlinx.coroutines.delay(alertCheckInterval)
                    
                } catch (e: Exception) {
                    Log.e(TAG, "Error en verificación de alertas: ${e.message}", e)
                    // Uses the same 30 s back-off and the same cancellation path as the
                    // auto-calculation loop.
                    kotlinx.coroutines.delay(30000) // Esperar 30 segundos antes de reintentar
                }
            }
        }
    }
    
    /**
     * Verifica todas las alertas habilitadas
     */
    internal suspend fun checkAllAlerts() {
        try {
            val enabledAlerts = alertConfigs.values.filter { it.isEnabled }
            
            for (alert in enabledAlerts) {
                // checkAlert catches its own errors, so one failing rule does not stop the rest of
                // the pass.
                checkAlert(alert)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando alertas: ${e.message}", e)
        }
    }
    
    /**
     * Verifica una alerta específica
     */
    private suspend fun checkAlert(alertConfig: AlertConfig) {
        try {
            // Uses the newest stored sample or the fallback default, so rules can fire before any
            // sample is recorded; high_loan_amount is the one case that the defaults trip.
            val currentValue = getMetricValue(alertConfig.metricName)
            
            val shouldAlert = when (alertConfig.condition) {
                AlertCondition.GREATER_THAN -> currentValue > alertConfig.threshold
                AlertCondition.LESS_THAN -> currentValue < alertConfig.threshold
                // EQUALS and NOT_EQUALS compare doubles exactly, so 70.0 matches a threshold of
                // 70.0 but 69.99999999 does not. No rule set up here uses either condition.
                AlertCondition.EQUALS -> currentValue == alertConfig.threshold
                AlertCondition.NOT_EQUALS -> currentValue != alertConfig.threshold
            }
            
            // A rule fires on every pass while its condition holds, because no state records that
            // it already fired.
            if (shouldAlert) {
                triggerAlert(alertConfig, currentValue)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando alerta ${alertConfig.name}: ${e.message}", e)
        }
    }
    
    /**
     * Verifica alertas para una métrica
     */
    private fun checkAlerts(metric: MetricValue) {
        // Checks the value carried by the sample itself, not the newest stored one. It runs in the
        // real-time coroutine after the related KPIs were recalculated.
        val relatedAlerts = alertConfigs.values.filter { alert ->
            alert.isEnabled && alert.metricName == metric.name
        }
        
        for (alert in relatedAlerts) {
            val shouldAlert = when (alert.condition) {
                AlertCondition.GREATER_THAN -> metric.value > alert.threshold
                AlertCondition.LESS_THAN -> metric.value < alert.threshold
                AlertCondition.EQUALS -> metric.value == alert.threshold
                AlertCondition.NOT_EQUALS -> metric.value != alert.threshold
            }
            
            if (shouldAlert) {
                // A sample that fires a rule here can fire the same rule again in the next
                // periodic pass, since both paths call triggerAlert on their own.
                triggerAlert(alert, metric.value)
            }
        }
    }
    
    /**
     * Dispara una alerta
     */
    private fun triggerAlert(alertConfig: AlertConfig, value: Double) {
        try {
            // The alert timestamp is the moment of firing, not the timestamp of the sample that
            // caused it.
            val alert = Alert(
                name = alertConfig.name,
                title = alertConfig.title,
                metricName = alertConfig.metricName,
                value = value,
                threshold = alertConfig.threshold,
                condition = alertConfig.condition,
                severity = alertConfig.severity,
                timestamp = System.currentTimeMillis(),
                message = generateAlertMessage(alertConfig, value)
            )
            
            // Agregar a cache
            alerts.getOrPut(alertConfig.name) { Collections.synchronizedList(mutableListOf()) }.add(alert)
            
            // Actualizar estadísticas
            totalAlerts.incrementAndGet()
            
            // Registrar analytics
            AnalyticsManager.trackEvent(
                "alert_triggered",
                mapOf(
                    "alert_name" to alertConfig.name,
                    "metric_name" to alertConfig.metricName,
                    "value" to value,
                    "threshold" to alertConfig.threshold,
                    "severity" to alertConfig.severity.toString(),
                    "timestamp" to alert.timestamp
                )
            )
            
            // Logged at WARNING level whatever the rule's severity is.
            DebugManager.log(DebugManager.LogLevel.WARNING, "MetricsManager", "Alerta disparada: ${alertConfig.name} - ${alert.message}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error disparando alerta ${alertConfig.name}: ${e.message}", e)
        }
    }
    
    /**
     * Genera mensaje de alerta
     */
    private fun generateAlertMessage(alertConfig: AlertConfig, value: Double): String {
        // Joins title, value and threshold. With the default loan amount, the rule's message reads
        // "Monto de Préstamo Alto: 2500000.0 > 100000.0".
        return when (alertConfig.condition) {
            AlertCondition.GREATER_THAN -> "${alertConfig.title}: $value > ${alertConfig.threshold}"
            AlertCondition.LESS_THAN -> "${alertConfig.title}: $value < ${alertConfig.threshold}"
            AlertCondition.EQUALS -> "${alertConfig.title}: $value = ${alertConfig.threshold}"
            AlertCondition.NOT_EQUALS -> "${alertConfig.title}: $value ≠ ${alertConfig.threshold}"
        }
    }
    
    /**
     * Genera ID único para KPI
     */
    private fun generateKPIId(): String {
        // Two ids created in the same millisecond share their prefix and differ only if their
        // random suffixes, drawn from 9000 values, differ.
        return "kpi_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Obtiene estadísticas de métricas
     */
    fun getMetricsStats(): MetricsStats {
        // The three counts are the sizes of the definition maps: 11, 8 and 7 after an enabled
        // initialize, and 0 before setup runs. The totals keep counting from startup, and shutdown
        // does not reset them.
        return MetricsStats(
            isMetricsEnabled = isMetricsEnabled,
            totalMetrics = totalMetrics.get(),
            totalKPIs = totalKPIs.get(),
            totalAlerts = totalAlerts.get(),
            metricsErrors = metricsErrors.get(),
            metricsCount = metricDefinitions.size,
            kpisCount = kpiDefinitions.size,
            alertsCount = alertConfigs.size,
            isRealTimeEnabled = isRealTimeEnabled.get(),
            isAutoCalculationEnabled = isAutoCalculationEnabled.get()
        )
    }
    
    /**
     * Configura métricas
     */
    fun configureMetrics(
        realTimeEnabled: Boolean = false,
        autoCalculationEnabled: Boolean = true,
        calculationInterval: Long = 60000L,
        alertCheckInterval: Long = 30000L
    ) {
        // Every argument has a default, so a call that names only the intervals also sets
        // real-time processing off and auto-calculation on.
        this.isRealTimeEnabled.set(realTimeEnabled)
        // Turning this back on does not relaunch a loop that has already ended; see
        // isAutoCalculationEnabled.
        this.isAutoCalculationEnabled.set(autoCalculationEnabled)
        this.calculationInterval = calculationInterval
        this.alertCheckInterval = alertCheckInterval
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, "MetricsManager", "Configuración de métricas actualizada")
    }
    
    /**
     * Detiene el gestor de métricas
     */
    fun shutdown() {
        // A cancelled scope stays cancelled, so real-time launches do no work until a new
        // initialize with metrics enabled makes a new scope.
        metricsScope.cancel()
        // Flags, definitions, cached values and counters stay in place, so recordMetric keeps
        // storing samples while isMetricsEnabled is true.
        Log.d(TAG, "📈 MetricsManager detenido")
    }

    /**
     * Definición de una métrica
     */
    data class MetricDefinition(
        val name: String,
        val title: String,
        val category: MetricCategory,
        val type: MetricType,
        val unit: String,
        val isEnabled: Boolean,
        val description: String
    )

    /**
     * Categorías de métricas
     */
    enum class MetricCategory {
        BUSINESS, SYSTEM, USER, PERFORMANCE
    }

    /**
     * Tipos de métricas
     */
    enum class MetricType {
        /**
         * The type is stored on each definition only; neither recordMetric nor the KPI and alert
         * code reads it.
         */
        NUMERIC, PERCENTAGE, COUNT, DURATION, CURRENCY
    }

    /**
     * Valor de métrica
     */
    data class MetricValue(
        val name: String,
        val value: Double,
        val unit: String,
        val timestamp: Long,
        val dimensions: Map<String, String>
    )

    /**
     * Definición de KPI
     */
    data class KPIDefinition(
        val name: String,
        val title: String,
        val category: KPICategory,
        val target: Double,
        val threshold: Double,
        val isEnabled: Boolean,
        val description: String
    )

    /**
     * Categorías de KPIs
     */
    enum class KPICategory {
        /**
         * The KPI category is stored only; calculation and status do not depend on it.
         */
        BUSINESS, SYSTEM, USER, PERFORMANCE
    }

    /**
     * Estado de KPI
     */
    enum class KPIStatus {
        /**
         * Ordered from best to worst; determineKPIStatus picks one of these four bands.
         */
        EXCELLENT, GOOD, WARNING, CRITICAL
    }

    /**
     * Resultado de KPI
     */
    data class KPIResult(
        val success: Boolean,
        val kpiId: String,
        val name: String = "",
        val value: Double = 0.0,
        val target: Double = 0.0,
        val threshold: Double = 0.0,
        val status: KPIStatus = KPIStatus.WARNING,
        val timestamp: Long = 0,
        val error: String? = null
    )

    /**
     * Valor de KPI
     */
    data class KPIValue(
        val name: String,
        val value: Double,
        val target: Double,
        val threshold: Double,
        val status: KPIStatus,
        val timestamp: Long
    )

    /**
     * Configuración de alerta
     */
    data class AlertConfig(
        val name: String,
        val title: String,
        val metricName: String,
        val condition: AlertCondition,
        val threshold: Double,
        val severity: AlertSeverity,
        val isEnabled: Boolean,
        val description: String
    )

    /**
     * Condiciones de alerta
     */
    enum class AlertCondition {
        /**
         * Each entry has a branch in checkAlert, in checkAlerts and in generateAlertMessage, so
         * adding an entry means updating all three.
         */
        GREATER_THAN, LESS_THAN, EQUALS, NOT_EQUALS
    }

    /**
     * Severidad de alerta
     */
    enum class AlertSeverity {
        /**
         * Severity is copied into each Alert and into the alert_triggered event. It does not
         * change how a rule is checked or at what level it is logged.
         */
        INFO, WARNING, CRITICAL, EMERGENCY
    }

    /**
     * Alerta
     */
    data class Alert(
        val name: String,
        val title: String,
        val metricName: String,
        val value: Double,
        val threshold: Double,
        val condition: AlertCondition,
        val severity: AlertSeverity,
        val timestamp: Long,
        val message: String
    )

    /**
     * Estadísticas de métricas
     */
    data class MetricsStats(
        val isMetricsEnabled: Boolean,
        val totalMetrics: Long,
        val totalKPIs: Long,
        val totalAlerts: Long,
        val metricsErrors: Long,
        val metricsCount: Int,
        val kpisCount: Int,
        val alertsCount: Int,
        val isRealTimeEnabled: Boolean,
        val isAutoCalculationEnabled: Boolean
    )
}
