/*
 * Logs a debug message every ten minutes while the calling scope is active and tracking is
 * enabled.
 */
package com.example.trancredit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.startBehaviorAnalysisLoop() {
    // Both conditions are checked only before each wait, so turning tracking off mid-wait still
    // lets one more message log.
    while (isActive && UserBehaviorTracker.isTrackingEnabled) {
        delay(10 * 60 * 1000L) // Cada 10 minutos
        DebugManager.log(
            DebugManager.LogLevel.DEBUG,
            "UserBehaviorTracker",
            "Análisis de comportamiento ejecutado"
        )
    }
}
