package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Control de cumplimiento: limpieza automática de auditorías antiguas
suspend fun CoroutineScope.startAuditCleanup() {
    while (isActive) {
        try {
            // Esperar 24 horas antes de la siguiente limpieza
            kotlinx.coroutines.delay(86400000L)
            // The first cleanup runs 24 hours after start, not immediately.
            AuditManager.cleanupOldAuditLogs()
        } catch (e: Exception) {
            // A failed cleanup retries after one hour rather than waiting another full day.
            Log.e("AuditManager", "Error en limpieza automática de auditorías: ${e.message}", e)
            // En caso de error, esperar 1 hora antes de reintentar
            kotlinx.coroutines.delay(3600000L)
        }
    }
}
