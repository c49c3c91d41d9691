/*
 * Loops while dashboards stay enabled, waiting the refresh interval and then refreshing every
 * dashboard if auto-refresh is on.
 */
package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun autoRefreshLoop() {
    while (DashboardManager.isDashboardEnabled) {
        try {
            delay(DashboardManager.refreshInterval)
            if (DashboardManager.isAutoRefreshEnabled.get()) DashboardManager.refreshAllDashboards()
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops; the generic catch below would
            // otherwise swallow it and keep looping.
            throw e
        } catch (e: Exception) {
            Log.e("DashboardManager", "Error en actualización automática: ${e.message}", e)
        }
    }
}
