/*
 * Exercises four singleton objects directly on the Robolectric application context. These are
 * SyncConfig's persistence and JSON export and import, PersistentCache's survival across init and
 * its expiry, SyncMetrics' aggregation, and IncrementalSync's record of the last change time. Each
 * object is global, so every test first calls init, clearMetrics or resetSync to start from a
 * known state. Calling init a second time is how the tests check that values were stored and not
 * only held in memory. The IncrementalSync test initialises PersistentCache first.
 */
package com.example.trancredit

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SyncConfig, PersistentCache, SyncMetrics and IncrementalSync, as their callers use them. */
@RunWith(RobolectricTestRunner::class)
class ConfigCacheObjectsTest {
    /**
     * A getter rather than a stored value, so each use fetches the current Robolectric
     * application's context.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun syncConfigKeepsAChangeAcrossInitAndExportsThenImports() {
        SyncConfig.init(context)
        SyncConfig.setInt("batchSize", 9)
        SyncConfig.init(context)
        assertEquals(9, SyncConfig.getInt("batchSize"))
        val exported = SyncConfig.exportConfig()
        // After the reset, the batch size is back to 5, which proves the import below is what
        // restores 9.
        SyncConfig.resetToDefault()
        assertEquals(5, SyncConfig.getSyncConfig().batchSize)
        assertTrue(SyncConfig.importConfig(exported))
        assertEquals(9, SyncConfig.getInt("batchSize"))
        // Text that is not JSON makes importConfig return false instead of throwing.
        assertFalse(SyncConfig.importConfig("not json"))
    }

    @Test
    fun syncConfigRefusesAnImportWithoutASection() {
        SyncConfig.init(context)
        // Dropping only the recovery section from an otherwise valid export must make the whole
        // import fail, and the recovery value read afterwards is still 5.
        val sinRecuperacion = JSONObject(SyncConfig.exportConfig()).apply { remove("recovery") }.toString()
        assertFalse(SyncConfig.importConfig(sinRecuperacion))
        assertEquals(5, SyncConfig.getRecoveryConfig().maxRecoveryAttempts)
    }

    @Test
    fun persistentCacheKeepsAnEntryAcrossInitAndDropsItWhenExpired() {
        PersistentCache.init(context)
        PersistentCache.put("clave", listOf("a", "b"))
        // A negative lifetime makes the entry expired the moment it is written.
        PersistentCache.put("vencida", "x", expirationMinutes = -1)
        PersistentCache.init(context)
        // The list comes back equal after re-init, read as the class passed in.
        assertEquals(listOf("a", "b"), PersistentCache.get("clave", List::class.java))
        assertFalse(PersistentCache.exists("vencida"))
        PersistentCache.cleanupExpired()
        // After cleanup, only the live entry's file is counted.
        assertEquals(1, PersistentCache.getStats().totalFiles)
    }

    @Test
    fun syncMetricsAddsUpOperations() {
        SyncMetrics.clearMetrics()
        SyncMetrics.recordOperationTime("cargar", 100)
        SyncMetrics.recordOperationTime("cargar", 300)
        SyncMetrics.recordOperationSuccess("cargar")
        SyncMetrics.recordOperationError("cargar")
        SyncMetrics.recordCacheStats("cargar", true, 2)
        val perf = SyncMetrics.getPerformanceMetrics("cargar")!!
        // Timings of 100 and 300 ms average 200, one success and one error give a rate of 0.5, and
        // the single cache record, marked as a hit, gives an overall hit rate of 1.0.
        assertEquals(200.0, perf.averageTimeMs, 0.0)
        assertEquals(0.5, perf.successRate, 0.0)
        assertEquals(1.0, SyncMetrics.getOverallMetrics().overallCacheHitRate, 0.0)
        // The report holds one section per operation, headed by its name between dashes.
        assertTrue(SyncMetrics.generateReport().contains("--- cargar ---"))
    }

    @Test
    fun syncMetricsGivesNetworkThroughputInBytesPerSecond() {
        SyncMetrics.clearMetrics()
        SyncMetrics.recordNetworkStats("subir", 1000, 1000, 1000)
        SyncMetrics.recordNetworkStats("subir", 1000, 1000, 1000)
        assertEquals(2000.0, SyncMetrics.getNetworkMetrics("subir")!!.throughputBps, 0.0)
    }

    @Test
    fun incrementalSyncStoresWhatAResponseWithChangesCarries() {
        PersistentCache.init(context)
        IncrementalSync.resetSync()
        // Straight after resetSync there is no last sync time, so a full sync is required.
        assertTrue(IncrementalSync.shouldDoFullSync())
        val ahora = System.currentTimeMillis()
        // A response flagged hasChanges is not empty. Its lastModified becomes the lastSync
        // parameter sent next, which in turn ends the need for a full sync.
        val result = IncrementalSync.processIncrementalResponse(
            JSONObject().put("hasChanges", true).put("lastModified", ahora).put("changesCount", 3))
        assertFalse(result.isEmpty)
        assertEquals(ahora, IncrementalSync.generateIncrementalParams().getLong("lastSync"))
        assertFalse(IncrementalSync.shouldDoFullSync())
    }
}
