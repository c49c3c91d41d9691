/*
 * Wraps Android biometric login in a process-wide singleton that must be initialized before use.
 * initialize sets the enable flag and, when enabled, probes the platform BiometricManager and
 * fills a keyed table of per-method configs. authenticateBiometric shows an androidx
 * BiometricPrompt. Its callbacks bump atomic counters, append timestamped attempts to per-type
 * lists, send events to AnalyticsManager and DebugManager, then forward to the caller's
 * BiometricCallback. configureBiometric toggles per-method flags and rewrites the matching
 * configs, while getBiometricStats, getBiometricStatus and generateBiometricReport read the shared
 * counters, flags and attempt lists.
 */
package com.example.trancredit

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * Because all state lives in this object, counters, configs and attempt history persist for the
 * process lifetime and are shared by every caller.
 */
object BiometricManager {
    
    private const val TAG = "BiometricManager"
    
    // Variables globales del módulo - CONTROLABLES
    private var isBiometricEnabled = false // FALSE = Producción real, TRUE = Controlable/Debug
    /**
     * Runs on the Main dispatcher with a SupervisorJob, so one failing child would not cancel its
     * siblings. shutdown cancels this scope and initialize replaces it.
     */
    private var biometricScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Estados biométricos
    private val biometricStates = ConcurrentHashMap<String, BiometricState>()
    /**
     * Keyed by attempt type strings such as biometric_success. recordAuthenticationAttempt caps
     * each list at 100 entries, and clearOldAuthenticationAttempts trims entries by age.
     */
    private val authenticationAttempts = ConcurrentHashMap<String, MutableList<AuthenticationAttempt>>()
    
    // Estadísticas de autenticación
    private var totalAuthenticationAttempts = AtomicLong(0)
    /**
     * Incremented only from onAuthenticationSucceeded, which runs at most once per prompt.
     */
    private var successfulAuthentications = AtomicLong(0)
    /**
     * Counts both onAuthenticationError and onAuthenticationFailed. A single prompt can therefore
     * add several failures, one for each unrecognized finger or face, while adding only one to the
     * total.
     */
    private var failedAuthentications = AtomicLong(0)
    /**
     * Counts only onAuthenticationError, so this is always a subset of failedAuthentications.
     */
    private var biometricErrors = AtomicLong(0)
    
    // Configuraciones biométricas
    private val biometricConfigs = ConcurrentHashMap<String, BiometricConfig>()
    /**
     * Per-method switches written by configureBiometric and read by getAvailableBiometricTypes and
     * getBiometricStatus.
     */
    private var isFingerprintEnabled = AtomicBoolean(true)
    private var isFaceRecognitionEnabled = AtomicBoolean(true)
    private var isIrisRecognitionEnabled = AtomicBoolean(true)
    
    // Configuración de seguridad
    private var maxRetryAttempts = 3
    /**
     * This value and maxRetryAttempts are written by configureBiometric and echoed back in
     * getBiometricStatus.
     */
    private var authenticationTimeout = 30000L // 30 segundos
    private var authenticationCallbacks = ConcurrentHashMap<String, BiometricCallback>()
    
    /**
     * May be called again after shutdown, and each call overwrites the enable flag. When
     * enableBiometric is false, the availability probe and config setup are skipped, so
     * biometricConfigs stays empty unless an earlier call filled it. Later calls such as
     * authenticateBiometric and isBiometricAvailable then return early.
     */
    fun initialize(context: Context, enableBiometric: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!biometricScope.isActive) biometricScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        isBiometricEnabled = enableBiometric
        
        if (isBiometricEnabled) {
            // Verificar disponibilidad de métodos biométricos
            val biometricAvailability = checkBiometricAvailability(context)
            // Configs are created only when the probe succeeds. If it fails, configureBiometric
            // finds no keys to update and getBiometricStats reports zero configs.
            if (biometricAvailability.isAvailable) {
                setupBiometricConfigs()
                Log.d(TAG, "🔐 BiometricManager inicializado - Disponible: ${biometricAvailability.availableTypes}")
            } else {
                Log.d(TAG, "🔐 BiometricManager inicializado - No disponible: ${biometricAvailability.reason}")
            }
        } else {
            Log.d(TAG, "🔐 BiometricManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Maps the platform canAuthenticate result to a BiometricAvailability. Below API 28 it reports
     * unavailable without querying anything. Any exception, for example a null service failing the
     * cast, becomes an unavailable result that carries the exception message.
     */
    private fun checkBiometricAvailability(context: Context): BiometricAvailability {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return BiometricAvailability(
                isAvailable = false,
                reason = "Android version too old",
                availableTypes = emptyList()
            )
        }
        
        return try {
            val biometricManager = context.getSystemService(Context.BIOMETRIC_SERVICE) as android.hardware.biometrics.BiometricManager
            
            // canAuthenticate(int) exists from Android 11 (R); Android 10 has only the form without arguments
            when (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) biometricManager.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK or 
                                                 android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG) else @Suppress("DEPRECATION") biometricManager.canAuthenticate()) {
                // Specific types are probed only on success. The list can still be empty if none
                // of the three checks passes, yet isAvailable stays true.
                android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS -> {
                    val availableTypes = mutableListOf<BiometricType>()
                    
                    // Verificar métodos específicos disponibles
                    if (isFingerprintAvailable(context)) availableTypes.add(BiometricType.FINGERPRINT)
                    if (isFaceRecognitionAvailable(context)) availableTypes.add(BiometricType.FACE)
                    if (isIrisRecognitionAvailable(context)) availableTypes.add(BiometricType.IRIS)
                    
                    BiometricAvailability(
                        isAvailable = true,
                        reason = "Biometric authentication available",
                        availableTypes = availableTypes
                    )
                }
                android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    BiometricAvailability(
                        isAvailable = false,
                        reason = "Biometric hardware unavailable",
                        availableTypes = emptyList()
                    )
                }
                android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    BiometricAvailability(
                        isAvailable = false,
                        reason = "No biometric enrolled",
                        availableTypes = emptyList()
                    )
                }
                android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    BiometricAvailability(
                        isAvailable = false,
                        reason = "No biometric hardware",
                        availableTypes = emptyList()
                    )
                }
                else -> {
                    // Result codes not matched above are all reported with this generic reason.
                    BiometricAvailability(
                        isAvailable = false,
                        reason = "Unknown biometric error",
                        availableTypes = emptyList()
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando disponibilidad biométrica: ${e.message}", e)
            BiometricAvailability(
                isAvailable = false,
                reason = "Error checking availability: ${e.message}",
                availableTypes = emptyList()
            )
        }
    }
    
    /**
     * Uses the deprecated FingerprintManager and returns true only when sensor hardware exists and
     * at least one fingerprint is enrolled. A missing service or a SecurityException from these
     * calls becomes false.
     */
    private fun isFingerprintAvailable(context: Context): Boolean {
        return try {
            val fingerprintManager = context.getSystemService(Context.FINGERPRINT_SERVICE) as android.hardware.fingerprint.FingerprintManager
            @Suppress("DEPRECATION")
            fingerprintManager?.isHardwareDetected == true && fingerprintManager?.hasEnrolledFingerprints() == true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Returns true whenever the device declares a front camera. It does not ask the platform
     * whether a face is enrolled.
     */
    private fun isFaceRecognitionAvailable(context: Context): Boolean {
        return try {
            // Verificar si el dispositivo tiene cámara frontal
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Uses the same front-camera feature check as isFaceRecognitionAvailable, so the two give the
     * same answer on a given device.
     */
    private fun isIrisRecognitionAvailable(context: Context): Boolean {
        return try {
            // Por ahora, verificamos si hay cámara frontal
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Writes four entries under fixed keys that configureBiometric later looks up by name.
     * Priorities run from 1 to 4, and the combined entry starts disabled, so right after setup
     * enabledConfigsCount is 3. Running setup again overwrites the entries and resets any
     * isEnabled values that configureBiometric had changed.
     */
    private fun setupBiometricConfigs() {
        // Configurar autenticación por huella dactilar
        biometricConfigs["fingerprint"] = BiometricConfig(
            name = "Fingerprint Authentication",
            type = BiometricType.FINGERPRINT,
            isEnabled = true,
            priority = 1,
            description = "Autenticación por huella dactilar"
        )
        
        // Configurar reconocimiento facial
        biometricConfigs["face_recognition"] = BiometricConfig(
            name = "Face Recognition",
            type = BiometricType.FACE,
            isEnabled = true,
            priority = 2,
            description = "Reconocimiento facial"
        )
        
        // Configurar reconocimiento de iris
        biometricConfigs["iris_recognition"] = BiometricConfig(
            name = "Iris Recognition",
            type = BiometricType.IRIS,
            isEnabled = true,
            priority = 3,
            description = "Reconocimiento de iris"
        )
        
        // Configurar autenticación combinada
        biometricConfigs["combined_biometric"] = BiometricConfig(
            name = "Combined Biometric",
            type = BiometricType.COMBINED,
            isEnabled = false,
            priority = 4,
            description = "Autenticación biométrica combinada"
        )
    }
    
    /**
     * Returns immediately, and the outcome arrives later through the callback. In disabled mode
     * the callback fires synchronously with BIOMETRIC_DISABLED and nothing is counted. The
     * activity must be a FragmentActivity because BiometricPrompt attaches a fragment to it.
     */
    fun authenticateBiometric(
        activity: FragmentActivity,
        title: String = "Autenticación Biométrica",
        subtitle: String = "Use su huella dactilar o reconocimiento facial",
        description: String = "Toque el sensor o mire la cámara",
        callback: BiometricCallback
    ) {
        if (!isBiometricEnabled) {
            callback.onAuthenticationError(BiometricError.BIOMETRIC_DISABLED, "Biometric authentication disabled")
            return
        }
        
        try {
            // The main executor makes every prompt callback, and so every forwarded
            // BiometricCallback call, run on the UI thread.
            val executor = ContextCompat.getMainExecutor(activity)
            val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                // Each success records a biometric_success attempt, which
                // getLastAuthenticationTime takes into account.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    successfulAuthentications.incrementAndGet()
                    recordAuthenticationAttempt("biometric_success", true)
                    
                    AnalyticsManager.trackEvent("biometric_authentication_success", mapOf(
                        "authentication_type" to "biometric",
                        "timestamp" to System.currentTimeMillis()
                    ))
                    DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "✅ Autenticación biométrica exitosa")
                    
                    callback.onAuthenticationSucceeded(result)
                }
                
                // An error ends the prompt. Codes without a branch, such as ERROR_NEGATIVE_BUTTON
                // from the Cancelar button or ERROR_TIMEOUT, map to BiometricError.UNKNOWN, but
                // the raw code still goes to analytics.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    failedAuthentications.incrementAndGet()
                    biometricErrors.incrementAndGet()
                    recordAuthenticationAttempt("biometric_error", false)
                    
                    val error = when (errorCode) {
                        BiometricPrompt.ERROR_CANCELED -> BiometricError.USER_CANCELED
                        BiometricPrompt.ERROR_HW_NOT_PRESENT -> BiometricError.HARDWARE_NOT_PRESENT
                        BiometricPrompt.ERROR_HW_UNAVAILABLE -> BiometricError.HARDWARE_UNAVAILABLE
                        BiometricPrompt.ERROR_LOCKOUT -> BiometricError.LOCKOUT
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> BiometricError.LOCKOUT_PERMANENT
                        BiometricPrompt.ERROR_NO_BIOMETRICS -> BiometricError.NO_BIOMETRICS
                        else -> BiometricError.UNKNOWN
                    }
                    
                    AnalyticsManager.trackEvent("biometric_authentication_error", mapOf(
                        "error_code" to errorCode,
                        "error_message" to errString.toString(),
                        "timestamp" to System.currentTimeMillis()
                    ))
                    DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "❌ Error de autenticación biométrica: $errorCode - $errString")
                    
                    callback.onAuthenticationError(error, errString.toString())
                }
                
                // Fires when a biometric was read but not recognized. The prompt stays open, so
                // this can run several times before a final success or error.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    failedAuthentications.incrementAndGet()
                    recordAuthenticationAttempt("biometric_failed", false)
                    
                    AnalyticsManager.trackEvent("biometric_authentication_failed", mapOf(
                        "timestamp" to System.currentTimeMillis()
                    ))
                    DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "❌ Autenticación biométrica fallida")
                    
                    callback.onAuthenticationFailed()
                }
            })
            
            // The builder requires a negative button text when device credentials are not allowed,
            // and build throws without it. Such an exception would reach the catch below and be
            // reported as UNKNOWN.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButtonText("Cancelar")
                .build()
            
            // The total is counted only after authenticate returns, so a throw here skips the
            // count and goes straight to the catch.
            biometricPrompt.authenticate(promptInfo)
            
            totalAuthenticationAttempts.incrementAndGet()
            // The started entry carries success = true, so getLastAuthenticationTime picks up
            // prompt starts as well as successes.
            recordAuthenticationAttempt("biometric_started", true)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "🔐 Iniciando autenticación biométrica")
            
        } catch (e: Exception) {
            // Any exception while building or showing the prompt reaches the caller as UNKNOWN,
            // with the exception message included.
            Log.e(TAG, "Error iniciando autenticación biométrica: ${e.message}", e)
            callback.onAuthenticationError(BiometricError.UNKNOWN, "Error starting authentication: ${e.message}")
        }
    }
    
    /**
     * Returns false in disabled mode, below API 28, or on any exception. Otherwise it is true only
     * for BIOMETRIC_SUCCESS. Unlike checkBiometricAvailability, it does not probe individual
     * types. On API 30 and above it asks for weak or strong biometrics.
     */
    fun isBiometricAvailable(context: Context): Boolean {
        if (!isBiometricEnabled) return false
        
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val biometricManager = context.getSystemService(Context.BIOMETRIC_SERVICE) as android.hardware.biometrics.BiometricManager
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) biometricManager.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK or 
                                               android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG) else @Suppress("DEPRECATION") biometricManager.canAuthenticate()) == 
                android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando disponibilidad biométrica: ${e.message}", e)
            false
        }
    }
    
    /**
     * Combines each per-method switch with its device check, always in the order fingerprint,
     * face, iris. For example, with face turned off and a phone that has an enrolled fingerprint
     * and a front camera, the result is [FINGERPRINT, IRIS]. COMBINED is never returned.
     */
    fun getAvailableBiometricTypes(context: Context): List<BiometricType> {
        if (!isBiometricEnabled) return emptyList()
        
        val availableTypes = mutableListOf<BiometricType>()
        
        if (isFingerprintEnabled.get() && isFingerprintAvailable(context)) {
            availableTypes.add(BiometricType.FINGERPRINT)
        }
        
        if (isFaceRecognitionEnabled.get() && isFaceRecognitionAvailable(context)) {
            availableTypes.add(BiometricType.FACE)
        }
        
        if (isIrisRecognitionEnabled.get() && isIrisRecognitionAvailable(context)) {
            availableTypes.add(BiometricType.IRIS)
        }
        
        return availableTypes
    }
    
    /**
     * Every parameter has a default, so a call that names only one switch resets the others to
     * true, the retry count to 3 and the timeout to 30000 ms. It is not gated by
     * isBiometricEnabled. Config entries are updated only if setupBiometricConfigs ran, and
     * combined_biometric is left unchanged.
     */
    fun configureBiometric(
        fingerprintEnabled: Boolean = true,
        faceRecognitionEnabled: Boolean = true,
        irisRecognitionEnabled: Boolean = true,
        maxRetries: Int = 3,
        timeout: Long = 30000L
    ) {
        isFingerprintEnabled.set(fingerprintEnabled)
        isFaceRecognitionEnabled.set(faceRecognitionEnabled)
        isIrisRecognitionEnabled.set(irisRecognitionEnabled)
        maxRetryAttempts = maxRetries
        authenticationTimeout = timeout
        
        // Actualizar configuraciones
        biometricConfigs["fingerprint"]?.let { config ->
            biometricConfigs["fingerprint"] = config.copy(isEnabled = fingerprintEnabled)
        }
        
        // copy keeps name, type, priority and description and replaces only isEnabled. A missing
        // key is skipped through the safe call.
        biometricConfigs["face_recognition"]?.let { config ->
            biometricConfigs["face_recognition"] = config.copy(isEnabled = faceRecognitionEnabled)
        }
        
        biometricConfigs["iris_recognition"]?.let { config ->
            biometricConfigs["iris_recognition"] = config.copy(isEnabled = irisRecognitionEnabled)
        }
        
        AnalyticsManager.trackEvent("biometric_configuration_changed", mapOf(
            "fingerprint_enabled" to fingerprintEnabled,
            "face_recognition_enabled" to faceRecognitionEnabled,
            "iris_recognition_enabled" to irisRecognitionEnabled,
            "max_retries" to maxRetries,
            "timeout" to timeout
        ))
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración biométrica actualizada")
    }
    
    /**
     * successRate is successes divided by prompts started, as a percentage. For example, 4 prompts
     * with 3 successes gives 75.0. With no prompts it returns 0.0 instead of dividing by zero.
     * Each counter is read separately, so an update can land between reads.
     */
    fun getBiometricStats(): BiometricStats {
        val successRate = if (totalAuthenticationAttempts.get() > 0) {
            (successfulAuthentications.get().toDouble() / totalAuthenticationAttempts.get()) * 100
        } else {
            0.0
        }
        
        return BiometricStats(
            isBiometricEnabled = isBiometricEnabled,
            totalAttempts = totalAuthenticationAttempts.get(),
            successfulAuthentications = successfulAuthentications.get(),
            failedAuthentications = failedAuthentications.get(),
            biometricErrors = biometricErrors.get(),
            successRate = successRate,
            biometricConfigsCount = biometricConfigs.size,
            enabledConfigsCount = biometricConfigs.values.count { it.isEnabled }
        )
    }
    
    /**
     * checkBiometricAvailability runs even in disabled mode. So isAvailable can be true while
     * availableTypes is empty, because getAvailableBiometricTypes returns nothing when disabled.
     */
    fun getBiometricStatus(context: Context): BiometricStatus {
        val availability = checkBiometricAvailability(context)
        val availableTypes = getAvailableBiometricTypes(context)
        
        return BiometricStatus(
            isBiometricEnabled = isBiometricEnabled,
            isAvailable = availability.isAvailable,
            availableTypes = availableTypes,
            fingerprintEnabled = isFingerprintEnabled.get(),
            faceRecognitionEnabled = isFaceRecognitionEnabled.get(),
            irisRecognitionEnabled = isIrisRecognitionEnabled.get(),
            maxRetryAttempts = maxRetryAttempts,
            authenticationTimeout = authenticationTimeout,
            lastAuthenticationTime = getLastAuthenticationTime()
        )
    }
    
    /**
     * Scans every stored attempt across all types, where success = true covers biometric_started
     * and biometric_success entries. It returns 0 when no such entry exists, for example at
     * startup or after clearOldAuthenticationAttempts removed them all.
     */
    private fun getLastAuthenticationTime(): Long {
        return authenticationAttempts.values.flatten()
            .filter { it.success }
            .maxByOrNull { it.timestamp }?.timestamp ?: 0L
    }
    
    /**
     * computeIfAbsent creates the list for a new type atomically, and then the attempt is appended
     * to it.
     */
    private fun recordAuthenticationAttempt(type: String, success: Boolean) {
        val attempt = AuthenticationAttempt(
            type = type,
            success = success,
            timestamp = System.currentTimeMillis()
        )
        
        authenticationAttempts.computeIfAbsent(type) { mutableListOf() }.add(attempt)
        
        // Mantener solo los últimos 100 intentos por tipo
        authenticationAttempts[type]?.let { attempts ->
            if (attempts.size > 100) {
                // Since each call adds one entry, dropping the oldest once keeps every list at
                // 100. For example, the 101st add removes index 0, leaving the attempts numbered 2
                // through 101.
                attempts.removeAt(0)
            }
        }
    }
    
    /**
     * Builds a plain-text report from getBiometricStats, followed by the config table and per-type
     * counts. The Fecha line prints raw epoch milliseconds. ConcurrentHashMap iteration is not in
     * insertion order, so the order of entries within a section can vary.
     */
    fun generateBiometricReport(): String {
        val stats = getBiometricStats()
        return buildString {
            appendLine("=== REPORTE DE AUTENTICACIÓN BIOMÉTRICA ===")
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Autenticación biométrica habilitada: ${stats.isBiometricEnabled}")
            appendLine("Total intentos: ${stats.totalAttempts}")
            appendLine("Autenticaciones exitosas: ${stats.successfulAuthentications}")
            appendLine("Autenticaciones fallidas: ${stats.failedAuthentications}")
            appendLine("Errores biométricos: ${stats.biometricErrors}")
            // String.format uses the default locale, so 75.0 may print as 75.00 or as 75,00.
            appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
            appendLine("Configuraciones: ${stats.biometricConfigsCount}")
            appendLine("Configuraciones habilitadas: ${stats.enabledConfigsCount}")
            appendLine()
            
            appendLine("--- CONFIGURACIONES BIOMÉTRICAS ---")
            biometricConfigs.forEach { (key, config) ->
                appendLine("$key: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
                appendLine("  Tipo: ${config.type}")
                appendLine("  Prioridad: ${config.priority}")
                appendLine("  Descripción: ${config.description}")
                appendLine()
            }
            
            appendLine("--- INTENTOS DE AUTENTICACIÓN ---")
            // Counts come from the capped, age-trimmed lists rather than the atomic counters. So
            // biometric_started shows n exitosos, 0 fallidos, and these figures can differ from
            // the totals above.
            authenticationAttempts.forEach { (type, attempts) ->
                val successful = attempts.count { it.success }
                val failed = attempts.count { !it.success }
                appendLine("$type: $successful exitosos, $failed fallidos")
            }
        }
    }
    
    /**
     * Does nothing in disabled mode. The cutoff is now minus 86,400,000 ms. Lists may become
     * empty, but their keys stay in the map, so the report still prints them with 0 exitosos, 0
     * fallidos.
     */
    fun clearOldAuthenticationAttempts() {
        if (!isBiometricEnabled) return
        
        try {
            val cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000) // 24 horas
            authenticationAttempts.forEach { (_, attempts) ->
                attempts.removeAll { it.timestamp < cutoffTime }
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Intentos de autenticación antiguos limpiados")
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando intentos de autenticación: ${e.message}", e)
        }
    }
    
    /**
     * Only cancels the coroutine scope. Counters, attempts and configs are kept, and initialize
     * creates a fresh scope if called again.
     */
    fun shutdown() {
        biometricScope.cancel()
        Log.d(TAG, "🔐 BiometricManager detenido")
    }
    
    // Clases de datos
    data class BiometricState(
        val type: BiometricType,
        val isEnabled: Boolean,
        val lastUsed: Long,
        val successCount: Int,
        val failureCount: Int
    )
    
    /**
     * type is one of the strings passed from the prompt paths, such as biometric_failed, and
     * timestamp is in epoch milliseconds.
     */
    data class AuthenticationAttempt(
        val type: String,
        val success: Boolean,
        val timestamp: Long
    )
    
    /**
     * priority is only stored and printed in the report. Nothing in this object sorts by it.
     */
    data class BiometricConfig(
        val name: String,
        val type: BiometricType,
        val isEnabled: Boolean,
        val priority: Int,
        val description: String
    )
    
    /**
     * availableTypes is always empty when isAvailable is false.
     */
    data class BiometricAvailability(
        val isAvailable: Boolean,
        val reason: String,
        val availableTypes: List<BiometricType>
    )
    
    data class BiometricStats(
        val isBiometricEnabled: Boolean,
        val totalAttempts: Long,
        val successfulAuthentications: Long,
        val failedAuthentications: Long,
        val biometricErrors: Long,
        val successRate: Double,
        val biometricConfigsCount: Int,
        val enabledConfigsCount: Int
    )
    
    /**
     * lastAuthenticationTime is 0 when no attempt with success = true is stored.
     */
    data class BiometricStatus(
        val isBiometricEnabled: Boolean,
        val isAvailable: Boolean,
        val availableTypes: List<BiometricType>,
        val fingerprintEnabled: Boolean,
        val faceRecognitionEnabled: Boolean,
        val irisRecognitionEnabled: Boolean,
        val maxRetryAttempts: Int,
        val authenticationTimeout: Long,
        val lastAuthenticationTime: Long
    )
    
    // Enums
    enum class BiometricType {
        FINGERPRINT, FACE, IRIS, COMBINED
    }
    
    /**
     * This object produces only BIOMETRIC_DISABLED, UNKNOWN and the six values mapped in
     * onAuthenticationError.
     */
    enum class BiometricError {
        BIOMETRIC_DISABLED, USER_CANCELED, HARDWARE_NOT_PRESENT, HARDWARE_UNAVAILABLE,
        LOCKOUT, LOCKOUT_PERMANENT, NO_BIOMETRICS, NO_DEVICE_CREDENTIAL,
        NEGATIVE_BUTTON, NO_SPACE, TIMEOUT, UNABLE_TO_PROCESS, VENDOR, UNKNOWN
    }
    
    // Interfaces
    interface BiometricCallback {
        /**
         * Called on the main thread through the prompt executor, except on the disabled and
         * startup-failure paths, which call onAuthenticationError directly on the caller's thread.
         */
        fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult)
        fun onAuthenticationError(error: BiometricError, message: String)
        fun onAuthenticationFailed()
    }
}
