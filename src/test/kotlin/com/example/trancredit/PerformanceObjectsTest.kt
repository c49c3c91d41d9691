/*
 * Calls four shared performance objects directly and reads their stats back, with no screen
 * involved. Timing drives each case: real delays place calls inside the windows the objects wait
 * on, reflection rewinds a private timestamp so a gated cleanup runs at once, and counts that
 * earlier calls may have raised are compared before and after.
 */
package com.example.trancredit

import android.app.ActivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.trancredit.data.repository.CacheRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/** PerformanceManager, PerformanceMonitor, MemoryOptimizer and PreloadManager. */
@RunWith(RobolectricTestRunner::class)
class PerformanceObjectsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun performanceManagerRunsOneOperationPerKeyAndLoadsListsInBatches() = runBlocking {
        // runBlocking keeps the delays real, so the second call starts 50 ms into the first one's
        // 200 ms of work. When both calls are merged by key, each returns the first call's 1 and
        // the counter stays at 1. If the work ran twice, the second call would return 2.
        val llamadas = AtomicInteger()
        val trabajo: suspend () -> Int = { delay(200); llamadas.incrementAndGet() }
        val a = async { PerformanceManager.executeOnce("cargar_una_vez", trabajo) }
        delay(50)
        val b = async { PerformanceManager.executeOnce("cargar_una_vez", trabajo) }
        assertEquals(listOf(1, 1), listOf(a.await(), b.await()))
        assertEquals(1, PerformanceManager.getPerformanceStats()["cargar_una_vez_count"])
        // The test expects two batch loads to cover all 45 items: the first reports that more was
        // loaded, the second that nothing is left.
        val lista = PerformanceManager.createLazyList((1..45).toList())
        assertTrue(lista.loadNextBatch())
        assertFalse(lista.loadNextBatch())
        assertEquals(45, lista.loadedItems.size)
    }

    @Test
    fun performanceManagerCleanupKeepsTodaysTimes() = runBlocking {
        PerformanceManager.measureOperation("calcular_cuota") { delay(10) }
        // The periodic cleanup runs 30 minutes after the last one: the last one is set back.
        PerformanceManager::class.java.getDeclaredField("lastMemoryCleanup").apply { isAccessible = true }.setLong(null, 0L)
        // With the last cleanup at time zero, this call passes its 30 minute gate. The timing
        // recorded just before must survive the cleanup with its count still at 1.
        PerformanceManager.performMemoryCleanup()
        assertEquals(1, PerformanceManager.getPerformanceStats()["calcular_cuota_count"])
    }

    @Test
    fun performanceMonitorCountsSlowAndFailedOperations() {
        PerformanceMonitor.initialize(context, true)
        val antes = PerformanceMonitor.getPerformanceStats()
        // 4000 ms with success false counts once as slow and once as failed. The only sample for
        // this name is also its 99th percentile.
        PerformanceMonitor.recordOperation("sincronizar", 4000, false)
        val despues = PerformanceMonitor.getPerformanceStats()
        assertEquals(antes.slowOperations + 1, despues.slowOperations)
        assertEquals(antes.failedOperations + 1, despues.failedOperations)
        assertEquals(4000L, PerformanceMonitor.getDetailedMetrics()["sincronizar"]!!.p99Time)
    }

    @Test
    fun memoryOptimizerRecordsUsageAndCleansUpWhenMemoryRunsHigh() {
        MemoryOptimizer.initialize(CacheRepository(), PerformanceManager)
        val am = context.getSystemService(ActivityManager::class.java)!!
        // shl 20 gives MiB: 1000 total and 500 available means (1000 − 500) / 1000, reported as
        // the whole percentage 50.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1000L shl 20; availMem = 500L shl 20 })
        MemoryOptimizer.checkMemoryUsage(context)
        assertEquals(50L, MemoryOptimizer.getMemoryStats()["usage_ratio_current"])
        val limpiezas = MemoryOptimizer.getMemoryStats()["total_cleanups"] as Long
        // Now 950 of 1000 MiB are in use, which is 95 %, and that must trigger exactly one more
        // cleanup.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1000L shl 20; availMem = 50L shl 20 })
        MemoryOptimizer.checkMemoryUsage(context)
        assertEquals(limpiezas + 1, MemoryOptimizer.getMemoryStats()["total_cleanups"])
        assertEquals(95L, MemoryOptimizer.getMemoryStats()["usage_ratio_current"])
    }

    @Test
    fun preloadManagerPreloadsOnDemandThroughThePerformanceManager() = runTest {
        PreloadManager.initialize(CacheRepository(), PerformanceManager)
        assertTrue(PreloadManager.preloadOnDemand(context, "clientes"))
        assertFalse(PreloadManager.preloadOnDemand(context, "otros"))
        assertTrue(PreloadManager.getPreloadStats().containsKey("preload_clientes_count"))
    }

    @Test
    fun preloadManagerStopsAPendingRound() {
        PreloadManager.initialize(CacheRepository(), PerformanceManager)
        // This is null if no loan preload has been counted yet. The final equality holds either
        // way, as long as nothing is added.
        val antes = PerformanceManager.getPerformanceStats()["preload_prestamos_count"]
        PreloadManager.startIntelligentPreload(context)
        PreloadManager.stopAllPreloads()
        // A round loads after 2 s and its loans take 1 s more.
        Thread.sleep(4000)
        assertEquals(antes, PerformanceManager.getPerformanceStats()["preload_prestamos_count"])
    }
}
