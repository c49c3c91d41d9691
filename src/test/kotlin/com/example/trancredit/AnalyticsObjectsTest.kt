/*
 * Robolectric unit tests that drive the app's analytics singletons through their public calls.
 * They check counters, computed values, report text and whether background loops restart. Because
 * the objects keep state across tests, several tests undo what they change, such as real-time
 * forwarding or refresh intervals. Tests of background loops poll with esperar and then assert the
 * same condition, so a wait that times out ends in a failed assertion.
 */
package com.example.trancredit

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * AnalyticsManager, MetricsManager, MetricsCollector, InsightsManager, PerformanceAnalytics,
 * UserBehaviorTracker, ReportingManager, DashboardManager and AnalyticsDashboard, each initialized
 * with its flag on. The objects are process-wide, so counters are read as differences.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsObjectsTest {
    /**
     * A getter, so each access asks ApplicationProvider again.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun analyticsManagerCountsConfiguredEventsAndMetricsOnly() {
        AnalyticsManager.initialize(context, true)
        val antes = AnalyticsManager.getAnalyticsStats()
        AnalyticsManager.trackEvent("loan_created", mapOf("monto" to 1000))
        AnalyticsManager.trackEvent("evento_desconocido")
        AnalyticsManager.trackMetric("loan_amount", 1000.0)
        val despues = AnalyticsManager.getAnalyticsStats()
        // Two events were tracked, but only loan_created is expected to count, so the total rises
        // by one and the unknown name is dropped.
        assertEquals(antes.totalEvents + 1, despues.totalEvents)
        assertEquals(antes.totalMetrics + 1, despues.totalMetrics)
    }

    @Test
    fun metricsManagerCalculatesAKpiFromRecordedMetricsAndForwardsThemInRealTime() = runBlocking {
        AnalyticsManager.initialize(context, true)
        MetricsManager.initialize(context, true)
        MetricsManager.recordMetric("loan_amount", 1000.0)
        MetricsManager.recordMetric("payment_amount", 800.0)
        val kpi = MetricsManager.calculateKPI("loan_recovery_kpi")
        // 80 is payment_amount over loan_amount as a percentage: 800 of 1000.
        assertEquals(80.0, kpi.value, 0.001)
        assertEquals(MetricsManager.KPIStatus.EXCELLENT, kpi.status)
        // Forwarding still works after a shutdown and a new initialize.
        MetricsManager.shutdown()
        MetricsManager.initialize(context, true)
        MetricsManager.configureMetrics(realTimeEnabled = true)
        // Read after the restart, so only the forwarded metric below moves it.
        val antes = AnalyticsManager.getAnalyticsStats().totalMetrics
        MetricsManager.recordMetric("payment_amount", 900.0)
        esperar { AnalyticsManager.getAnalyticsStats().totalMetrics > antes }
        // Exactly one more, so the forwarded value is counted once.
        assertEquals(antes + 1, AnalyticsManager.getAnalyticsStats().totalMetrics)
        // Turned off again so forwarding does not reach other tests that share the object.
        MetricsManager.configureMetrics(realTimeEnabled = false)
    }

    @Test
    fun metricsCollectorRecordsBusinessMetrics() {
        MetricsCollector.initialize(context, true)
        MetricsCollector.collectBusinessMetrics()
        // Zero tolerance, so the collected success rate must be exactly 0.95.
        assertEquals(0.95, MetricsCollector.getBusinessMetrics()["validation_success_rate"]!!.last().value, 0.0)
        // The series name is the metric name with business_ in front.
        assertTrue(MetricsCollector.getTimeSeries("business_validation_success_rate").isNotEmpty())
    }

    @Test
    fun insightsManagerGeneratesConfiguredInsightsAndPredictions() = runBlocking {
        InsightsManager.initialize(context, true)
        val insight = InsightsManager.generateInsight("loan_trend_insight")
        assertEquals(85.0, insight.insight!!.confidence, 0.0)
        assertTrue(InsightsManager.generatePrediction("loan_demand_prediction").success)
        // An unknown id comes back as a result carrying an error text, not as an exception.
        assertEquals("Insight not found or disabled: otro", InsightsManager.generateInsight("otro").error)
    }

    @Test
    fun performanceAnalyticsFollowsTheMonitorsOperations() {
        PerformanceMonitor.initialize(context, true)
        PerformanceAnalytics.initialize(true)
        PerformanceMonitor.recordOperation("cargar_clientes", 80, true)
        // Every analysis reads the same single 80 ms operation, so the samples stay flat and the
        // prediction below equals 80.
        repeat(3) { PerformanceAnalytics.analyzePerformanceTrends() }
        val trend = PerformanceAnalytics.analyzePerformanceTrends()["cargar_clientes"]!!
        assertEquals(PerformanceAnalytics.PerformanceLevel.EXCELLENT, trend.performanceLevel)
        assertEquals(80.0, PerformanceAnalytics.generatePerformancePredictions()["cargar_clientes"]!!.predictedAvgTime, 0.001)
    }

    @Test
    fun userBehaviorTrackerRecordsASession() {
        UserBehaviorTracker.initialize(true)
        val antes = UserBehaviorTracker.getBehaviorStats()
        UserBehaviorTracker.trackSessionStart()
        // A metadata map with a null value is accepted.
        UserBehaviorTracker.trackUserAction(UserBehaviorTracker.UserActionType.CLICK, "guardar", mapOf("nota" to null))
        UserBehaviorTracker.trackScreenView("clientes", 1500)
        UserBehaviorTracker.trackSessionEnd()
        val despues = UserBehaviorTracker.getBehaviorStats()
        // Session start and end and the screen view add no actions, so the single click accounts
        // for the one new action.
        assertEquals(antes.totalActions + 1, despues.totalActions)
        assertEquals(antes.totalScreenViews + 1, despues.totalScreenViews)
        assertEquals(antes.uniqueBehaviorPatterns + 1, despues.uniqueBehaviorPatterns)
    }

    @Test
    fun reportingManagerFillsTheReportTemplate() = runBlocking {
        ReportingManager.initialize(context, true)
        val report = ReportingManager.generateReport("loan_report", format = ReportingManager.ReportFormat.TXT)
        // Passing content as the message prints the report when the check fails.
        assertTrue(report.content, report.content.contains("Total préstamos: 150"))
        // With no format given, the report comes back with the PDF prefix.
        assertTrue(ReportingManager.generateReport("payment_report").content.startsWith("PDF_FORMAT: "))
    }

    @Test
    fun dashboardManagerGivesDataWithItsLayout() = runBlocking {
        DashboardManager.initialize(context, true)
        val dashboard = DashboardManager.getDashboardData("loan_dashboard")
        // The dashboard data carries the template's 150 total loans and a layout that names a pie
        // chart.
        assertEquals(150, dashboard.data["total_loans"])
        assertTrue(dashboard.layout.contains("pie_chart"))
    }

    @Test
    fun analyticsDashboardGathersTheOtherObjectsStats() = runBlocking {
        AnalyticsManager.initialize(context, true)
        AnalyticsDashboard.initialize(true)
        // Its own loop updates once at start; that update must not land after the one below.
        esperar { AnalyticsDashboard.getDashboardData().lastUpdateTime > 0 }
        AnalyticsManager.trackEvent("app_start")
        AnalyticsDashboard.updateDashboardData()
        val data = AnalyticsDashboard.getDashboardData()
        assertTrue(data.lastUpdateTime > 0)
        // Both reads happen after the manual update, so the dashboard holds the count that
        // includes app_start.
        assertEquals(AnalyticsManager.getAnalyticsStats().totalEvents, data.analyticsStats.totalEvents)
        assertTrue(AnalyticsDashboard.generateDashboardReport().isNotEmpty())
    }

    @Test
    fun analyticsDashboardUpdatesAgainAfterStopAndInitialize() {
        // Stopped first, so the initialize below has to start a new loop.
        AnalyticsDashboard.stopDashboard()
        val antes = System.currentTimeMillis()
        AnalyticsDashboard.initialize(true)
        // A timestamp at or after the restart moment shows that the restarted loop updated again.
        esperar { AnalyticsDashboard.getDashboardData().lastUpdateTime >= antes }
        assertTrue(AnalyticsDashboard.getDashboardData().lastUpdateTime >= antes)
    }

    @Test
    fun dashboardManagerCountsViewsAndRefreshesOnlyWhileAutoRefreshIsOn() = runBlocking {
        // Shut down first so the new configuration is in place before initialize.
        DashboardManager.shutdown()
        DashboardManager.configureDashboards(autoRefreshEnabled = false, refreshInterval = 10)
        DashboardManager.initialize(context, true)
        val antes = DashboardManager.getDashboardStats()
        DashboardManager.getDashboardData("loan_dashboard")
        DashboardManager.getDashboardData("loan_dashboard")
        // Each getDashboardData call adds one view and, as the check below shows, one to
        // totalDashboards.
        assertEquals(antes.totalViews + 2, DashboardManager.getDashboardStats().totalViews)
        // The refresh loop runs on the main looper, which moves only when idled.
        val refrescado = {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            DashboardManager.getDashboardStats().totalDashboards > antes.totalDashboards + 2
        }
        // Waits a second for a refresh that must not happen while auto refresh is off.
        esperar(1000, refrescado)
        assertEquals(antes.totalDashboards + 2, DashboardManager.getDashboardStats().totalDashboards)
        // Called without autoRefreshEnabled, which the test expects to turn refreshing back on at
        // interval 10.
        DashboardManager.configureDashboards(refreshInterval = 10)
        esperar(condicion = refrescado)
        // Restores the default settings for later tests.
        DashboardManager.configureDashboards()
        assertTrue(DashboardManager.getDashboardStats().totalDashboards > antes.totalDashboards + 2)
    }

    @Test
    fun insightsManagerGeneratesAgainAfterShutdownAndInitialize() {
        val antes = InsightsManager.getInsightsStats().totalInsights
        // A short interval set before the restart so new insights appear quickly. It is reset to
        // the defaults at the end.
        InsightsManager.configureInsights(generationInterval = 50)
        InsightsManager.shutdown()
        InsightsManager.initialize(context, true)
        esperar { InsightsManager.getInsightsStats().totalInsights > antes }
        InsightsManager.configureInsights()
        assertTrue(InsightsManager.getInsightsStats().totalInsights > antes)
    }

    /** Starts a loop in a scope of its own, cancels it while it waits, and tells whether it ended. */
    private fun bucleTerminaAlCancelarse(bucle: suspend () -> Unit): Boolean = runBlocking {
        // Runs in its own scope on Default, so cancelling the job touches nothing else.
        val job = CoroutineScope(Dispatchers.Default).launch { bucle() }
        // Gives the loop time to reach its waiting point before the cancel.
        delay(200)
        job.cancel()
        // A loop that ignores cancellation makes join outlast the 5 s timeout, so the helper
        // returns false.
        withTimeoutOrNull(5000) { job.join() } != null
    }

    @Test
    fun insightsAutoGenerationLoopEndsWhenCancelled() {
        InsightsManager.initialize(context, true)
        // Initialized first so the loop runs against a set-up object.
        assertTrue(bucleTerminaAlCancelarse { runAutoGeneration() })
    }

    @Test
    fun dashboardAutoRefreshLoopEndsWhenCancelled() {
        DashboardManager.initialize(context, true)
        assertTrue(bucleTerminaAlCancelarse { autoRefreshLoop() })
    }

    @Test
    fun analyticsBatchLoopEndsWhenCancelled() {
        AnalyticsManager.initialize(context, true)
        assertTrue(bucleTerminaAlCancelarse { startBatchProcessing() })
    }

    @Test
    fun metricsCollectorRecordsTheCacheHitRateAsAPercentage() {
        MetricsCollector.initialize(context, true)
        MetricsCollector.collectSystemMetrics(context)
        // The expected value is 85 as a Long, not 0.85, which is what makes it a percentage.
        assertEquals(85L, MetricsCollector.getSystemMetrics()["cache_hit_rate"]!!.last().value)
    }

    @Test
    fun metricsCollectorCollectsAgainAfterStopAndInitialize() {
        MetricsCollector.stopCollection()
        val antes = MetricsCollector.getTimeSeries("system_cache_size").size
        MetricsCollector.initialize(context, true)
        // The new loop's first round runs at once.
        esperar { MetricsCollector.getTimeSeries("system_cache_size").size > antes }
        assertTrue(MetricsCollector.getTimeSeries("system_cache_size").size > antes)
    }

    @Test
    fun metricsManagerRanksTheErrorRateKpiLowerIsBetter() = runBlocking {
        MetricsManager.initialize(context, true)
        MetricsManager.recordMetric("error_rate", 0.5)
        // 0.5 ranks EXCELLENT and 4.0 ranks CRITICAL, so higher error rates rank worse.
        assertEquals(MetricsManager.KPIStatus.EXCELLENT, MetricsManager.calculateKPI("error_rate_kpi").status)
        MetricsManager.recordMetric("error_rate", 4.0)
        assertEquals(MetricsManager.KPIStatus.CRITICAL, MetricsManager.calculateKPI("error_rate_kpi").status)
    }

    @Test
    fun reportingManagerCachesEachFormatApart() = runBlocking {
        ReportingManager.initialize(context, true)
        assertTrue(ReportingManager.generateReport("client_report", format = ReportingManager.ReportFormat.TXT).success)
        // Same report id right after a TXT one. A CSV prefix shows that the cached TXT result was
        // not reused.
        val csv = ReportingManager.generateReport("client_report", format = ReportingManager.ReportFormat.CSV)
        assertTrue(csv.content, csv.content.startsWith("CSV_FORMAT: "))
    }

    @Test
    fun reportingManagerShutdownEndsItsCleanupLoop() {
        ReportingManager.initialize(context, true)
        // Lets the cleanup loop reach its day-long wait.
        Thread.sleep(200)
        ReportingManager.shutdown()
        // Looks for the cleanup error text in the ReportingManager log.
        val errorDeLimpieza = { ShadowLog.getLogsForTag("ReportingManager").any { it.msg.startsWith("Error en limpieza automática") } }
        // Gives the loop half a second to log an error that must not appear once shutdown cancels
        // its wait.
        esperar(500, errorDeLimpieza)
        assertFalse(errorDeLimpieza())
    }

    @Test
    fun performanceAnalyticsRestartsAndFollowsARisingOperation() {
        PerformanceMonitor.initialize(context, true)
        PerformanceAnalytics.stopAnalytics()
        // Recorded while analytics is stopped, so the operation is already there when it restarts.
        PerformanceMonitor.recordOperation("exportar_planilla", 100, true)
        PerformanceAnalytics.initialize(true)
        repeat(2) { PerformanceAnalytics.analyzePerformanceTrends() }
        // A prediction needs three samples: the third comes from the restarted loop's first pass.
        esperar { PerformanceAnalytics.generatePerformancePredictions().containsKey("exportar_planilla") }
        assertTrue(PerformanceAnalytics.generatePerformancePredictions().containsKey("exportar_planilla"))
        // Averages 200 and then 300 after three samples of 100.
        PerformanceMonitor.recordOperation("exportar_planilla", 300, true)
        // (100 + 300) / 2 gives 200, and after the next record (100 + 300 + 500) / 3 gives 300.
        PerformanceAnalytics.analyzePerformanceTrends()
        PerformanceMonitor.recordOperation("exportar_planilla", 500, true)
        PerformanceAnalytics.analyzePerformanceTrends()
        // Slope 50 per sample from the latest 300: 350, 400 and 450.
        assertEquals(400.0, PerformanceAnalytics.generatePerformancePredictions()["exportar_planilla"]!!.predictedAvgTime, 0.001)
        // A steadily rising average is reported at the CRITICAL level.
        assertTrue(PerformanceAnalytics.generateAnalyticsReport().contains("exportar_planilla (CRITICAL):"))
    }
}
