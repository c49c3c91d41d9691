/*
 * Initializes each security object under Robolectric and checks what it visibly produces: stored
 * audit events, a backup file, device checks and their verdict on an operation, encryption round
 * trips, biometric setup, and the denied critical permissions. Where work runs in the background,
 * the test waits with esperar for its effect before asserting.
 */
package com.example.trancredit

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.io.File

/** AuditManager, BackupManager, SecurityManager, EncryptionManager, BiometricManager, PermissionManager. */
@RunWith(RobolectricTestRunner::class)
class SecurityObjectsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun auditManagerKeepsFilteredEventsAndReturnsThem() {
        AuditManager.initialize(context, true)
        AuditManager.logUserAction("LOGIN", "ana@correo.example")
        AuditManager.logUserAction("VER_LISTA", "ana@correo.example")
        AuditManager.logSecurityEvent("UNAUTHORIZED_ACCESS", AuditManager.SecuritySeverity.HIGH, "acceso denegado")
        // Both actions belong to the same user, yet only LOGIN must come back, so VER_LISTA is
        // filtered out of the kept events.
        val acciones = AuditManager.getUserActions(userId = "ana@correo.example")
        assertEquals(listOf("LOGIN"), acciones.map { it.actionType })
        // A HIGH severity event must map to the HIGH threat level.
        assertEquals(AuditManager.ThreatLevel.HIGH, AuditManager.getSecurityEvents().first().threatLevel)
        assertTrue(AuditManager.exportAuditLogs().contains("Event Type: UNAUTHORIZED_ACCESS"))
    }

    @Test
    fun backupManagerWritesABackupIntoItsFolder() {
        BackupManager.initialize(context, true)
        BackupManager.createBackup("cache_backup", BackupManager.BackupTrigger.MANUAL)
        // The backup runs in the background, so the test waits for a history entry before reading
        // it.
        esperar { BackupManager.getBackupHistory("cache_backup").isNotEmpty() }
        val registro = BackupManager.getBackupHistory("cache_backup").first()
        assertTrue(registro.success)
        assertTrue(registro.size > 0)
        // A cache_backup must land in the backups/cache folder under the app's files directory.
        assertTrue(File(context.filesDir, "backups/cache").list()!!.isNotEmpty())
    }

    @Test
    fun securityManagerChecksTheDeviceAndJudgesOperations() {
        SecurityManager.initialize(context, true)
        // Waits until at least five device checks have run.
        esperar { SecurityManager.getSecurityStatus().totalChecks >= 5 }
        val estado = SecurityManager.getSecurityStatus()
        // Under Robolectric the app is not installed from the Play Store, so tampering is reported.
        assertFalse(estado.securityStates["tamper_detection"]!!.isSecure)
        val validacion = SecurityManager.validateOperationSecurity("registrar_pago", context)
        assertFalse(validacion.isSecure)
        // The tampering found at start-up must make the operation fail validation with exactly
        // this issue text.
        assertTrue(validacion.issues.contains("High severity threat: APP_TAMPERING"))
    }

    @Test
    fun securityManagerCountsAThreatThatPersistsOnce() {
        val antes = SecurityManager.getSecurityStats().totalSecurityChecks
        // Each start runs the checks at once; under Robolectric each run finds the same tampering.
        repeat(6) { SecurityManager.initialize(context, true) }
        esperar { SecurityManager.getSecurityStats().totalSecurityChecks >= antes + 6 }
        // A short pause follows the count before the operation is validated. Six runs that each
        // find the same tampering must not add up to the threat limit.
        Thread.sleep(500)
        val validacion = SecurityManager.validateOperationSecurity("registrar_pago", context)
        assertFalse(validacion.issues.contains("Too many security threats detected"))
    }

    @Test
    fun encryptionManagerRoundTripsWithAGeneratedKeyAndChecksIntegrity() {
        EncryptionManager.initialize(context, true)
        val cifrado = EncryptionManager.encryptWithGeneratedKey("cuil 20-12345678-3")!!
        assertNotEquals("cuil 20-12345678-3", cifrado)
        assertEquals("cuil 20-12345678-3", EncryptionManager.decryptWithGeneratedKey(cifrado))
        val hash = EncryptionManager.generateSecureHash("dato")!!
        assertTrue(EncryptionManager.verifyDataIntegrity("dato", hash))
        assertFalse(EncryptionManager.verifyDataIntegrity("otro", hash))
        // The named key analytics_encryption must give null, so callers have to handle a missing
        // result.
        assertNull(EncryptionManager.encryptWithGeneratedKey("x", "analytics_encryption"))
    }

    @Test
    fun biometricManagerSetsUpWhenTheDeviceCanAuthenticate() {
        val sistema = context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)!!
        // The shadow makes the platform biometric manager report that it can authenticate.
        Shadow.extract<ShadowBiometricManager>(sistema).setCanAuthenticate(true)
        BiometricManager.initialize(context, true)
        assertTrue(BiometricManager.isBiometricAvailable(context))
        assertEquals(4, BiometricManager.getBiometricStats().biometricConfigsCount)
    }

    @Test
    fun permissionManagerReportsDeniedCriticalPermissions() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        PermissionManager.initialize(context, true)
        // Only INTERNET and ACCESS_NETWORK_STATE were granted, so the two storage permissions stay
        // denied and must come back in this order.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            PermissionManager.getCriticalDeniedPermissions(context))
        assertFalse(PermissionManager.hasAllCriticalPermissions(context))
        assertEquals(2, PermissionManager.getPermissionStatus(context).criticalPermissionsDenied)
    }
}
