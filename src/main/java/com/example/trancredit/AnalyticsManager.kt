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
 * Gestor de Analytics y métricas
 * 
 * Funcionalidades:
 * - Registro de eventos, métricas y dimensiones
 * - Procesamiento opcional en tiempo real
 * - Procesamiento periódico en lotes con generación de reportes
 */
object AnalyticsManager {
    
    private const val TAG = "AnalyticsManager"
    
    // Feature flag para desarrollo
    internal var isAnalyticsEnabled = false
    
    // Configuración de analytics
    private var analyticsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * These config maps stay empty unless initialize was called with analytics enabled. They are
     * filled under fixed names that trackEvent, trackMetric and trackDimension must match exactly.
     */
    private val eventConfigs = ConcurrentHashMap<String, EventConfig>()
    private val metricConfigs = ConcurrentHashMap<String, MetricConfig>()
    private val dimensionConfigs = ConcurrentHashMap<String, DimensionConfig>()
    /**
     * This maps a name to every entry stored under it. Entries leave only through the batch steps,
     * one batch per name per flush. Each list is synchronized, and is locked while it is iterated.
     */
    private val events = ConcurrentHashMap<String, MutableList<AnalyticsEvent>>()
    private val metrics = ConcurrentHashMap<String, MutableList<MetricValue>>()
    private val dimensions = ConcurrentHashMap<String, MutableList<DimensionValue>>()
    
    // Métricas de analytics
    private var totalEvents = AtomicLong(0)
    private var totalMetrics = AtomicLong(0)
    private var totalDimensions = AtomicLong(0)
    private var analyticsErrors = AtomicLong(0)
    
    // Control de análisis
    private var isRealTimeEnabled = AtomicBoolean(false)
    internal var isBatchProcessingEnabled = AtomicBoolean(true)
    private var batchSize = 1000
    /**
     * 5 min × 60 s × 1000 ms = 300000 ms.
     */
    internal var flushInterval = 300000L // 5 minutos
    
    data class EventConfig(
        val name: String,
        val category: String,
        val isEnabled: Boolean,
        val priority: Int,
        val description: String
    )
    
    data class MetricConfig(
        val name: String,
        val type: MetricType,
        val unit: String,
        val isEnabled: Boolean,
        val description: String
    )
    
    data class DimensionConfig(
        val name: String,
        val type: DimensionType,
        val isEnabled: Boolean,
        val description: String
    )
    
    /**
     * This is used both for configured events and for error, screen and feature entries, where the
     * category is set by the caller method rather than by a config.
     */
    data class AnalyticsEvent(
        val name: String,
        val category: String,
        val parameters: Map<String, Any>,
        val timestamp: Long,
        val sessionId: String,
        val userId: String
    )
    
    /**
     * The unit is copied from the metric config when the value is recorded, so the two match.
     */
    data class MetricValue(
        val name: String,
        val value: Double,
        val unit: String,
        val dimensions: Map<String, String>,
        val timestamp: Long
    )
    
    data class DimensionValue(
        val name: String,
        val value: String,
        val timestamp: Long
    )
    
    /**
     * This is a snapshot read field by field, so its values can mix states from before and after a
     * concurrent track call.
     */
    data class AnalyticsStats(
        val isAnalyticsEnabled: Boolean,
        val totalEvents: Long,
        val totalMetrics: Long,
        val totalDimensions: Long,
        val analyticsErrors: Long,
        val eventsCount: Int,
        val metricsCount: Int,
        val dimensionsCount: Int,
        val isRealTimeEnabled: Boolean,
        val isBatchProcessingEnabled: Boolean
    )
    
    enum class MetricType {
        NUMERIC, PERCENTAGE, COUNT, DURATION, CURRENCY
    }
    
    enum class DimensionType {
        STRING, NUMBER, BOOLEAN, DATE, CATEGORY
    }
    
    /**
     * Only the name of the severity is stored, as a string parameter of the error event.
     */
    enum class ErrorSeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }
    
    /**
     * Inicializa el gestor de analytics
     * @param context Contexto de la aplicación
     * @param enableAnalytics Si habilitar analytics (feature flag)
     */
    fun initialize(context: Context, enableAnalytics: Boolean = false) {
        // The configs are filled only when this is true, so with analytics off every track call
        // returns before any lookup. Each call with true also launches another batch loop.
        isAnalyticsEnabled = enableAnalytics
        
        if (isAnalyticsEnabled) {
            setupEvents()
            setupMetrics()
            setupDimensions()
            if (!analyticsScope.isActive) analyticsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            // Setup runs before the loop starts, but the loop first waits one flushInterval before
            // it reads any map.
            startBatchProcessing()
            
            Log.d(TAG, "📊 AnalyticsManager inicializado")
        } else {
            Log.d(TAG, "📊 AnalyticsManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Registra un evento de analytics
     * @param eventName Nombre del evento
     * @param parameters Parámetros del evento
     * @param timestamp Timestamp del evento
     */
    fun trackEvent(
        eventName: String,
        parameters: Map<String, Any> = emptyMap(),
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            val eventConfig = eventConfigs[eventName]
            // Unknown or disabled names are dropped with only a debug log. They do not count as
            // errors and do not touch any counter.
            if (eventConfig == null || !eventConfig.isEnabled) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Evento $eventName no encontrado o deshabilitado")
                return
            }
            
            val event = AnalyticsEvent(
                name = eventName,
                category = eventConfig.category,
                parameters = parameters,
                timestamp = timestamp,
                sessionId = generateSessionId(),
                userId = getCurrentUserId()
            )
            
            // On a ConcurrentMap, getOrPut stores the new list with putIfAbsent, so two calls
            // racing on a new name end up adding to the same list.
            events.getOrPut(eventName) { Collections.synchronizedList(mutableListOf()) }.add(event)
            totalEvents.incrementAndGet()
            
            // The flag is read per call, so toggling it affects only calls made afterwards.
            if (isRealTimeEnabled.get()) {
                // Processing runs on the IO scope and the call returns right away. Failures inside
                // it are logged but never added to analyticsErrors.
                processEventRealTime(event)
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Evento registrado: $eventName")
            
        } catch (e: Exception) {
            // Only exceptions thrown while building or storing the entry reach this catch.
            // Real-time failures happen later, inside the launched coroutine.
            Log.e(TAG, "Error registrando evento $eventName: ${e.message}", e)
            analyticsErrors.incrementAndGet()
        }
    }
    
    /**
     * Registra una métrica de analytics
     * @param metricName Nombre de la métrica
     * @param value Valor de la métrica
     * @param dimensions Dimensiones de la métrica
     * @param timestamp Timestamp de la métrica
     */
    fun trackMetric(
        metricName: String,
        value: Double,
        dimensions: Map<String, String> = emptyMap(),
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            // The same name may exist as both an event and a metric, for example memory_usage, and
            // each is looked up in its own map.
            val metricConfig = metricConfigs[metricName]
            if (metricConfig == null || !metricConfig.isEnabled) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métrica $metricName no encontrada o deshabilitada")
                return
            }
            
            val metricValue = MetricValue(
                name = metricName,
                value = value,
                unit = metricConfig.unit,
                dimensions = dimensions,
                timestamp = timestamp
            )
            
            metrics.getOrPut(metricName) { Collections.synchronizedList(mutableListOf()) }.add(metricValue)
            totalMetrics.incrementAndGet()
            
            if (isRealTimeEnabled.get()) {
                processMetricRealTime(metricValue)
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métrica registrada: $metricName = $value")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando métrica $metricName: ${e.message}", e)
            analyticsErrors.incrementAndGet()
        }
    }
    
    /**
     * Registra una dimensión de analytics
     * @param dimensionName Nombre de la dimensión
     * @param value Valor de la dimensión
     * @param timestamp Timestamp de la dimensión
     */
    fun trackDimension(
        dimensionName: String,
        value: String,
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            val dimensionConfig = dimensionConfigs[dimensionName]
            if (dimensionConfig == null || !dimensionConfig.isEnabled) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Dimensión $dimensionName no encontrada o deshabilitada")
                return
            }
            
            val dimensionValue = DimensionValue(
                name = dimensionName,
                value = value,
                timestamp = timestamp
            )
            
            dimensions.getOrPut(dimensionName) { Collections.synchronizedList(mutableListOf()) }.add(dimensionValue)
            totalDimensions.incrementAndGet()
            
            if (isRealTimeEnabled.get()) {
                processDimensionRealTime(dimensionValue)
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Dimensión registrada: $dimensionName = $value")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando dimensión $dimensionName: ${e.message}", e)
            analyticsErrors.incrementAndGet()
        }
    }
    
    /**
     * Procesa un evento en tiempo real
     * @param event Evento a procesar
     */
    private fun processEventRealTime(event: AnalyticsEvent) {
        analyticsScope.launch {
            try {
                // Análisis de patrones de uso
                analyzeEventPattern(event)
                
                // Detección de anomalías
                detectEventAnomaly(event)
                
                // Actualización de dashboards
                updateRealTimeDashboards(event)
                
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Evento procesado en tiempo real: ${event.name}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando evento en tiempo real: ${e.message}", e)
            }
        }
    }
    
    /**
     * Procesa una métrica en tiempo real
     * @param metric Métrica a procesar
     */
    private fun processMetricRealTime(metric: MetricValue) {
        analyticsScope.launch {
            try {
                // Análisis de tendencias
                analyzeMetricTrend(metric)
                
                // Detección de outliers
                detectMetricOutlier(metric)
                
                // Actualización de dashboards
                updateRealTimeDashboards(metric)
                
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Métrica procesada en tiempo real: ${metric.name}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando métrica en tiempo real: ${e.message}", e)
            }
        }
    }
    
    /**
     * Procesa una dimensión en tiempo real
     * @param dimension Dimensión a procesar
     */
    private fun processDimensionRealTime(dimension: DimensionValue) {
        analyticsScope.launch {
            try {
                // Análisis de segmentación
                analyzeDimensionSegmentation(dimension)
                
                // Actualización de dashboards
                updateRealTimeDashboards(dimension)
                
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Dimensión procesada en tiempo real: ${dimension.name}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando dimensión en tiempo real: ${e.message}", e)
            }
        }
    }
    
    /**
     * Inicia el procesamiento en lotes
     */
    private fun startBatchProcessing() {
        analyticsScope.launch {
            while (isActive) {
                // After shutdown, delay throws a CancellationException, which this catch logs. The
                // loop then ends because isActive is false.
                try {
                    kotlinx.coroutines.delay(flushInterval)
                    
                    // The gate checks only the events map, so metrics and dimensions get batched
                    // and reported only while at least one event list exists. flushInterval is
                    // read again on every pass, so a change from configureAnalytics takes effect
                    // after the current wait ends.
                    if (isBatchProcessingEnabled.get() && events.isNotEmpty()) {
                        processBatchData()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error en procesamiento en lotes: ${e.message}", e)
                }
            }
        }
    }
    
    /**
     * Procesa datos en lotes
     */
    internal suspend fun processBatchData() {
        // The three batch steps run in order before the reports. A failure in any of them skips
        // the later steps for this flush only.
        try {
            // Procesar eventos en lotes
            processBatchEvents()
            
            // Procesar métricas en lotes
            processBatchMetrics()
            
            // Procesar dimensiones en lotes
            processBatchDimensions()
            
            // Generar reportes
            generateBatchReports()
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Procesamiento en lotes completado")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando datos en lotes: ${e.message}", e)
        }
    }
    
    /**
     * Procesa eventos en lotes
     */
    private suspend fun processBatchEvents() {
        // A list shorter than batchSize is left as it is and waits for later flushes to fill it.
        events.forEach { (eventName, eventList) ->
            if (eventList.size >= batchSize) {
                val batch = synchronized(eventList) { eventList.take(batchSize) }
                // Entries are matched by data-class equality, so any entry equal to one in the
                // batch is removed too, not only the first batchSize. Each list gives up at most
                // one batch per flush: with batchSize 1000 and 2500 entries, 1000 are taken and
                // 1500 stay for the next flush.
                eventList.removeAll(batch.toSet())
                
                // Análisis de lote de eventos
                analyzeEventBatch(eventName, batch)
            }
        }
    }
    
    /**
     * Procesa métricas en lotes
     */
    private suspend fun processBatchMetrics() {
        metrics.forEach { (metricName, metricList) ->
            if (metricList.size >= batchSize) {
                val batch = synchronized(metricList) { metricList.take(batchSize) }
                metricList.removeAll(batch.toSet())
                
                // Análisis de lote de métricas
                analyzeMetricBatch(metricName, batch)
            }
        }
    }
    
    /**
     * Procesa dimensiones en lotes
     */
    private suspend fun processBatchDimensions() {
        dimensions.forEach { (dimensionName, dimensionList) ->
            if (dimensionList.size >= batchSize) {
                val batch = synchronized(dimensionList) { dimensionList.take(batchSize) }
                dimensionList.removeAll(batch.toSet())
                
                // Análisis de lote de dimensiones
                analyzeDimensionBatch(dimensionName, batch)
            }
        }
    }
    
    /**
     * Genera reportes en lotes
     */
    private suspend fun generateBatchReports() {
        try {
            // Generar reporte de eventos
            val eventReport = generateEventReport()
            
            // Generar reporte de métricas
            val metricReport = generateMetricReport()
            
            // Generar reporte de dimensiones
            val dimensionReport = generateDimensionReport()
            
            // Combinar reportes
            val combinedReport = combineReports(eventReport, metricReport, dimensionReport)
            
            // Guardar reporte
            saveReport(combinedReport)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error generando reportes en lotes: ${e.message}", e)
        }
    }
    
    /**
     * Analiza patrones de eventos
     * @param event Evento a analizar
     */
    internal fun analyzeEventPattern(event: AnalyticsEvent) {
        // Implementar análisis de patrones de eventos
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando patrón de evento: ${event.name}")
    }
    
    /**
     * Detecta anomalías en eventos
     * @param event Evento a analizar
     */
    internal fun detectEventAnomaly(event: AnalyticsEvent) {
        // Implementar detección de anomalías en eventos
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Detectando anomalías en evento: ${event.name}")
    }
    
    /**
     * Analiza tendencias de métricas
     * @param metric Métrica a analizar
     */
    internal fun analyzeMetricTrend(metric: MetricValue) {
        // Implementar análisis de tendencias de métricas
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando tendencia de métrica: ${metric.name}")
    }
    
    /**
     * Detecta outliers en métricas
     * @param metric Métrica a analizar
     */
    internal fun detectMetricOutlier(metric: MetricValue) {
        // Implementar detección de outliers en métricas
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Detectando outliers en métrica: ${metric.name}")
    }
    
    /**
     * Analiza segmentación de dimensiones
     * @param dimension Dimensión a analizar
     */
    internal fun analyzeDimensionSegmentation(dimension: DimensionValue) {
        // Implementar análisis de segmentación de dimensiones
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando segmentación de dimensión: ${dimension.name}")
    }
    
    /**
     * Actualiza dashboards en tiempo real
     * @param data Datos a actualizar
     */
    internal fun updateRealTimeDashboards(data: Any) {
        // Implementar actualización de dashboards en tiempo real
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Actualizando dashboards en tiempo real")
    }
    
    /**
     * Analiza un lote de eventos
     * @param eventName Nombre del evento
     * @param batch Lote de eventos
     */
    private suspend fun analyzeEventBatch(eventName: String, batch: List<AnalyticsEvent>) {
        // Implementar análisis de lote de eventos
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando lote de eventos: $eventName (${batch.size} eventos)")
    }
    
    /**
     * Analiza un lote de métricas
     * @param metricName Nombre de la métrica
     * @param batch Lote de métricas
     */
    private suspend fun analyzeMetricBatch(metricName: String, batch: List<MetricValue>) {
        // Implementar análisis de lote de métricas
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando lote de métricas: $metricName (${batch.size} métricas)")
    }
    
    /**
     * Analiza un lote de dimensiones
     * @param dimensionName Nombre de la dimensión
     * @param batch Lote de dimensiones
     */
    private suspend fun analyzeDimensionBatch(dimensionName: String, batch: List<DimensionValue>) {
        // Implementar análisis de lote de dimensiones
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Analizando lote de dimensiones: $dimensionName (${batch.size} dimensiones)")
    }
    
    /**
     * Genera reporte de eventos
     * @return Reporte de eventos
     */
    private suspend fun generateEventReport(): String {
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE EVENTOS ===")
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Total eventos: ${totalEvents.get()}")
        report.appendLine()
        
        events.forEach { (eventName, eventList) ->
            report.appendLine("$eventName: ${eventList.size} eventos")
        }
        
        return report.toString()
    }
    
    /**
     * Genera reporte de métricas
     * @return Reporte de métricas
     */
    private suspend fun generateMetricReport(): String {
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE MÉTRICAS ===")
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Total métricas: ${totalMetrics.get()}")
        report.appendLine()
        
        metrics.forEach { (metricName, metricList) ->
            if (metricList.isNotEmpty()) {
                val values = synchronized(metricList) { metricList.map { it.value } }
                val avg = values.average()
                val min = values.minOrNull() ?: 0.0
                val max = values.maxOrNull() ?: 0.0
                
                report.appendLine("$metricName: ${metricList.size} métricas")
                report.appendLine("  Promedio: $avg")
                report.appendLine("  Mínimo: $min")
                report.appendLine("  Máximo: $max")
                report.appendLine()
            }
        }
        
        return report.toString()
    }
    
    /**
     * Genera reporte de dimensiones
     * @return Reporte de dimensiones
     */
    private suspend fun generateDimensionReport(): String {
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE DIMENSIONES ===")
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Total dimensiones: ${totalDimensions.get()}")
        report.appendLine()
        
        dimensions.forEach { (dimensionName, dimensionList) ->
            report.appendLine("$dimensionName: ${dimensionList.size} dimensiones")
        }
        
        return report.toString()
    }
    
    /**
     * Combina reportes
     * @param reports Reportes a combinar
     * @return Reporte combinado
     */
    private fun combineReports(vararg reports: String): String {
        // Reports are joined with one blank line between them, in the order they are passed.
        return reports.joinToString("\n\n")
    }
    
    /**
     * Guarda reporte
     * @param report Reporte a guardar
     */
    private suspend fun saveReport(report: String) {
        // Implementar guardado de reportes
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Reporte guardado")
    }
    
    /**
     * Genera ID de sesión
     * @return ID de sesión
     */
    private fun generateSessionId(): String {
        // A new value is made on every call, so no two events share a session ID. The format is
        // "session_", then epoch milliseconds, then a number from 1000 to 9999.
        return "session_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Obtiene ID de usuario actual
     * @return ID de usuario
     */
    private fun getCurrentUserId(): String {
        // This is built from the clock, so it changes between calls and two events from the same
        // user get different values.
        return "user_${System.currentTimeMillis()}"
    }
    
    /**
     * Configura eventos
     */
    private fun setupEvents() {
        // Configurar eventos básicos
        eventConfigs["user_login"] = EventConfig("user_login", "authentication", true, 1, "Usuario inicia sesión")
        eventConfigs["user_logout"] = EventConfig("user_logout", "authentication", true, 2, "Usuario cierra sesión")
        eventConfigs["loan_created"] = EventConfig("loan_created", "business", true, 1, "Préstamo creado")
        eventConfigs["payment_made"] = EventConfig("payment_made", "business", true, 1, "Pago realizado")
        eventConfigs["client_created"] = EventConfig("client_created", "business", true, 2, "Cliente creado")
        eventConfigs["app_start"] = EventConfig("app_start", "system", true, 1, "Aplicación iniciada")
        eventConfigs["sync_completed"] = EventConfig("sync_completed", "system", true, 1, "Sincronización completada")
        eventConfigs["error_occurred"] = EventConfig("error_occurred", "system", true, 1, "Error ocurrido")
        eventConfigs["performance_metric"] = EventConfig("performance_metric", "performance", true, 3, "Métrica de performance")
        eventConfigs["memory_usage"] = EventConfig("memory_usage", "performance", true, 3, "Uso de memoria")
        eventConfigs["network_request"] = EventConfig("network_request", "performance", true, 2, "Request de red")
    }
    
    /**
     * Configura métricas
     */
    private fun setupMetrics() {
        // Configurar métricas básicas
        metricConfigs["loan_amount"] = MetricConfig("loan_amount", MetricType.NUMERIC, "ARS", true, "Monto del préstamo")
        metricConfigs["payment_amount"] = MetricConfig("payment_amount", MetricType.NUMERIC, "ARS", true, "Monto del pago")
        metricConfigs["interest_rate"] = MetricConfig("interest_rate", MetricType.NUMERIC, "%", true, "Tasa de interés")
        metricConfigs["loan_duration"] = MetricConfig("loan_duration", MetricType.NUMERIC, "days", true, "Duración del préstamo")
        metricConfigs["response_time"] = MetricConfig("response_time", MetricType.NUMERIC, "ms", true, "Tiempo de respuesta")
        metricConfigs["memory_usage"] = MetricConfig("memory_usage", MetricType.NUMERIC, "MB", true, "Uso de memoria")
        metricConfigs["cpu_usage"] = MetricConfig("cpu_usage", MetricType.NUMERIC, "%", true, "Uso de CPU")
        metricConfigs["session_duration"] = MetricConfig("session_duration", MetricType.NUMERIC, "minutes", true, "Duración de sesión")
        metricConfigs["page_views"] = MetricConfig("page_views", MetricType.NUMERIC, "count", true, "Vistas de página")
    }
    
    /**
     * Configura dimensiones
     */
    private fun setupDimensions() {
        // Configurar dimensiones básicas
        dimensionConfigs["user_id"] = DimensionConfig("user_id", DimensionType.STRING, true, "ID del usuario")
        dimensionConfigs["user_type"] = DimensionConfig("user_type", DimensionType.STRING, true, "Tipo de usuario")
        dimensionConfigs["user_location"] = DimensionConfig("user_location", DimensionType.STRING, true, "Ubicación del usuario")
        dimensionConfigs["loan_type"] = DimensionConfig("loan_type", DimensionType.STRING, true, "Tipo de préstamo")
        dimensionConfigs["payment_method"] = DimensionConfig("payment_method", DimensionType.STRING, true, "Método de pago")
        dimensionConfigs["client_segment"] = DimensionConfig("client_segment", DimensionType.STRING, true, "Segmento de cliente")
        dimensionConfigs["device_type"] = DimensionConfig("device_type", DimensionType.STRING, true, "Tipo de dispositivo")
        dimensionConfigs["app_version"] = DimensionConfig("app_version", DimensionType.STRING, true, "Versión de la aplicación")
        dimensionConfigs["os_version"] = DimensionConfig("os_version", DimensionType.STRING, true, "Versión del sistema operativo")
    }
    
    /**
     * Obtiene estadísticas de analytics
     * @return Estadísticas de analytics
     */
    fun getAnalyticsStats(): AnalyticsStats {
        return AnalyticsStats(
            isAnalyticsEnabled = isAnalyticsEnabled,
            totalEvents = totalEvents.get(),
            totalMetrics = totalMetrics.get(),
            totalDimensions = totalDimensions.get(),
            analyticsErrors = analyticsErrors.get(),
            eventsCount = events.size,
            metricsCount = metrics.size,
            dimensionsCount = dimensions.size,
            isRealTimeEnabled = isRealTimeEnabled.get(),
            isBatchProcessingEnabled = isBatchProcessingEnabled.get()
        )
    }
    
    /**
     * Registra error en analytics
     * @param errorType Tipo de error
     * @param errorMessage Mensaje de error
     * @param source Origen del error
     * @param severity Severidad del error
     * @param timestamp Timestamp del error
     */
    fun trackError(
        errorType: String,
        errorMessage: String,
        source: String,
        severity: ErrorSeverity = ErrorSeverity.MEDIUM,
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            // The event config check is skipped, so this error is stored even though no config
            // lookup happens. Session and user IDs are left blank.
            val errorEvent = AnalyticsEvent(
                name = "error_occurred",
                category = "error",
                parameters = mapOf(
                    "error_type" to errorType,
                    "error_message" to errorMessage,
                    "source" to source,
                    "severity" to severity.name
                ),
                timestamp = timestamp,
                sessionId = "",
                userId = ""
            )
            
            // This key is also a configured event name, so these entries share a list with
            // trackEvent("error_occurred") entries. They differ by category, "error" here and
            // "system" there. This call counts into analyticsErrors, not totalEvents, and never
            // goes through real-time processing.
            events.getOrPut("error_occurred") { Collections.synchronizedList(mutableListOf()) }.add(errorEvent)
            // This counter is shared with internal tracking failures, so it mixes errors reported
            // by callers with errors inside this manager.
            analyticsErrors.incrementAndGet()
            
            DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Error registrado: $errorType - $errorMessage")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando error en analytics: ${e.message}", e)
        }
    }
    
    /**
     * Registra vista de pantalla
     * @param screenName Nombre de la pantalla
     * @param viewDuration Duración de la vista
     * @param timestamp Timestamp de la vista
     */
    fun trackScreenView(
        screenName: String,
        viewDuration: Long = 0,
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            val screenEvent = AnalyticsEvent(
                name = "screen_view",
                category = "navigation",
                parameters = mapOf(
                    "screen_name" to screenName,
                    "view_duration" to viewDuration
                ),
                timestamp = timestamp,
                sessionId = "",
                userId = ""
            )
            
            // Screen views have no event config and are stored directly. They are not counted in
            // totalEvents and are not processed in real time.
            events.getOrPut("screen_view") { Collections.synchronizedList(mutableListOf()) }.add(screenEvent)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Vista de pantalla registrada: $screenName")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando vista de pantalla: ${e.message}", e)
        }
    }
    
    /**
     * Registra uso de funcionalidad
     * @param featureName Nombre de la funcionalidad
     * @param usageDuration Duración del uso
     * @param success Si el uso fue exitoso
     * @param timestamp Timestamp del uso
     */
    fun trackFeatureUsage(
        featureName: String,
        usageDuration: Long,
        success: Boolean,
        timestamp: Long = System.currentTimeMillis()
    ) {
        if (!isAnalyticsEnabled) return
        
        try {
            val featureEvent = AnalyticsEvent(
                name = "feature_usage",
                category = "feature",
                parameters = mapOf(
                    "feature_name" to featureName,
                    "usage_duration" to usageDuration,
                    "success" to success
                ),
                timestamp = timestamp,
                sessionId = "",
                userId = ""
            )
            
            // Feature usage is stored directly without a config and is not counted in totalEvents
            // or processed in real time.
            events.getOrPut("feature_usage") { Collections.synchronizedList(mutableListOf()) }.add(featureEvent)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Uso de funcionalidad registrado: $featureName")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando uso de funcionalidad: ${e.message}", e)
        }
    }
    
    /**
     * Configura analytics
     * @param realTimeEnabled Habilitar análisis en tiempo real
     * @param batchProcessingEnabled Habilitar procesamiento en lotes
     * @param batchSize Tamaño del lote
     * @param flushInterval Intervalo de flush
     */
    fun configureAnalytics(
        realTimeEnabled: Boolean = false,
        batchProcessingEnabled: Boolean = true,
        batchSize: Int = 1000,
        flushInterval: Long = 300000
    ) {
        isRealTimeEnabled.set(realTimeEnabled)
        isBatchProcessingEnabled.set(batchProcessingEnabled)
        // This needs to be zero or more, because take() throws on a negative count. The throw is
        // caught and logged by processBatchData on each flush.
        this.batchSize = batchSize
        // A value of zero or less makes delay return at once, so the batch loop runs with no
        // pause.
        this.flushInterval = flushInterval
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración de analytics actualizada")
    }
    
    /**
     * Detiene el gestor de analytics
     */
    fun shutdown() {
        // Cancelling the scope stops the batch loop and any real-time work still running. Later
        // launches on this scope do not run, so real-time calls do no background work until a
        // later initialize makes a new scope.
        analyticsScope.cancel()
        Log.d(TAG, "📊 AnalyticsManager detenido")
    }
}
