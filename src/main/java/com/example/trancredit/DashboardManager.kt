/*
 * Keeps a fixed catalogue of dashboards, widgets and grid layouts in concurrent maps, and answers
 * requests for a dashboard's data with a DashboardResult that is cached by dashboard name plus
 * parameters. Calling initialize with enableDashboard true fills the catalogue and starts a
 * coroutine loop that regenerates every enabled dashboard at each interval; with false nothing is
 * filled and getDashboardData refuses every request. A request passes the enabled checks, then
 * tries the cache, and otherwise runs performDashboardGeneration on the IO dispatcher, which
 * merges per-dashboard figures with the shared widget figures and attaches the matching layout
 * JSON. Each recorded outcome bumps the atomic counters and sends an analytics event.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manager de dashboards para la aplicación
 * ACTIVABLE/DESACTIVABLE según necesidades de desarrollo
 */
object DashboardManager {

    /**
     * Tag for the android.util.Log calls; DebugManager calls pass their own "DashboardManager"
     * string instead.
     */
    private const val TAG = "DashboardManager"
    /**
     * Master gate read at the start of getDashboardData and reported by getDashboardStats; only
     * initialize assigns it here, so it stays false until initialize(context, true) runs.
     */
    internal var isDashboardEnabled = false
    /**
     * Main dispatcher with SupervisorJob; shutdown cancels it and initialize makes a new one.
     */
    private var dashboardScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Configuración de dashboards
    private val dashboardConfigs = ConcurrentHashMap<String, DashboardConfig>()
    /**
     * Keyed by widget name. The layouts' "widget" entries name these keys, but nothing here checks
     * that a layout only uses widgets that exist or are enabled.
     */
    private val widgetConfigs = ConcurrentHashMap<String, WidgetConfig>()
    /**
     * Keyed by layout name ("main_layout"), not by dashboard name, so performDashboardGeneration
     * has to scan values and match on dashboardName.
     */
    internal val layoutConfigs = ConcurrentHashMap<String, LayoutConfig>()

    // Datos de dashboard
    private val dashboardData = ConcurrentHashMap<String, List<DashboardData>>()
    private val widgetData = ConcurrentHashMap<String, List<WidgetData>>()

    // Cache de dashboards
    private val dashboardCache = ConcurrentHashMap<String, CachedDashboard>()

    // Métricas
    private val totalDashboards = AtomicLong(0)
    /**
     * totalDashboards counts every outcome passed to updateDashboardMetrics, and each call also
     * adds one to exactly one of totalViews or dashboardErrors. So totalDashboards equals
     * totalViews plus dashboardErrors, for example 5 successes and 2 failures give 7.
     */
    private val totalWidgets = AtomicLong(0)
    private val totalViews = AtomicLong(0)
    private val dashboardErrors = AtomicLong(0)

    // Configuración
    private val isRealTimeEnabled = AtomicBoolean(false)
    /**
     * Read by the refresh loop on each wake-up. When it is false the loop keeps sleeping and
     * waking but skips refreshAllDashboards.
     */
    internal val isAutoRefreshEnabled = AtomicBoolean(true)
    /**
     * Milliseconds passed to delay in startAutoRefresh; with the default, a dashboard is
     * regenerated about every 30 s once its cache entry has expired.
     */
    internal var refreshInterval = 30_000L // 30 segundos
    /**
     * Milliseconds copied into each new CachedDashboard as its ttl. Changing it leaves entries
     * that are already cached with the ttl they were stored with.
     */
    private var cacheExpiration = 60_000L // 1 minuto

    /**
     * Inicializa el manager de dashboards
     */
    fun initialize(context: Context, enableDashboard: Boolean = false) {
        // Set first, so a call with false also turns off request handling after an earlier enabled
        // start. It does not stop a refresh loop that is already running.
        isDashboardEnabled = enableDashboard

        // The three setup calls put fixed keys into the maps, so a repeated call overwrites the
        // same entries instead of adding duplicates.
        if (isDashboardEnabled) {
            setupDashboards()
            setupWidgets()
            setupLayouts()
            // CoroutineScope.isActive is false once shutdown has cancelled the scope's Job.
            // Without this swap, startAutoRefresh would launch into a cancelled scope and the loop
            // would never run.
            if (!dashboardScope.isActive) dashboardScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
            startAutoRefresh()
            Log.d(TAG, "📊 DashboardManager inicializado")
        } else {
            Log.d(TAG, "📊 DashboardManager inicializado en modo PRODUCTION")
        }
    }

    /**
     * Configura dashboards
     */
    private fun setupDashboards() {
        // Dashboard principal
        dashboardConfigs["main_dashboard"] = DashboardConfig(
            name = "main_dashboard",
            title = "Dashboard Principal",
            type = DashboardType.MAIN,
            isEnabled = true,
            description = "Dashboard principal con métricas clave"
        )

        // Dashboard de préstamos
        dashboardConfigs["loan_dashboard"] = DashboardConfig(
            name = "loan_dashboard",
            title = "Dashboard de Préstamos",
            type = DashboardType.BUSINESS,
            isEnabled = true,
            description = "Dashboard específico para préstamos"
        )

        // Dashboard de pagos
        dashboardConfigs["payment_dashboard"] = DashboardConfig(
            name = "payment_dashboard",
            title = "Dashboard de Pagos",
            type = DashboardType.BUSINESS,
            isEnabled = true,
            description = "Dashboard específico para pagos"
        )

        // Dashboard de clientes
        dashboardConfigs["client_dashboard"] = DashboardConfig(
            name = "client_dashboard",
            title = "Dashboard de Clientes",
            type = DashboardType.BUSINESS,
            isEnabled = true,
            description = "Dashboard específico para clientes"
        )

        // Dashboard de performance
        dashboardConfigs["performance_dashboard"] = DashboardConfig(
            name = "performance_dashboard",
            title = "Dashboard de Performance",
            type = DashboardType.SYSTEM,
            isEnabled = true,
            description = "Dashboard de métricas de sistema"
        )

        // Dashboard de analytics
        dashboardConfigs["analytics_dashboard"] = DashboardConfig(
            name = "analytics_dashboard",
            title = "Dashboard de Analytics",
            type = DashboardType.ANALYTICS,
            isEnabled = false,
            description = "Dashboard de analytics avanzados"
        )

        // Dashboard de seguridad
        dashboardConfigs["security_dashboard"] = DashboardConfig(
            name = "security_dashboard",
            title = "Dashboard de Seguridad",
            type = DashboardType.SECURITY,
            isEnabled = false,
            description = "Dashboard de eventos de seguridad"
        )
    }

    /**
     * Configura widgets
     */
    private fun setupWidgets() {
        // Widget de métricas básicas
        widgetConfigs["basic_metrics"] = WidgetConfig(
            name = "basic_metrics",
            title = "Métricas Básicas",
            type = WidgetType.METRIC,
            size = WidgetSize.MEDIUM,
            isEnabled = true,
            description = "Widget de métricas básicas del sistema"
        )

        // Widget de gráfico de líneas
        widgetConfigs["line_chart"] = WidgetConfig(
            name = "line_chart",
            title = "Gráfico de Líneas",
            type = WidgetType.CHART,
            size = WidgetSize.LARGE,
            chartType = ChartType.LINE,
            isEnabled = true,
            description = "Widget de gráfico de líneas"
        )

        // Widget de gráfico de barras
        widgetConfigs["bar_chart"] = WidgetConfig(
            name = "bar_chart",
            title = "Gráfico de Barras",
            type = WidgetType.CHART,
            size = WidgetSize.LARGE,
            chartType = ChartType.BAR,
            isEnabled = true,
            description = "Widget de gráfico de barras"
        )

        // Widget de gráfico circular
        widgetConfigs["pie_chart"] = WidgetConfig(
            name = "pie_chart",
            title = "Gráfico Circular",
            type = WidgetType.CHART,
            size = WidgetSize.MEDIUM,
            chartType = ChartType.PIE,
            isEnabled = true,
            description = "Widget de gráfico circular"
        )

        // Widget de tabla
        widgetConfigs["data_table"] = WidgetConfig(
            name = "data_table",
            title = "Tabla de Datos",
            type = WidgetType.TABLE,
            size = WidgetSize.LARGE,
            isEnabled = true,
            description = "Widget de tabla de datos"
        )

        // Widget de indicador
        widgetConfigs["indicator"] = WidgetConfig(
            name = "indicator",
            title = "Indicador",
            type = WidgetType.INDICATOR,
            size = WidgetSize.SMALL,
            isEnabled = true,
            description = "Widget de indicador"
        )

        // Widget de lista
        widgetConfigs["list_widget"] = WidgetConfig(
            name = "list_widget",
            title = "Lista",
            type = WidgetType.LIST,
            size = WidgetSize.MEDIUM,
            isEnabled = true,
            description = "Widget de lista"
        )

        // Widget de mapa
        widgetConfigs["map_widget"] = WidgetConfig(
            name = "map_widget",
            title = "Mapa",
            type = WidgetType.MAP,
            size = WidgetSize.LARGE,
            isEnabled = false,
            description = "Widget de mapa"
        )
    }

    /**
     * Configura layouts
     */
    private fun setupLayouts() {
        // Layout principal
        layoutConfigs["main_layout"] = LayoutConfig(
            name = "main_layout",
            dashboardName = "main_dashboard",
            layout = """
                [
                    {"widget": "basic_metrics", "position": {"x": 0, "y": 0, "width": 6, "height": 3}},
                    {"widget": "line_chart", "position": {"x": 6, "y": 0, "width": 6, "height": 3}},
                    {"widget": "bar_chart", "position": {"x": 0, "y": 3, "width": 6, "height": 3}},
                    {"widget": "data_table", "position": {"x": 6, "y": 3, "width": 6, "height": 3}}
                ]
            """.trimIndent(),
            isEnabled = true
        )

        // Layout de préstamos
        layoutConfigs["loan_layout"] = LayoutConfig(
            name = "loan_layout",
            dashboardName = "loan_dashboard",
            layout = """
                [
                    {"widget": "indicator", "position": {"x": 0, "y": 0, "width": 3, "height": 2}},
                    {"widget": "indicator", "position": {"x": 3, "y": 0, "width": 3, "height": 2}},
                    {"widget": "indicator", "position": {"x": 6, "y": 0, "width": 3, "height": 2}},
                    {"widget": "indicator", "position": {"x": 9, "y": 0, "width": 3, "height": 2}},
                    {"widget": "line_chart", "position": {"x": 0, "y": 2, "width": 6, "height": 4}},
                    {"widget": "pie_chart", "position": {"x": 6, "y": 2, "width": 6, "height": 4}},
                    {"widget": "data_table", "position": {"x": 0, "y": 6, "width": 12, "height": 4}}
                ]
            """.trimIndent(),
            isEnabled = true
        )

        // Layout de pagos
        layoutConfigs["payment_layout"] = LayoutConfig(
            name = "payment_layout",
            dashboardName = "payment_dashboard",
            layout = """
                [
                    {"widget": "basic_metrics", "position": {"x": 0, "y": 0, "width": 4, "height": 3}},
                    {"widget": "bar_chart", "position": {"x": 4, "y": 0, "width": 4, "height": 3}},
                    {"widget": "pie_chart", "position": {"x": 8, "y": 0, "width": 4, "height": 3}},
                    {"widget": "data_table", "position": {"x": 0, "y": 3, "width": 12, "height": 5}},
                    {"widget": "list_widget", "position": {"x": 0, "y": 8, "width": 12, "height": 2}}
                ]
            """.trimIndent(),
            isEnabled = true
        )

        // Layout de performance
        layoutConfigs["performance_layout"] = LayoutConfig(
            name = "performance_layout",
            dashboardName = "performance_dashboard",
            layout = """
                [
                    {"widget": "indicator", "position": {"x": 0, "y": 0, "width": 2, "height": 2}},
                    {"widget": "indicator", "position": {"x": 2, "y": 0, "width": 2, "height": 2}},
                    {"widget": "indicator", "position": {"x": 4, "y": 0, "width": 2, "height": 2}},
                    {"widget": "indicator", "position": {"x": 6, "y": 0, "width": 2, "height": 2}},
                    {"widget": "indicator", "position": {"x": 8, "y": 0, "width": 2, "height": 2}},
                    {"widget": "indicator", "position": {"x": 10, "y": 0, "width": 2, "height": 2}},
                    {"widget": "line_chart", "position": {"x": 0, "y": 2, "width": 6, "height": 4}},
                    {"widget": "bar_chart", "position": {"x": 6, "y": 2, "width": 6, "height": 4}},
                    {"widget": "data_table", "position": {"x": 0, "y": 6, "width": 12, "height": 4}}
                ]
            """.trimIndent(),
            isEnabled = true
        )
    }

    /**
     * Obtiene datos de dashboard
     */
    suspend fun getDashboardData(dashboardName: String, parameters: Map<String, Any> = emptyMap()): DashboardResult {
        // The early returns here and at the config check come before the try, so they skip
        // updateDashboardMetrics and leave the counters and analytics untouched.
        if (!isDashboardEnabled) {
            return DashboardResult(false, "", error = "Dashboard disabled")
        }

        // Unknown names and configs with isEnabled false get the same error. analytics_dashboard
        // and security_dashboard are set up disabled, so both are refused here even though
        // fetchDashboardData has branches for them.
        val config = dashboardConfigs[dashboardName]
        if (config == null || !config.isEnabled) {
            return DashboardResult(false, "", error = "Dashboard not found or disabled: $dashboardName")
        }

        return try {
            // The same dashboard with the same parameters in any order maps to one key, so such
            // calls share a cache entry.
            val cacheKey = generateCacheKey(dashboardName, parameters)

            // Verificar cache
            val cachedDashboard = dashboardCache[cacheKey]
            // An expired entry is not removed. It stays in dashboardCache until a successful
            // regeneration under the same key overwrites it, and it is still counted in cacheSize.
            if (cachedDashboard != null && !cachedDashboard.isExpired()) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, "DashboardManager", "Dashboard obtenido del caché: $dashboardName")
                // A hit rebuilds the result from the stored id, data and layout only. widgets is
                // left empty and generationTime is 0, and repeated hits return the same
                // dashboardId.
                return DashboardResult(true, cachedDashboard.dashboardId, cachedDashboard.data, cachedDashboard.layout)
                    .also { updateDashboardMetrics(it) }
            }

            // Generar dashboard
            val result = performDashboardGeneration(dashboardName, parameters)
            // Metrics are recorded before caching, so a failed generation is counted as an error
            // and is never stored. The next request tries again.
            updateDashboardMetrics(result)

            // Cachear si fue exitoso
            if (result.success) {
                // The entry is stamped with the current time and the ttl in force now. With the 60
                // 000 ms default, a request 30 000 ms later is answered from this entry.
                dashboardCache[cacheKey] = CachedDashboard(
                    dashboardId = result.dashboardId,
                    data = result.data,
                    layout = result.layout,
                    timestamp = System.currentTimeMillis(),
                    ttl = cacheExpiration
                )
            }

            result

        } catch (e: Exception) {
            // Reached only for exceptions thrown outside performDashboardGeneration's own try, for
            // example while building the cache key or recording metrics, because generation errors
            // already come back as a failed DashboardResult.
            Log.e(TAG, "Error obteniendo datos del dashboard $dashboardName: ${e.message}", e)
            val result = DashboardResult(false, "", error = "Dashboard generation failed: ${e.message}")
            // Cache hits, generated results and this exception path each record the counters and
            // the analytics event once.
            updateDashboardMetrics(result)
            result
        }
    }

    /**
     * Realiza la generación del dashboard
     */
    private suspend fun performDashboardGeneration(dashboardName: String, parameters: Map<String, Any>): DashboardResult {
        // Runs on the IO dispatcher, so the Main-dispatcher refresh loop and callers on the main
        // thread suspend here instead of blocking.
        return withContext(Dispatchers.IO) {
            // Created before the try, so even a failed generation returns the id it would have
            // used, unlike the other failure results, which carry an empty id.
            val dashboardId = generateDashboardId()

            try {
                // Obtener datos del dashboard
                val dashboardData = fetchDashboardData(dashboardName, parameters)
                // Both fetches run one after the other in this coroutine. dashboardName is passed
                // on, but the widget map that comes back is the same for every dashboard.
                val widgetData = fetchWidgetData(dashboardName, parameters)

                // Obtener layout
                val layout = layoutConfigs.values.find { it.dashboardName == dashboardName }?.layout ?: ""

                // Combinar datos
                val combinedData = combineDashboardData(dashboardData, widgetData)

                // On success, data holds the merged map and widgets holds the widget map again on
                // its own. layout is the first LayoutConfig whose dashboardName matches, or an
                // empty string: client_dashboard has no layout, so its result has layout "".
                DashboardResult(
                    success = true,
                    dashboardId = dashboardId,
                    data = combinedData,
                    layout = layout,
                    widgets = widgetData,
                    generationTime = System.currentTimeMillis()
                )

            } catch (e: Exception) {
                // The exception message becomes the error text, and "Unknown error" is used when
                // the message is null.
                DashboardResult(false, dashboardId, error = e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Obtiene datos específicos del dashboard
     */
    internal suspend fun fetchDashboardData(dashboardName: String, parameters: Map<String, Any>): Map<String, Any> {
        // Exact string match on the dashboard key. Any other name gives an empty map rather than
        // an error, and getDashboardData already refuses such names before generation.
        return when (dashboardName) {
            "main_dashboard" -> fetchMainDashboardData(parameters)
            "loan_dashboard" -> fetchLoanDashboardData(parameters)
            "payment_dashboard" -> fetchPaymentDashboardData(parameters)
            "client_dashboard" -> fetchClientDashboardData(parameters)
            "performance_dashboard" -> fetchPerformanceDashboardData(parameters)
            "analytics_dashboard" -> fetchAnalyticsDashboardData(parameters)
            "security_dashboard" -> fetchSecurityDashboardData(parameters)
            else -> emptyMap()
        }
    }

    /**
     * Obtiene datos del dashboard principal
     */
    private suspend fun fetchMainDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // Returns the same literal figures on every call, whatever parameters holds. The keys do
        // not overlap with fetchWidgetData's keys, so the merged main result has 8 + 7 = 15
        // entries.
        return mapOf(
            "total_loans" to 150,
            "total_payments" to 450,
            "total_clients" to 85,
            "total_revenue" to 1800000.0,
            "active_loans" to 120,
            "pending_payments" to 70,
            "new_clients" to 12,
            "recovery_rate" to 72.0
        )
    }

    /**
     * Obtiene datos del dashboard de préstamos
     */
    private suspend fun fetchLoanDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // The literals agree with each other: 120 active + 30 completed = 150 loans, 2 500 000 /
        // 150 ≈ 16 666.67 average, and 1 800 000 / 2 500 000 = 72 % recovery.
        return mapOf(
            "total_loans" to 150,
            "active_loans" to 120,
            "completed_loans" to 30,
            "total_amount" to 2500000.0,
            "total_recovered" to 1800000.0,
            "recovery_rate" to 72.0,
            "avg_loan_amount" to 16666.67,
            "avg_loan_duration" to 45
        )
    }

    /**
     * Obtiene datos del dashboard de pagos
     */
    private suspend fun fetchPaymentDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // The literals agree with each other: 380 completed + 70 pending = 450 payments, 380 / 450
        // ≈ 84.4 % payment_rate, and 1 800 000 / 380 ≈ 4 736.84 average.
        return mapOf(
            "total_payments" to 450,
            "completed_payments" to 380,
            "pending_payments" to 70,
            "total_paid" to 1800000.0,
            "total_pending" to 700000.0,
            "payment_rate" to 84.4,
            "avg_payment_amount" to 4736.84,
            "avg_payment_time" to 12
        )
    }

    /**
     * Obtiene datos del dashboard de clientes
     */
    private suspend fun fetchClientDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // The literals agree with each other: 70 active + 15 inactive = 85, 70 / 85 ≈ 82.4 %
        // activity_rate, 2 500 000 / 85 ≈ 29 411.76, and segmentation 25 + 45 + 15 = 85.
        return mapOf(
            "total_clients" to 85,
            "active_clients" to 70,
            "inactive_clients" to 15,
            "new_clients" to 12,
            "activity_rate" to 82.4,
            "avg_client_value" to 29411.76,
            "client_segmentation" to mapOf(
                "premium" to 25,
                "standard" to 45,
                "basic" to 15
            )
        )
    }

    /**
     * Obtiene datos del dashboard de performance
     */
    private suspend fun fetchPerformanceDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // Same literal map on every call, with mixed Int and Double values. Callers reading it
        // have to cast each entry to the type they expect.
        return mapOf(
            "avg_response_time" to 250,
            "memory_usage" to 128,
            "cpu_usage" to 45,
            "system_errors" to 5,
            "active_sessions" to 25,
            "unique_users" to 15,
            "transactions" to 1200,
            "success_rate" to 98.5
        )
    }

    /**
     * Obtiene datos del dashboard de analytics
     */
    private suspend fun fetchAnalyticsDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // Reached only through direct calls, because getDashboardData refuses analytics_dashboard
        // while its config is disabled.
        return mapOf(
            "total_events" to 5000,
            "total_metrics" to 2500,
            "total_dimensions" to 800,
            "analytics_insights" to "Insights de analytics..."
        )
    }

    /**
     * Obtiene datos del dashboard de seguridad
     */
    private suspend fun fetchSecurityDashboardData(parameters: Map<String, Any>): Map<String, Any> {
        // Like the analytics branch, reached only through direct calls while security_dashboard's
        // config stays disabled.
        return mapOf(
            "security_events" to 15,
            "threats_detected" to 3,
            "security_score" to 85,
            "security_insights" to "Insights de seguridad..."
        )
    }

    /**
     * Obtiene datos de widgets
     */
    internal suspend fun fetchWidgetData(dashboardName: String, parameters: Map<String, Any>): Map<String, Any> {
        // One map keyed by widget name, matching the widgetConfigs keys except map_widget. Each
        // value has its own shape: chart widgets hold a "data" list of small maps, and data_table
        // holds "columns" and "rows".
        return mapOf(
            "basic_metrics" to mapOf(
                "value1" to 150,
                "value2" to 450,
                "value3" to 85,
                "value4" to 1800000.0
            ),
            "line_chart" to mapOf(
                "data" to listOf(
                    mapOf("x" to "Ene", "y" to 100),
                    mapOf("x" to "Feb", "y" to 120),
                    mapOf("x" to "Mar", "y" to 110),
                    mapOf("x" to "Abr", "y" to 130),
                    mapOf("x" to "May", "y" to 140)
                )
            ),
            "bar_chart" to mapOf(
                "data" to listOf(
                    mapOf("category" to "Préstamos", "value" to 150),
                    mapOf("category" to "Pagos", "value" to 450),
                    mapOf("category" to "Clientes", "value" to 85)
                )
            ),
            "pie_chart" to mapOf(
                "data" to listOf(
                    mapOf("label" to "Activos", "value" to 120),
                    mapOf("label" to "Completados", "value" to 30)
                )
            ),
            "data_table" to mapOf(
                "columns" to listOf("ID", "Nombre", "Monto", "Estado"),
                "rows" to listOf(
                    listOf("1", "Préstamo 1", "10000", "Activo"),
                    listOf("2", "Préstamo 2", "15000", "Completado"),
                    listOf("3", "Préstamo 3", "20000", "Activo")
                )
            ),
            "indicator" to mapOf(
                "value" to 72.0,
                "status" to "good",
                "trend" to "up"
            ),
            "list_widget" to mapOf(
                "items" to listOf("Item 1", "Item 2", "Item 3", "Item 4")
            )
        )
    }

    /**
     * Combina datos del dashboard y widgets
     */
    internal fun combineDashboardData(dashboardData: Map<String, Any>, widgetData: Map<String, Any>): Map<String, Any> {
        // Map plus keeps every entry of both maps, and for a shared key the widget value wins.
        // With the shown maps no key is shared.
        return dashboardData + widgetData
    }

    /**
     * Genera ID de dashboard
     */
    internal fun generateDashboardId(): String {
        // Both ends of 1000..9999 are included, so the suffix is always four digits, giving ids
        // like "dashboard_<millis>_4821".
        return "dashboard_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }

    /**
     * Genera clave de caché
     */
    private fun generateCacheKey(dashboardName: String, parameters: Map<String, Any>): String {
        // Sorting by key makes the key independent of map order: {b=2, a=1} becomes "a=1,b=2".
        // Values go in through toString, so only their text form counts.
        val paramsString = parameters.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
        // Only the hash of the parameter string goes into the key, so for example
        // "loan_dashboard_" followed by that Int hash.
        return "${dashboardName}_${paramsString.hashCode()}"
    }

    /**
     * Actualiza métricas de dashboard
     */
    private fun updateDashboardMetrics(result: DashboardResult) {
        // Called once per recorded outcome: cache hit, generated result or caught exception. It
        // also sends a "dashboard_viewed" event to AnalyticsManager with the success flag and the
        // current time.
        totalDashboards.incrementAndGet()

        if (result.success) {
            totalViews.incrementAndGet()
        } else {
            dashboardErrors.incrementAndGet()
        }

        // Tracking en analytics
        AnalyticsManager.trackEvent("dashboard_viewed", mapOf(
            "success" to result.success,
            "timestamp" to System.currentTimeMillis()
        ))
    }

    /**
     * Inicia refresh automático
     */
    private fun startAutoRefresh() {
        // Launched on the Main dispatcher under the SupervisorJob. delay suspends without blocking
        // the main thread, and the heavy part moves to IO inside performDashboardGeneration.
        dashboardScope.launch {
            while (true) {
                // refreshInterval and isAutoRefreshEnabled are read again every cycle, so a new
                // value takes effect from the next cycle. The loop runs until dashboardScope is
                // cancelled.
                kotlinx.coroutines.delay(refreshInterval)
                // The flag is checked after the sleep, so turning it off takes effect at the next
                // wake-up without stopping the loop.
                if (isAutoRefreshEnabled.get()) refreshAllDashboards()
            }
        }
    }

    /**
     * Refresca todos los dashboards
     */
    internal suspend fun refreshAllDashboards() {
        try {
            // With the shown setup, five configs pass the filter: main, loan, payment, client and
            // performance. Each refresh goes through the full request path, so a cycle normally
            // adds five to totalDashboards.
            dashboardConfigs.values.filter { it.isEnabled }.forEach { dashboard ->
                refreshDashboard(dashboard.name)
            }
            // Logged after the loop even when some dashboards failed, because refreshDashboard
            // catches its own exceptions and does not report failed results.
            DebugManager.log(DebugManager.LogLevel.DEBUG, "DashboardManager", "Dashboards actualizados automáticamente")
        } catch (e: Exception) {
            // Catches exceptions thrown while iterating or logging, so the refresh loop in
            // startAutoRefresh survives a bad cycle.
            Log.e(TAG, "Error actualizando dashboards: ${e.message}", e)
        }
    }

    /**
     * Refresca dashboard específico
     */
    private suspend fun refreshDashboard(dashboardName: String) {
        try {
            // Uses an empty parameter map, so the refresh shares cache entries with callers that
            // pass no parameters. Within the cache lifetime the refresh is a cache hit and does
            // not regenerate.
            val result = getDashboardData(dashboardName)
            // Failed results are ignored here and only counted by getDashboardData's metrics.
            if (result.success) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, "DashboardManager", "Dashboard $dashboardName actualizado")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error actualizando dashboard $dashboardName: ${e.message}", e)
        }
    }

    /**
     * Obtiene estadísticas de dashboard
     */
    fun getDashboardStats(): DashboardStats {
        // Each field is read on its own, so under concurrent requests the counters in one snapshot
        // may come from slightly different moments.
        return DashboardStats(
            isDashboardEnabled = isDashboardEnabled,
            totalDashboards = totalDashboards.get(),
            totalWidgets = totalWidgets.get(),
            totalViews = totalViews.get(),
            dashboardErrors = dashboardErrors.get(),
            dashboardsCount = dashboardConfigs.size,
            widgetsCount = widgetConfigs.size,
            layoutsCount = layoutConfigs.size,
            cacheSize = dashboardCache.size,
            isRealTimeEnabled = isRealTimeEnabled.get(),
            isAutoRefreshEnabled = isAutoRefreshEnabled.get()
        )
    }

    /**
     * Habilita/deshabilita características de dashboard
     */
    fun configureDashboards(
        realTimeEnabled: Boolean = false,
        autoRefreshEnabled: Boolean = true,
        refreshInterval: Long = 30_000L,
        cacheExpiration: Long = 60_000L
    ) {
        // All four parameters have defaults, so a call such as configureDashboards(realTimeEnabled
        // = true) also resets the interval to 30 000 ms, the cache lifetime to 60 000 ms and
        // auto-refresh to on.
        isRealTimeEnabled.set(realTimeEnabled)
        isAutoRefreshEnabled.set(autoRefreshEnabled)
        // this. is needed because the parameters shadow the fields. The new interval applies after
        // the delay already in progress ends.
        this.refreshInterval = refreshInterval
        this.cacheExpiration = cacheExpiration

        DebugManager.log(DebugManager.LogLevel.DEBUG, "DashboardManager", "Configuración de dashboards actualizada")
    }

    /**
     * Detiene el manager de dashboards
     */
    fun shutdown() {
        // Once cancelled, the scope never runs new launches, so a later initialize call makes a
        // new one to restart auto-refresh.
        dashboardScope.cancel()
        // Only the refresh loop stops. isDashboardEnabled, the configs and the cache are kept, so
        // getDashboardData keeps answering after shutdown.
        Log.d(TAG, "📊 DashboardManager detenido")
    }

    // Data classes
    data class DashboardConfig(
        val name: String,
        val title: String,
        val type: DashboardType,
        val isEnabled: Boolean,
        val description: String
    )

    /**
     * chartType is set only for the CHART widgets (LINE, BAR, PIE) and stays null for the others.
     */
    data class WidgetConfig(
        val name: String,
        val title: String,
        val type: WidgetType,
        val size: WidgetSize,
        val chartType: ChartType? = null,
        val isEnabled: Boolean,
        val description: String
    )

    /**
     * layout holds a JSON array of widget placements on a 12-column grid. Each row's widths add up
     * to 12, for example 6 + 6 or 3 + 3 + 3 + 3, and y grows by the height of the row above.
     */
    data class LayoutConfig(
        val name: String,
        val dashboardName: String,
        val layout: String, // JSON
        val isEnabled: Boolean
    )

    /**
     * Element type of the dashboardData map field; the generation path returns plain maps instead
     * of building these.
     */
    data class DashboardData(
        val dashboardId: String,
        val dashboardName: String,
        val data: Map<String, Any>,
        val timestamp: Long
    )

    /**
     * Element type of the widgetData map field, with the same shape as DashboardData but keyed to
     * one widget.
     */
    data class WidgetData(
        val widgetId: String,
        val widgetName: String,
        val data: Map<String, Any>,
        val timestamp: Long
    )

    /**
     * ttl is stored per entry, so each entry keeps the cacheExpiration that was in force when it
     * was written.
     */
    data class CachedDashboard(
        val dashboardId: String,
        val data: Map<String, Any>,
        val layout: String,
        val timestamp: Long,
        val ttl: Long
    ) {
        /**
         * Strictly greater than, so an entry stored at t = 1 000 with ttl 60 000 is still valid at
         * t = 61 000 and expired from t = 61 001.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttl
    }

    /**
     * The defaults let failure results give only success, dashboardId and error, and the cache-hit
     * path leaves widgets and generationTime at their defaults. error stays null on every success.
     */
    data class DashboardResult(
        val success: Boolean,
        val dashboardId: String,
        val data: Map<String, Any> = emptyMap(),
        val layout: String = "",
        val widgets: Map<String, Any> = emptyMap(),
        val generationTime: Long = 0,
        val error: String? = null
    )

    /**
     * Flat, read-only snapshot built by getDashboardStats. The Int counts are map sizes and the
     * Long counts are the atomic counters.
     */
    data class DashboardStats(
        val isDashboardEnabled: Boolean,
        val totalDashboards: Long,
        val totalWidgets: Long,
        val totalViews: Long,
        val dashboardErrors: Long,
        val dashboardsCount: Int,
        val widgetsCount: Int,
        val layoutsCount: Int,
        val cacheSize: Int,
        val isRealTimeEnabled: Boolean,
        val isAutoRefreshEnabled: Boolean
    )

    // Enums
    enum class DashboardType {
        MAIN,           // Dashboard principal
        BUSINESS,       // Dashboard de negocio
        SYSTEM,         // Dashboard de sistema
        ANALYTICS,      // Dashboard de analytics
        SECURITY        // Dashboard de seguridad
    }

    /**
     * Only the MAP widget, map_widget, is set up with isEnabled false.
     */
    enum class WidgetType {
        METRIC,         // Widget de métricas
        CHART,          // Widget de gráfico
        TABLE,          // Widget de tabla
        INDICATOR,      // Widget de indicador
        LIST,           // Widget de lista
        MAP             // Widget de mapa
    }

    /**
     * setupWidgets assigns LINE, BAR and PIE.
     */
    enum class ChartType {
        LINE,           // Gráfico de líneas
        BAR,            // Gráfico de barras
        PIE,            // Gráfico circular
        AREA,           // Gráfico de área
        SCATTER         // Gráfico de dispersión
    }

    /**
     * setupWidgets assigns SMALL, MEDIUM and LARGE; the layouts set the actual grid size through
     * width and height.
     */
    enum class WidgetSize {
        SMALL,          // Pequeño
        MEDIUM,         // Mediano
        LARGE,          // Grande
        EXTRA_LARGE     // Extra grande
    }
}
