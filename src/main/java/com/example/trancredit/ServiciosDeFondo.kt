/*
 * Background services that, when started, each call one manager's initialize with its flag on;
 * CleanupService instead runs one cache cleanup and stops.
 */
package com.example.trancredit

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Los servicios que ServiceManager inicia por nombre de clase. Cada uno pone en marcha el manager
 * que hace su trabajo; ninguno se enlaza (onBind da null).
 */
abstract class ServicioDeFondo : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        iniciar()
        // START_STICKY lets the system recreate the service after killing it. That calls
        // onStartCommand, and so iniciar, again, as does every new start request.
        return START_STICKY
    }

    abstract fun iniciar()
}

// Sincronización con Google Sheets
class SyncService : ServicioDeFondo() {
    override fun iniciar() = SyncManager.initialize(applicationContext, true)
}

// Respaldo automático
class BackupService : ServicioDeFondo() {
    override fun iniciar() = BackupManager.initialize(applicationContext, true)
}

// Notificaciones
class NotificationService : ServicioDeFondo() {
    override fun iniciar() = NotificationManager.initialize(applicationContext, true)
}

// Monitoreo del sistema
class MonitoringService : ServicioDeFondo() {
    override fun iniciar() = PerformanceMonitor.initialize(applicationContext, true)
}

// Limpieza de datos temporales: una pasada y termina
class CleanupService : ServicioDeFondo() {
    override fun iniciar() {
        PersistentCache.cleanupExpired()
        // Stops right after the cleanup, so each start runs a single pass.
        stopSelf()
    }
}
