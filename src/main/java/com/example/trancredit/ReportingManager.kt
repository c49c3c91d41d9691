/*
 * Keeps a singleton reporting service in memory. When reporting is enabled, initialize fills maps
 * of report configs, text templates and schedules and starts a daily cleanup coroutine.
 * generateReport checks the flag and the config and serves a fresh cached copy if one exists.
 * Otherwise performReportGeneration picks the template, fetches a fixed data map, fills the
 * placeholders and tags the text with a format prefix. Every non-cached attempt goes through
 * updateReportMetrics, whose atomic counters getReportingStats reads back. configureReporting
 * changes the limits that the cache and the cleanup read later, and shutdown cancels the coroutine
 * scope.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reporting Manager - Sistema de reportes con control via flag
 */
object ReportingManager {
    
    private const val TAG = "ReportingManager"
    
    // Estado del reporting
    private var isReportingEnabled = false
    /**
     * Runs on Dispatchers.IO with a SupervisorJob, so a failing child coroutine does not cancel
     * the scope or its siblings. It is a var because startAutoCleanup replaces it with a fresh
     * scope once shutdown has cancelled it.
     */
    private var reportingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuración de reportes
    private val reportConfigs = ConcurrentHashMap<String, ReportConfig>()
    /**
     * Templates are keyed by their own name, not by report name, so performReportGeneration finds
     * a report's template by scanning the values for a matching reportName.
     */
    private val reportTemplates = ConcurrentHashMap<String, ReportTemplate>()
    /**
     * The only read of this map in this object is its size, in getReportingStats.
     */
    private val reportSchedules = ConcurrentHashMap<String, ReportSchedule>()
    /**
     * cleanupOldReports removes entries older than maxReportAge from each list but keeps the keys,
     * even when a list ends up empty.
     */
    private val generatedReports = ConcurrentHashMap<String, MutableList<GeneratedReport>>()
    
    // Cache de reportes
    private val reportCache = ConcurrentHashMap<String, CachedReport>()
    
    // Estadísticas de reporting
    private var totalReports = AtomicLong(0)
    private var successfulReports = AtomicLong(0)
    private var failedReports = AtomicLong(0)
    /**
     * Sum of generation times in milliseconds. A failure caught by generateReport's outer catch
     * adds 0 to it.
     */
    private var totalReportTime = AtomicLong(0)
    /**
     * Holds the integer quotient totalReportTime / totalReports, recomputed after every counted
     * call. For example, 1000 ms over 3 reports stores 333.
     */
    private var averageReportTime = AtomicLong(0)
    
    // Configuración
    private var isAutoGenerationEnabled = AtomicBoolean(false)
    /**
     * Both flags are only stored by configureReporting and echoed by getReportingStats. No step in
     * this object branches on them.
     */
    private var isEmailDeliveryEnabled = AtomicBoolean(false)
    /**
     * Read by cleanupOldReports on each pass, so a new value from configureReporting applies from
     * the next daily pass. 30 days is 2,592,000,000 ms.
     */
    private var maxReportAge = 30L * 24 * 60 * 60 * 1000 // 30 días
    /**
     * Copied into each CachedReport as its ttl when the entry is stored, so a change affects only
     * entries stored afterwards. One hour is 3,600,000 ms.
     */
    private var cacheExpiration = 60L * 60 * 1000 // 1 hora
    
    // Tipos de reportes
    enum class ReportType {
        BUSINESS,      // Reportes de negocio
        SYSTEM,        // Reportes del sistema
        ANALYTICS,     // Reportes de analytics
        SECURITY,      // Reportes de seguridad
        AUDIT          // Reportes de auditoría
    }
    
    // Formatos de reportes
    enum class ReportFormat {
        PDF,           // PDF
        EXCEL,         // Excel
        CSV,           // CSV
        JSON,          // JSON
        XML,           // XML
        HTML,          // HTML
        TXT            // Texto plano
    }
    
    // Frecuencia de programación
    enum class ScheduleFrequency {
        DAILY,         // Diario
        WEEKLY,        // Semanal
        MONTHLY,       // Mensual
        YEARLY         // Anual
    }
    
    // Datos de configuración de reporte
    data class ReportConfig(
        val name: String,
        val title: String,
        val type: ReportType,
        val format: ReportFormat,
        val isEnabled: Boolean,
        val description: String
    )
    
    // Datos de plantilla de reporte
    data class ReportTemplate(
        val name: String,
        val reportName: String,
        val template: String,
        val isEnabled: Boolean
    )
    
    // Datos de programación de reporte
    data class ReportSchedule(
        val name: String,
        val reportName: String,
        val frequency: ScheduleFrequency,
        val time: String,
        val dayOfWeek: String? = null,
        val dayOfMonth: Int? = null,
        val isEnabled: Boolean,
        val description: String
    )
    
    // Datos de reporte generado
    data class GeneratedReport(
        val reportId: String,
        val reportName: String,
        val content: String,
        val format: ReportFormat,
        val timestamp: Long,
        val parameters: Map<String, Any>
    )
    
    // Datos de reporte en cache
    data class CachedReport(
        val reportId: String,
        val content: String,
        val format: ReportFormat,
        val timestamp: Long,
        val ttl: Long
    ) {
        /**
         * The test is strictly greater than ttl. With a ttl of 3,600,000, an entry exactly
         * 3,600,000 ms old still counts as fresh, and one millisecond later it is expired. Age is
         * measured against the wall clock.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttl
    }
    
    // Datos de resultado de reporte
    data class ReportResult(
        val success: Boolean,
        val reportId: String,
        val content: String = "",
        val format: ReportFormat = ReportFormat.TXT,
        val generationTime: Long = 0,
        val data: Map<String, Any> = emptyMap(),
        val error: String? = null
    )
    
    // Datos de estadísticas de reporting
    data class ReportingStats(
        val isReportingEnabled: Boolean,
        val totalReports: Long,
        val successfulReports: Long,
        val failedReports: Long,
        val successRate: Double,
        val averageReportTime: Long,
        val totalReportTime: Long,
        val reportsCount: Int,
        val templatesCount: Int,
        val schedulesCount: Int,
        val cacheSize: Int,
        val isAutoGenerationEnabled: Boolean,
        val isEmailDeliveryEnabled: Boolean
    )
    
    /**
     * Inicializa el sistema de reportes
     */
    fun initialize(context: Context, enableReporting: Boolean = false) {
        /**
         * The flag is stored before any setup, and both generateReport and the cleanup loop read
         * it. The context argument is not used here.
         */
        isReportingEnabled = enableReporting
        
        /**
         * When disabled, no maps are filled and no cleanup runs. generateReport then answers
         * Reporting disabled, and the stats show zero configs, templates and schedules.
         */
        if (isReportingEnabled) {
            // Puts eight configs under fixed keys, so calling initialize again overwrites the same
            // entries rather than adding more.
            setupReports()
            // Adds templates only for loan, payment, client and performance reports.
            setupTemplates()
            // Adds three schedules, each with isEnabled false.
            setupSchedules()
            // Each call launches a new cleanup loop in the current scope, so a second enabled
            // initialize runs a second loop beside the first unless shutdown cancelled the scope
            // in between.
            startAutoCleanup()
            Log.d(TAG, "📋 ReportingManager inicializado")
        } else {
            // Only the flag changes in this branch.
            Log.d(TAG, "📋 ReportingManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura reportes
     */
    private fun setupReports() {
        // Reportes de negocio
        reportConfigs["loan_report"] = ReportConfig(
            name = "loan_report",
            title = "Reporte de Préstamos",
            type = ReportType.BUSINESS,
            format = ReportFormat.PDF,
            isEnabled = true,
            description = "Reporte detallado de préstamos activos y completados"
        )
        
        // Each config is keyed by the same string as its name field. generateReport looks reports
        // up by this key and refuses configs whose isEnabled is false.
        reportConfigs["payment_report"] = ReportConfig(
            name = "payment_report",
            title = "Reporte de Pagos",
            type = ReportType.BUSINESS,
            format = ReportFormat.PDF,
            isEnabled = true,
            description = "Reporte de pagos realizados y pendientes"
        )
        
        reportConfigs["client_report"] = ReportConfig(
            name = "client_report",
            title = "Reporte de Clientes",
            type = ReportType.BUSINESS,
            format = ReportFormat.EXCEL,
            isEnabled = true,
            description = "Reporte de clientes activos e inactivos"
        )
        
        // Reportes del sistema
        reportConfigs["performance_report"] = ReportConfig(
            name = "performance_report",
            title = "Reporte de Performance",
            type = ReportType.SYSTEM,
            format = ReportFormat.PDF,
            isEnabled = true,
            description = "Reporte de performance del sistema"
        )
        
        // There is no template for this report or for analytics_report. Both pass the config
        // check, yet performReportGeneration returns a failure with Template not found or
        // disabled.
        reportConfigs["error_report"] = ReportConfig(
            name = "error_report",
            title = "Reporte de Errores",
            type = ReportType.SYSTEM,
            format = ReportFormat.CSV,
            isEnabled = true,
            description = "Reporte de errores del sistema"
        )
        
        // Reportes de analytics
        reportConfigs["analytics_report"] = ReportConfig(
            name = "analytics_report",
            title = "Reporte de Analytics",
            type = ReportType.ANALYTICS,
            format = ReportFormat.PDF,
            isEnabled = true,
            description = "Reporte de analytics y métricas"
        )
        
        // Reportes de seguridad
        reportConfigs["security_report"] = ReportConfig(
            name = "security_report",
            title = "Reporte de Seguridad",
            type = ReportType.SECURITY,
            format = ReportFormat.PDF,
            isEnabled = false,
            description = "Reporte de eventos de seguridad"
        )
        
        // Reportes de auditoría
        reportConfigs["audit_report"] = ReportConfig(
            name = "audit_report",
            title = "Reporte de Auditoría",
            type = ReportType.SECURITY,
            format = ReportFormat.PDF,
            isEnabled = false,
            description = "Reporte de auditoría del sistema"
        )
    }
    
    /**
     * Configura plantillas
     */
    private fun setupTemplates() {
        // Plantilla de reporte de préstamos
        reportTemplates["loan_template"] = ReportTemplate(
            name = "loan_template",
            reportName = "loan_report",
            template = """
                === REPORTE DE PRÉSTAMOS ===
                Fecha: {date}
                Período: {period}
                
                --- RESUMEN ---
                Total préstamos: {total_loans}
                Préstamos activos: {active_loans}
                Préstamos completados: {completed_loans}
                Monto total prestado: {total_amount}
                Monto total recuperado: {total_recovered}
                
                --- DETALLES ---
                {loan_details}
                
                --- ESTADÍSTICAS ---
                Tasa de recuperación: {recovery_rate}%
                Tiempo promedio de pago: {avg_payment_time} días
                Préstamo promedio: {avg_loan_amount}
            """.trimIndent(),
            isEnabled = true
        )
        
        // Plantilla de reporte de pagos
        reportTemplates["payment_template"] = ReportTemplate(
            name = "payment_template",
            reportName = "payment_report",
            template = """
                === REPORTE DE PAGOS ===
                Fecha: {date}
                Período: {period}
                
                --- RESUMEN ---
                Total pagos: {total_payments}
                Pagos realizados: {completed_payments}
                Pagos pendientes: {pending_payments}
                Monto total pagado: {total_paid}
                Monto pendiente: {total_pending}
                
                --- DETALLES ---
                {payment_details}
                
                --- ESTADÍSTICAS ---
                Tasa de pago: {payment_rate}%
                Tiempo promedio de pago: {avg_payment_time} días
                Pago promedio: {avg_payment_amount}
            """.trimIndent(),
            isEnabled = true
        )
        
        // Plantilla de reporte de clientes
        reportTemplates["client_template"] = ReportTemplate(
            name = "client_template",
            reportName = "client_report",
            template = """
                === REPORTE DE CLIENTES ===
                Fecha: {date}
                Período: {period}
                
                --- RESUMEN ---
                Total clientes: {total_clients}
                Clientes activos: {active_clients}
                Clientes inactivos: {inactive_clients}
                Nuevos clientes: {new_clients}
                
                --- DETALLES ---
                {client_details}
                
                --- ESTADÍSTICAS ---
                Tasa de actividad: {activity_rate}%
                Cliente promedio: {avg_client_value}
                Segmentación: {client_segmentation}
            """.trimIndent(),
            isEnabled = true
        )
        
        // Plantilla de reporte de performance
        reportTemplates["performance_template"] = ReportTemplate(
            name = "performance_template",
            reportName = "performance_report",
            template = """
                === REPORTE DE PERFORMANCE ===
                Fecha: {date}
                Período: {period}
                
                --- MÉTRICAS DE SISTEMA ---
                Tiempo de respuesta promedio: {avg_response_time}ms
                Uso de memoria: {memory_usage}MB
                Uso de CPU: {cpu_usage}%
                Errores del sistema: {system_errors}
                
                --- MÉTRICAS DE APLICACIÓN ---
                Sesiones activas: {active_sessions}
                Usuarios únicos: {unique_users}
                Transacciones: {transactions}
                Tasa de éxito: {success_rate}%
                
                --- RECOMENDACIONES ---
                {recommendations}
            """.trimIndent(),
            isEnabled = true
        )
    }
    
    /**
     * Configura programaciones
     */
    private fun setupSchedules() {
        // Programación diaria
        reportSchedules["daily_report"] = ReportSchedule(
            name = "daily_report",
            reportName = "loan_report",
            frequency = ScheduleFrequency.DAILY,
            time = "08:00",
            isEnabled = false,
            description = "Reporte diario de préstamos"
        )
        
        // Programación semanal
        reportSchedules["weekly_report"] = ReportSchedule(
            name = "weekly_report",
            reportName = "payment_report",
            frequency = ScheduleFrequency.WEEKLY,
            time = "09:00",
            dayOfWeek = "MONDAY",
            isEnabled = false,
            description = "Reporte semanal de pagos"
        )
        
        // Programación mensual
        reportSchedules["monthly_report"] = ReportSchedule(
            name = "monthly_report",
            reportName = "client_report",
            frequency = ScheduleFrequency.MONTHLY,
            time = "10:00",
            dayOfMonth = 1,
            isEnabled = false,
            description = "Reporte mensual de clientes"
        )
    }
    
    /**
     * Genera un reporte
     */
    suspend fun generateReport(
        reportName: String,
        parameters: Map<String, Any> = emptyMap(),
        format: ReportFormat? = null
    ): ReportResult {
        // Checked before the config lookup, so with reporting off even unknown names get this
        // result, and no metrics are counted.
        if (!isReportingEnabled) {
            return ReportResult(false, "", error = "Reporting disabled")
        }
        
        // A missing config and a disabled one give the same error text, and neither path touches
        // the metrics.
        val config = reportConfigs[reportName] ?: return ReportResult(false, "", error = "Report not found or disabled: $reportName")
        if (!config.isEnabled) {
            return ReportResult(false, "", error = "Report not found or disabled: $reportName")
        }
        
        // Anything thrown below, including from the cache code or from updateReportMetrics, lands
        // in the catch, which counts a failed report.
        return try {
            // Timing starts before the cache lookup. A cache hit, however, returns generationTime
            // 0 and skips updateReportMetrics, so hits are not counted in the statistics.
            val startTime = System.currentTimeMillis()
            val reportId = generateReportId()
            
            // Verificar cache
            // The format is part of the key, so the same report asked in another format is not
            // served from the first format's entry.
            val cacheKey = "${generateCacheKey(reportName, parameters)}_${format ?: config.format}"
            // For loan_report with parameters period=Q1 and a=1 and no format, the key is
            // loan_report_ plus the hash of a=1,period=Q1, then _PDF. The same parameters in any
            // order give the same key.
            val cachedReport = reportCache[cacheKey]
            // An expired entry is not removed here. A successful new generation overwrites it;
            // otherwise it stays until cleanupExpiredCache drops it.
            if (cachedReport != null && !cachedReport.isExpired()) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Reporte obtenido del caché: $reportName")
                // A hit returns the id and content stored with the entry, so repeated calls within
                // the ttl see the same reportId. The data map comes back empty.
                return ReportResult(
                    success = true,
                    reportId = cachedReport.reportId,
                    content = cachedReport.content,
                    format = cachedReport.format,
                    generationTime = 0
                )
            }
            
            // Generar reporte
            val result = performReportGeneration(reportName, parameters, format ?: config.format)
            
            // Covers the cache check and the whole generation, including the switch to the IO
            // dispatcher.
            val generationTime = System.currentTimeMillis() - startTime
            
            // Actualizar métricas
            updateReportMetrics(result, generationTime)
            
            // Guardar en cache
            if (result.success) {
                // Only successes are cached, so a failed report is tried again on the next call.
                // The ttl is the value of cacheExpiration at this moment.
                reportCache[cacheKey] = CachedReport(
                    reportId = result.reportId,
                    content = result.content,
                    format = result.format,
                    timestamp = System.currentTimeMillis(),
                    ttl = cacheExpiration
                )
            }
            
            // The cache entry was stored without a time. Only the returned copy carries the
            // measured generationTime.
            result.copy(generationTime = generationTime)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error generando reporte $reportName: ${e.message}", e)
            
            // reportId is empty, as in the other failure results.
            val errorResult = ReportResult(false, "", error = "Report generation failed: ${e.message}")
            // Counted as a failure with 0 ms. The total count still grows, so this lowers the
            // average time.
            updateReportMetrics(errorResult, 0)
            errorResult
        }
    }
    
    /**
     * Realiza la generación del reporte
     */
    private suspend fun performReportGeneration(
        reportName: String,
        parameters: Map<String, Any>,
        format: ReportFormat
    ): ReportResult {
        // A return@withContext leaves only this block, and the block's value becomes the
        // function's result.
        return withContext(Dispatchers.IO) {
            try {
                // Takes the first template whose reportName matches. After setupTemplates each
                // report has at most one, so the map's scan order does not change the result.
                val template = reportTemplates.values.find { it.reportName == reportName }
                if (template == null || !template.isEnabled) {
                    // A disabled template fails the same way as a missing one, even when the
                    // config is enabled.
                    return@withContext ReportResult(false, "", error = "Template not found or disabled for report: $reportName")
                }
                
                // Obtener datos del reporte
                val data = fetchReportData(reportName, parameters)
                
                // Aplicar plantilla
                val content = processTemplate(template.template, data, parameters)
                
                // Formatear contenido
                val formattedContent = formatReport(content, format)
                
                // generationTime is left at its default of 0, and generateReport fills it in on
                // its copy.
                val reportId = generateReportId()
                
                // The raw data map is returned alongside the content but is not kept in the cache.
                ReportResult(
                    success = true,
                    reportId = reportId,
                    content = formattedContent,
                    format = format,
                    data = data
                )
                
            } catch (e: Exception) {
                // Exceptions here become a failed result instead of being rethrown.
                // generateReport's own catch never sees them, but updateReportMetrics still counts
                // the failure.
                return@withContext ReportResult(false, "", error = "Report generation failed: ${e.message}")
            }
        }
    }
    
    /**
     * Obtiene datos del reporte
     */
    private suspend fun fetchReportData(reportName: String, parameters: Map<String, Any>): Map<String, Any> {
        // Each branch returns a fixed map, and none of the fetch functions reads parameters.
        // Parameters therefore only affect the period line and the cache key. Only the four names
        // that have templates reach this point.
        return when (reportName) {
            "loan_report" -> fetchLoanData(parameters)
            "payment_report" -> fetchPaymentData(parameters)
            "client_report" -> fetchClientData(parameters)
            "performance_report" -> fetchPerformanceData(parameters)
            "error_report" -> fetchErrorData(parameters)
            "analytics_report" -> fetchAnalyticsData(parameters)
            "security_report" -> fetchSecurityData(parameters)
            "audit_report" -> fetchAuditData(parameters)
            else -> emptyMap()
        }
    }
    
    /**
     * Obtiene datos de préstamos
     */
    private suspend fun fetchLoanData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de préstamos
        return mapOf(
            "total_loans" to 150,
            "active_loans" to 120,
            "completed_loans" to 30,
            "total_amount" to 2500000.0,
            "total_recovered" to 1800000.0,
            "recovery_rate" to 72.0,
            "avg_payment_time" to 15,
            "avg_loan_amount" to 16666.67,
            "loan_details" to "Detalles de préstamos..."
        )
    }
    
    /**
     * Obtiene datos de pagos
     */
    private suspend fun fetchPaymentData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de pagos
        return mapOf(
            "total_payments" to 450,
            "completed_payments" to 380,
            "pending_payments" to 70,
            "total_paid" to 1800000.0,
            "total_pending" to 700000.0,
            "payment_rate" to 84.4,
            "avg_payment_time" to 12,
            "avg_payment_amount" to 4736.84,
            "payment_details" to "Detalles de pagos..."
        )
    }
    
    /**
     * Obtiene datos de clientes
     */
    private suspend fun fetchClientData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de clientes
        return mapOf(
            "total_clients" to 85,
            "active_clients" to 70,
            "inactive_clients" to 15,
            "new_clients" to 12,
            "activity_rate" to 82.4,
            "avg_client_value" to 29411.76,
            "client_segmentation" to "Segmentación de clientes...",
            "client_details" to "Detalles de clientes..."
        )
    }
    
    /**
     * Obtiene datos de performance
     */
    private suspend fun fetchPerformanceData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de performance
        return mapOf(
            "avg_response_time" to 250,
            "memory_usage" to 128,
            "cpu_usage" to 45,
            "system_errors" to 5,
            "active_sessions" to 25,
            "unique_users" to 15,
            "transactions" to 1200,
            "success_rate" to 98.5,
            "recommendations" to "Recomendaciones de performance..."
        )
    }
    
    /**
     * Obtiene datos de errores
     */
    private suspend fun fetchErrorData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de errores
        return mapOf(
            "total_errors" to 25,
            "critical_errors" to 2,
            "warning_errors" to 8,
            "info_errors" to 15,
            "error_details" to "Detalles de errores..."
        )
    }
    
    /**
     * Obtiene datos de analytics
     */
    private suspend fun fetchAnalyticsData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de analytics
        return mapOf(
            "total_events" to 5000,
            "total_metrics" to 2500,
            "total_dimensions" to 800,
            "analytics_details" to "Detalles de analytics..."
        )
    }
    
    /**
     * Obtiene datos de seguridad
     */
    private suspend fun fetchSecurityData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de seguridad
        return mapOf(
            "security_events" to 15,
            "threats_detected" to 3,
            "security_details" to "Detalles de seguridad..."
        )
    }
    
    /**
     * Obtiene datos de auditoría
     */
    private suspend fun fetchAuditData(parameters: Map<String, Any>): Map<String, Any> {
        // Simulación de datos de auditoría
        return mapOf(
            "audit_events" to 200,
            "audit_details" to "Detalles de auditoría..."
        )
    }
    
    /**
     * Procesa plantilla
     */
    private fun processTemplate(template: String, data: Map<String, Any>, parameters: Map<String, Any>): String {
        // Plain string substitution in a fixed order: date, then period, then each data key in the
        // map's order. Placeholders with no matching key stay as written, braces included.
        var processedTemplate = template
        
        // Reemplazar placeholders estándar
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared. The
        // pattern is day/month/year with 24-hour time in the default locale.
        processedTemplate = processedTemplate.replace("{date}", dateFormat.format(Date()))
        // Uses the period parameter's toString when present, otherwise the fixed text Último mes.
        // Period is the only parameter read while filling.
        processedTemplate = processedTemplate.replace("{period}", parameters["period"]?.toString() ?: "Último mes")
        
        // Reemplazar datos
        data.forEach { (key, value) ->
            processedTemplate = processedTemplate.replace("{$key}", value.toString())
        }
        
        // Values go through toString, so the Double 72.0 shows as Tasa de recuperación: 72.0% and
        // the Int 150 as Total préstamos: 150.
        return processedTemplate
    }
    
    /**
     * Formatea reporte
     */
    private fun formatReport(content: String, format: ReportFormat): String {
        // The when is exhaustive over the enum, so adding a ReportFormat value will not compile
        // until it gets a branch here.
        return when (format) {
            // Each formatter only prefixes a tag and leaves the text unconverted. For example,
            // content X in PDF becomes PDF_FORMAT: X.
            ReportFormat.PDF -> formatAsPDF(content)
            ReportFormat.EXCEL -> formatAsExcel(content)
            ReportFormat.CSV -> formatAsCSV(content)
            ReportFormat.JSON -> formatAsJSON(content)
            ReportFormat.XML -> formatAsXML(content)
            ReportFormat.HTML -> formatAsHTML(content)
            // TXT returns the filled template unchanged.
            ReportFormat.TXT -> content
        }
    }
    
    /**
     * Formatea como PDF
     */
    private fun formatAsPDF(content: String): String {
        // Simulación de formato PDF
        return "PDF_FORMAT: $content"
    }
    
    /**
     * Formatea como Excel
     */
    private fun formatAsExcel(content: String): String {
        // Simulación de formato Excel
        return "EXCEL_FORMAT: $content"
    }
    
    /**
     * Formatea como CSV
     */
    private fun formatAsCSV(content: String): String {
        // Simulación de formato CSV
        return "CSV_FORMAT: $content"
    }
    
    /**
     * Formatea como JSON
     */
    private fun formatAsJSON(content: String): String {
        // Simulación de formato JSON
        return "JSON_FORMAT: $content"
    }
    
    /**
     * Formatea como XML
     */
    private fun formatAsXML(content: String): String {
        // Simulación de formato XML
        return "XML_FORMAT: $content"
    }
    
    /**
     * Formatea como HTML
     */
    private fun formatAsHTML(content: String): String {
        // Simulación de formato HTML
        return "HTML_FORMAT: $content"
    }
    
    /**
     * Genera ID de reporte
     */
    private fun generateReportId(): String {
        // Milliseconds since the epoch plus a random number from 1000 to 9999 inclusive, for
        // example report_<millis>_4821. The id is not checked against earlier ones.
        return "report_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Genera clave de caché
     */
    private fun generateCacheKey(reportName: String, parameters: Map<String, Any>): String {
        // Sorting by key makes the string independent of map order. Values go through toString, so
        // the number 1 and the text "1" give the same string.
        val paramsStr = parameters.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
        // The key holds the name plus a 32-bit hash of the parameter string, not the string
        // itself.
        return "${reportName}_${paramsStr.hashCode()}"
    }
    
    /**
     * Actualiza métricas de reporting
     */
    private fun updateReportMetrics(result: ReportResult, generationTime: Long) {
        // Called for every generation attempt that gets past the enabled and config checks, but
        // not for cache hits.
        totalReports.incrementAndGet()
        
        if (result.success) {
            successfulReports.incrementAndGet()
        } else {
            failedReports.incrementAndGet()
        }
        
        totalReportTime.addAndGet(generationTime)
        // Integer division of the running total. After times of 100, 200 and 400 ms, the total is
        // 700 and the stored average is 233.
        averageReportTime.set(totalReportTime.get() / totalReports.get())
        
        // Track en analytics
        AnalyticsManager.trackEvent("report_generated", mapOf(
            "success" to result.success,
            "generation_time" to generationTime,
            "timestamp" to System.currentTimeMillis()
        ))
    }
    
    /**
     * Inicia limpieza automática
     */
    private fun startAutoCleanup() {
        // shutdown cancels the scope for good, so a later start needs a new one.
        if (!reportingScope.isActive) reportingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The loop waits a full day before its first pass, so nothing is cleaned in the first 24
        // hours.
        reportingScope.launch {
            // The flag is re-checked only after each wake-up. Cancelling the scope stops the loop
            // during the delay.
            while (isReportingEnabled) {
                try {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms.
                    delay(24 * 60 * 60 * 1000) // 1 día
                    cleanupOldReports()
                    cleanupExpiredCache()
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from shutdown ends the loop instead of being
                    // logged and retried.
                    throw e
                } catch (e: Exception) {
                    // Other errors are logged, and the loop goes on to the next day.
                    Log.e(TAG, "Error en limpieza automática: ${e.message}", e)
                }
            }
        }
    }
    
    /**
     * Limpia reportes antiguos
     */
    private suspend fun cleanupOldReports() {
        try {
            val currentTime = System.currentTimeMillis()
            // A report is dropped once its age, measured from its timestamp, is strictly greater
            // than maxReportAge.
            generatedReports.values.forEach { reportList ->
                reportList.removeAll { report ->
                    currentTime - report.timestamp > maxReportAge
                }
            }
            
            // Logged after every pass, whether or not anything was removed.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Reportes antiguos limpiados")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando reportes antiguos: ${e.message}", e)
        }
    }
    
    /**
     * Limpia caché expirado
     */
    private fun cleanupExpiredCache() {
        try {
            // Removing through the entry view deletes the entries from reportCache itself.
            reportCache.entries.removeAll { entry ->
                entry.value.isExpired()
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Caché expirado limpiado")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando caché expirado: ${e.message}", e)
        }
    }
    
    /**
     * Obtiene estadísticas de reporting
     */
    fun getReportingStats(): ReportingStats {
        // Guards against dividing by zero. For example, 3 successes out of 4 reports gives 75.0.
        val successRate = if (totalReports.get() > 0) {
            (successfulReports.get().toDouble() / totalReports.get()) * 100
        } else 0.0
        
        // Counts are map sizes: eight configs, four templates and three schedules after an enabled
        // initialize. cacheSize includes expired entries that have not yet been cleaned.
        return ReportingStats(
            isReportingEnabled = isReportingEnabled,
            totalReports = totalReports.get(),
            successfulReports = successfulReports.get(),
            failedReports = failedReports.get(),
            successRate = successRate,
            averageReportTime = averageReportTime.get(),
            totalReportTime = totalReportTime.get(),
            reportsCount = reportConfigs.size,
            templatesCount = reportTemplates.size,
            schedulesCount = reportSchedules.size,
            cacheSize = reportCache.size,
            isAutoGenerationEnabled = isAutoGenerationEnabled.get(),
            isEmailDeliveryEnabled = isEmailDeliveryEnabled.get()
        )
    }
    
    /**
     * Configura reporting
     */
    fun configureReporting(
        autoGenerationEnabled: Boolean = false,
        emailDeliveryEnabled: Boolean = false,
        maxReportAge: Long = 30L * 24 * 60 * 60 * 1000,
        cacheExpiration: Long = 60L * 60 * 1000
    ) {
        // The flags are set atomically, but the two limits below are plain fields assigned one
        // after the other.
        isAutoGenerationEnabled.set(autoGenerationEnabled)
        isEmailDeliveryEnabled.set(emailDeliveryEnabled)
        // Calling with no arguments restores the defaults, which match the initial values of 30
        // days and one hour.
        this.maxReportAge = maxReportAge
        // Entries already cached keep their old ttl.
        this.cacheExpiration = cacheExpiration
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración de reportes actualizada")
    }
    
    /**
     * Detiene el sistema de reportes
     */
    fun shutdown() {
        // This ends the cleanup loop; a later initialize with reporting enabled makes a new scope
        // and starts it again. isReportingEnabled is left as it was, so generateReport still
        // answers.
        reportingScope.cancel()
        // Configs, cached reports and statistics stay in memory after this call.
        Log.d(TAG, "📋 ReportingManager detenido")
    }
}
