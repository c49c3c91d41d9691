/*
 * Each test checks one object through its own counters and the platform shadows. The last two
 * tests reach top-level helpers and private scopes directly.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * NotificationManager, OfflineManager, SyncManager, IntegrationManager, ServiceManager,
 * WorkflowManager, CommunicationManager and DatabaseManager. Where the work runs in the object's
 * own loop, the test lets the main looper run or waits for it (a few seconds at most).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceObjectsTest {
    /**
     * Read on each access from the application Robolectric prepared for the current test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun notificationManagerPostsAScheduledNotification() {
        NotificationManager.initialize(context, true)
        NotificationManager.sendSystemNotification("Sincronización", "Datos al día")
        val sistema = shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
        // The main looper is paused under Robolectric. Advancing it 6 s runs whatever was posted
        // with a delay up to then, after which exactly one notification with this title must exist
        // and the queue must be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("Sincronización", sistema.allNotifications.single().extras.getString("android.title"))
        assertEquals(0, NotificationManager.getNotificationStats().queuedNotifications)
    }

    @Test
    fun offlineManagerKeepsOperationsWhileOfflineAndRunsThemWhenOnline() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The current network info is kept so it can be restored later. Setting it to null is what
        // moves the manager into offline mode.
        val red = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        OfflineManager.initialize(context, true)
        esperar { OfflineManager.isOfflineMode() }
        repeat(5) {
            OfflineManager.queueOfflineOperation(OfflineManager.OfflineOperation(
                "op$it", OfflineManager.OfflineOperationType.CACHE_UPDATE, "clientes", listOf("Ana")))
        }
        OfflineManager.storeOfflineData("sucursal", "Centro")
        // Cleanup right after storing must drop nothing: the five queued operations stay, and the
        // data count stays at six.
        OfflineManager.cleanupOldOfflineData()
        assertEquals(5, OfflineManager.getOfflineStats().offlineQueueSize)
        assertEquals(6, OfflineManager.getOfflineStats().offlineDataSize)
        shadowOf(cm).setActiveNetworkInfo(red)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Besides the restored network info, the active network gets both INTERNET and VALIDATED
        // capabilities before the manager is expected to go online and drain its queue.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        esperar { !OfflineManager.isOfflineMode() && OfflineManager.getOfflineStats().offlineQueueSize == 0 }
        assertFalse(OfflineManager.isOfflineMode())
        assertEquals(0, OfflineManager.getOfflineStats().offlineQueueSize)
    }

    @Test
    fun syncManagerRunsItsDueSyncs() {
        SyncManager.initialize(context, true)
        // A missing state counts as zero, so the wait goes on until the first success is recorded.
        esperar { (SyncManager.getSyncState("analytics_sync")?.lastSuccessTime ?: 0L) > 0 }
        assertTrue(SyncManager.getSyncHistory("analytics_sync").first().success)
    }

    @Test
    fun integrationManagerSyncsOnceWithinItsInterval() = runBlocking {
        IntegrationManager.initialize(context, true)
        // The first google_sheets sync reports 150 items, and the totals must then show one sync
        // of 150.
        assertEquals(150, IntegrationManager.syncIntegration("google_sheets").dataCount)
        assertEquals(IntegrationManager.IntegrationStatus.SYNCED, IntegrationManager.getIntegrationStatus("google_sheets"))
        val estado = IntegrationManager.getAllIntegrationsStatus().getValue("google_sheets")
        assertEquals(1, estado.totalSyncs)
        assertEquals(150L, estado.totalDataSynced)
        // A second call within the interval is skipped with this error, and an integration named
        // firebase fails.
        assertEquals("Sync not needed", IntegrationManager.syncIntegration("google_sheets").error)
        assertFalse(IntegrationManager.syncIntegration("firebase").success)
    }

    @Test
    fun serviceManagerStartsAServiceOnceItsDependenciesRun() {
        ServiceManager.initialize(context, true)
        // sync_service is refused and stays UNKNOWN while notification_service is not running.
        // Once notification_service starts, sync_service starts too.
        assertFalse(ServiceManager.startService(context, "sync_service"))
        assertEquals(ServiceManager.ServiceStatus.UNKNOWN, ServiceManager.getServiceStatus("sync_service"))
        assertTrue(ServiceManager.startService(context, "notification_service"))
        assertTrue(ServiceManager.startService(context, "sync_service"))
        // Drains Robolectric's queue of started services until it returns null, so the list shows
        // both intents in the order they were sent.
        val iniciados = generateSequence { shadowOf(context as android.app.Application).nextStartedService }.map { it.component?.className }.toList()
        assertEquals(listOf(NotificationService::class.java.name, SyncService::class.java.name), iniciados)
    }

    @Test
    fun workflowManagerRunsAWorkflowForAnAcceptedTrigger() {
        WorkflowManager.initialize(context, true)
        // A MANUAL trigger is not accepted for this workflow, so nothing runs; the APP_START
        // trigger below is accepted.
        WorkflowManager.executeWorkflow("app_initialization", WorkflowManager.WorkflowTrigger.MANUAL)
        assertFalse(WorkflowManager.isWorkflowRunning("app_initialization"))
        WorkflowManager.executeWorkflow("app_initialization", WorkflowManager.WorkflowTrigger.APP_START)
        esperar { WorkflowManager.workflowInstances.values.any { it.workflowName == "app_initialization" } }
        // Runs one processing pass directly instead of waiting for the object's own loop, then
        // waits up to 8 s for the history entry.
        runBlocking { WorkflowManager.processActiveWorkflows() }
        esperar(8000) { WorkflowManager.getWorkflowHistory("app_initialization").isNotEmpty() }
        assertEquals(WorkflowManager.WorkflowStatus.COMPLETED,
            WorkflowManager.getWorkflowHistory("app_initialization").single().status)
        WorkflowManager.shutdown()
        // Gives the cancelled loop time to end; its cancellation must not be logged as a
        // processing error.
        Thread.sleep(300)
        assertTrue(ShadowLog.getLogsForTag("WorkflowManager").none { it.msg.startsWith("Error procesando workflows") })
    }

    @Test
    fun communicationManagerHandlesAndQueuesMessages() = runTest {
        CommunicationManager.initialize(context, true)
        assertTrue(CommunicationManager.sendMessage("data", "cliente_guardado", mapOf("cuil" to "20-1")).success)
        assertEquals(0, CommunicationManager.getQueueSize("data"))
        repeat(2) {
            // runCurrent runs the launched send until it suspends. Cancelling it there leaves the
            // message queued, so the two rounds leave two messages.
            val envio = launch { CommunicationManager.sendMessage("data", "cliente_borrado") }
            runCurrent()
            envio.cancelAndJoin()
        }
        assertEquals(2, CommunicationManager.getQueueSize("data"))
        // A pass cut short the same way handles one message, so the queue goes from 2 to 1. A full
        // pass then reports the last message for data, and an unknown channel fails.
        val vaciado = launch { CommunicationManager.processAllQueuedMessages() }
        runCurrent()
        vaciado.cancelAndJoin()
        assertEquals(1, CommunicationManager.getQueueSize("data"))
        assertEquals(1, CommunicationManager.processAllQueuedMessages()["data"])
        assertFalse(CommunicationManager.sendMessage("otro", "x").success)
    }

    @Test
    fun databaseManagerCreatesItsTablesAndRunsQueries() = runBlocking {
        DatabaseManager.initialize(context, true)
        // Bind arguments fill the ? markers in order, and the select returns each row as a map
        // keyed by column name.
        DatabaseManager.executeQuery("INSERT INTO productos (nombre, precio) VALUES (?, ?)", arrayOf("Heladera", "1500"))
        val fila = DatabaseManager.executeQuery("SELECT nombre, precio FROM productos WHERE nombre = ?", arrayOf("Heladera"))
        assertEquals("Heladera", fila.data.single()["nombre"])
        // The table info must list productos with exactly one row.
        assertEquals(1L, DatabaseManager.getTablesInfo().single { it.name == "productos" }.rowCount)
        assertTrue(DatabaseManager.checkDatabaseIntegrity())
    }

    @Test
    fun topLevelFunctionsBesideTheManagersDoTheirWork() = runBlocking {
        DashboardManager.initialize(context, true)
        DatabaseManager.initialize(context, true)
        InsightsManager.initialize(context, true)
        CommunicationManager.initialize(context, true)
        assertTrue(performDashboardGeneration("payment_dashboard", emptyMap()).layout.contains("list_widget"))
        assertTrue(performQuery("INSERT INTO productos (nombre, precio) VALUES (?, ?)", arrayOf("Cocina", "900")).success)
        // The price goes in as the string 900 and must come back as that same string.
        assertEquals("900", performQuery("SELECT precio FROM productos WHERE nombre = ?", arrayOf("Cocina")).data.single()["precio"])
        val config = InsightsManager.InsightConfig("loan_trend_insight", "Tendencia", InsightsManager.InsightCategory.BUSINESS,
            InsightsManager.InsightType.TREND, true, "")
        // The zero tolerance means the trend insight's confidence must be exactly 85.0.
        assertEquals(85.0, runInsightGeneration(config, "loan_trend_insight", emptyMap()).confidence, 0.0)
        assertTrue(uiMessageHandler(CommunicationManager.Message("m1", "ui", "tap", null,
            CommunicationManager.MessagePriority.NORMAL, 0L, "test")))
    }

    /** Each object's scope, cancelled by its shutdown (or stop), is live again after initialize. */
    @Test
    fun managersLaunchAgainAfterShutdownAndInitialize() {
        // Reads the private scope field by reflection. getDeclaredField finds only fields declared
        // on the object's own class, and the cast fails if the field is not a CoroutineScope.
        fun activo(objeto: Any, campo: String) =
            (objeto.javaClass.getDeclaredField(campo).apply { isAccessible = true }.get(objeto) as CoroutineScope).isActive
        val objetos = listOf<Triple<Any, String, () -> Unit>>(
            Triple(APIManager, "apiScope") { APIManager.shutdown(); APIManager.initialize(context) },
            Triple(AuditManager, "auditScope") { AuditManager.shutdown(); AuditManager.initialize(context) },
            Triple(BackupManager, "backupScope") { BackupManager.shutdown(); BackupManager.initialize(context) },
            Triple(BiometricManager, "biometricScope") { BiometricManager.shutdown(); BiometricManager.initialize(context) },
            Triple(CommunicationManager, "communicationScope") { CommunicationManager.shutdown(); CommunicationManager.initialize(context) },
            Triple(DebugManager, "debugScope") { DebugManager.shutdown(); DebugManager.initialize(context) },
            Triple(EncryptionManager, "encryptionScope") { EncryptionManager.shutdown(); EncryptionManager.initialize(context) },
            Triple(IntegrationManager, "integrationScope") { IntegrationManager.shutdown(); IntegrationManager.initialize(context) },
            Triple(NotificationManager, "notificationScope") { NotificationManager.shutdown(); NotificationManager.initialize(context) },
            Triple(OfflineManager, "offlineScope") { OfflineManager.shutdown(); OfflineManager.initialize(context) },
            Triple(PerformanceMonitor, "monitoringScope") { PerformanceMonitor.stopMonitoring(); PerformanceMonitor.initialize(context) },
            Triple(ResponsiveDesignManager, "designScope") { ResponsiveDesignManager.shutdown(); ResponsiveDesignManager.initialize(context) },
            Triple(SecurityManager, "securityScope") { SecurityManager.shutdown(); SecurityManager.initialize(context) },
            Triple(ServiceManager, "serviceScope") { ServiceManager.shutdown(); ServiceManager.initialize(context) },
            Triple(SyncManager, "syncScope") { SyncManager.shutdown(); SyncManager.initialize(context) },
            Triple(UserBehaviorTracker, "trackingScope") { UserBehaviorTracker.stopTracking(); UserBehaviorTracker.initialize() },
            Triple(WorkflowManager, "workflowScope") { WorkflowManager.shutdown(); WorkflowManager.initialize(context) },
        )
        objetos.forEach { (objeto, campo, reiniciar) ->
            reiniciar()
            // The field name serves as the assertion message, so a failure points at the object
            // whose scope stayed cancelled.
            assertTrue(campo, activo(objeto, campo))
        }
    }
}
