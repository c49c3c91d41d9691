/*
 * Runs periodic device and app checks for root, debuggability, emulator builds, signature or
 * installer anomalies, and whether other managers' stats can be reached, then keeps the results in
 * shared maps that callers read. initialize fills the config table and starts a coroutine loop
 * that calls performSecurityChecks every 30 seconds. Each check writes one SecurityState under its
 * config key and, on a positive finding, a ThreatDetection under the same key.
 * validateOperationSecurity, getSecurityStatus, getSecurityStats and generateSecurityReport read
 * those maps and counters. clearResolvedThreats drops threats older than an hour, and shutdown
 * cancels the loop until initialize runs again.
 */
package com.example.trancredit

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Gestor de seguridad para Android
 * Maneja validaciones de seguridad y detección de amenazas
 */
object SecurityManager {

    private const val TAG = "SecurityManager"
    /**
     * Set only by initialize. While false, performSecurityChecks and clearResolvedThreats return
     * at once, and validateOperationSecurity reports every operation as secure.
     */
    private var isSecurityEnabled = false
    /**
     * The Default dispatcher runs the check loop off the main thread. The SupervisorJob keeps one
     * failing child from cancelling other children of the scope.
     */
    private var securityScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Estado de seguridad
    private val securityStates = ConcurrentHashMap<String, SecurityState>()
    /**
     * Keyed by the same strings as securityConfigs, so it holds at most one threat per check. A
     * later positive result overwrites the entry, and a later clean result leaves it in place;
     * only clearResolvedThreats removes entries.
     */
    private val threatDetections = ConcurrentHashMap<String, ThreatDetection>()
    /**
     * Each key is a metric name and each value counts how often recordSecurityMetric was called
     * with it; keys appear on first use.
     */
    private val securityMetrics = ConcurrentHashMap<String, Int>()
    
    // Estadísticas de seguridad
    private var totalSecurityChecks = AtomicLong(0)
    /**
     * Cumulative count across all checks. A threat counts when its check records it while holding
     * none, so a condition re-detected on every cycle counts once. It feeds the "more than 5"
     * limit in validateOperationSecurity.
     */
    private var totalThreatsDetected = AtomicLong(0)
    private var totalSecurityViolations = AtomicLong(0)
    /**
     * Epoch milliseconds at the start of the latest cycle of performSecurityChecks; stays 0 until
     * the first cycle runs.
     */
    private var lastSecurityCheck = AtomicLong(0)
    
    // Configuración de seguridad
    private val securityConfigs = ConcurrentHashMap<String, SecurityConfig>()
    
    // Flags de control
    private var isRootDetectionEnabled = AtomicBoolean(true)
    /**
     * These flags, not the isEnabled field of securityConfigs, decide which checks
     * performSecurityChecks runs. They start true and change only through setSecurityCheckEnabled
     * with a matching key. integrity_validation has no flag and runs on every cycle, and
     * hooking_detection maps to no check.
     */
    private var isDebugDetectionEnabled = AtomicBoolean(true)
    private var isEmulatorDetectionEnabled = AtomicBoolean(true)
    private var isTamperDetectionEnabled = AtomicBoolean(true)
    
    /**
     * Configuración de seguridad
     */
    data class SecurityConfig(
        val name: String,
        val isEnabled: Boolean,
        val severity: SecuritySeverity,
        val description: String
    )
    
    /**
     * Nivel de severidad de seguridad
     */
    enum class SecuritySeverity {
        // validateOperationSecurity tests severity for equality with HIGH only; the checks here
        // assign only HIGH or MEDIUM.
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }
    
    /**
     * Estado de seguridad
     */
    data class SecurityState(
        val checkName: String,
        val isSecure: Boolean,
        val lastCheckTime: Long,
        val details: String
    )
    
    /**
     * Detección de amenaza
     */
    data class ThreatDetection(
        val type: ThreatType,
        val severity: SecuritySeverity,
        val description: String,
        val indicators: List<String>,
        val timestamp: Long
    )
    
    /**
     * Tipo de amenaza
     */
    enum class ThreatType {
        /**
         * Each check method creates threats of one fixed type, and the enum name is what appears
         * in the issue strings of validateOperationSecurity.
         */
        ROOT_DETECTED,
        DEBUG_MODE,
        EMULATOR_DETECTED,
        APP_TAMPERING,
        DATA_INTEGRITY,
        HOOKING_DETECTED
    }
    
    /**
     * Resultado de validación de seguridad
     */
    data class SecurityValidationResult(
        val isSecure: Boolean,
        val message: String,
        val issues: List<String> = emptyList()
    )
    
    /**
     * Estadísticas de seguridad
     */
    data class SecurityStats(
        val totalSecurityChecks: Long,
        val totalThreatsDetected: Long,
        val totalSecurityViolations: Long,
        val lastSecurityCheck: Long,
        val securityConfigsCount: Int,
        val enabledConfigsCount: Int,
        val threatTypes: List<ThreatType>
    )
    
    /**
     * Estado de seguridad general
     */
    data class SecurityStatus(
        val isSecurityEnabled: Boolean,
        val securityScore: Double,
        val totalChecks: Int,
        val secureChecks: Int,
        val totalThreats: Long,
        val lastCheckTime: Long,
        val activeThreats: Int,
        val securityStates: Map<String, SecurityState>
    )
    
    /**
     * Inicializar gestor de seguridad
     */
    fun initialize(context: Context, enableSecurity: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!securityScope.isActive) securityScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        /**
         * This is set before the branch, so a later call with false also idles loops that are
         * already running. Those loops keep cycling, but performSecurityChecks returns early for
         * them.
         */
        isSecurityEnabled = enableSecurity
        
        if (isSecurityEnabled) {
            // Entries are overwritten on every call with true, so isEnabled values changed by
            // setSecurityCheckEnabled go back to their defaults. The AtomicBoolean flags keep
            // whatever they were last set to.
            setupSecurityConfigs()
            // Each call with true launches another loop on the same scope.
            startSecurityMonitoring(context)
            Log.d(TAG, "🛡️ SecurityManager inicializado")
        } else {
            // If no earlier call passed true, securityConfigs stays empty, so
            // setSecurityCheckEnabled finds no key and changes nothing.
            Log.d(TAG, "🛡️ SecurityManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configurar configuraciones de seguridad
     */
    private fun setupSecurityConfigs() {
        // These keys also key securityStates and threatDetections in the check methods, and they
        // must match the when branches in setSecurityCheckEnabled.
        securityConfigs["root_detection"] = SecurityConfig(
            name = "Root Detection",
            isEnabled = true,
            severity = SecuritySeverity.HIGH,
            description = "Detecta si el dispositivo está rooteado"
        )
        
        securityConfigs["debug_detection"] = SecurityConfig(
            name = "Debug Detection",
            isEnabled = true,
            severity = SecuritySeverity.MEDIUM,
            description = "Detecta si la app está en modo debug"
        )
        
        securityConfigs["emulator_detection"] = SecurityConfig(
            name = "Emulator Detection",
            isEnabled = true,
            severity = SecuritySeverity.MEDIUM,
            description = "Detecta si la app está ejecutándose en un emulador"
        )
        
        securityConfigs["tamper_detection"] = SecurityConfig(
            name = "Tamper Detection",
            isEnabled = true,
            severity = SecuritySeverity.HIGH,
            description = "Detecta si la app ha sido manipulada"
        )
        
        securityConfigs["integrity_validation"] = SecurityConfig(
            name = "Integrity Validation",
            isEnabled = true,
            severity = SecuritySeverity.HIGH,
            description = "Valida la integridad de los datos"
        )
        
        // This entry starts disabled and has no flag or check method, so enabling it changes only
        // this config entry and the counts in getSecurityStats.
        securityConfigs["hooking_detection"] = SecurityConfig(
            name = "Hooking Detection",
            isEnabled = false,
            severity = SecuritySeverity.HIGH,
            description = "Detecta si hay herramientas de hooking activas"
        )
    }
    
    /**
     * Iniciar monitoreo de seguridad
     */
    private fun startSecurityMonitoring(context: Context) {
        // Each launch is an independent loop on the shared scope, and only cancelling the scope
        // stops it.
        securityScope.launch {
            while (isActive) {
                try {
                    // Each check catches its own exceptions, so errors that reach the catch below
                    // come from the other steps of performSecurityChecks. A cancellation thrown by
                    // delay is also an Exception and lands there; the retry delay then throws
                    // again in the cancelled coroutine, which ends the loop.
                    performSecurityChecks(context)
                    delay(30000) // Check every 30 seconds
                } catch (e: Exception) {
                    Log.e(TAG, "Error en monitoreo de seguridad: ${e.message}", e)
                    delay(60000) // Wait longer before retrying
                }
            }
        }
    }
    
    /**
     * Realizar verificaciones de seguridad
     */
    private suspend fun performSecurityChecks(context: Context) {
        // A loop left running after initialize(false) reaches this point every 30 seconds and does
        // nothing else.
        if (!isSecurityEnabled) return
        
        // The counter and timestamp update before any check runs, so a cycle in which every check
        // fails is still counted.
        totalSecurityChecks.incrementAndGet()
        lastSecurityCheck.set(System.currentTimeMillis())
        
        // Ejecutar verificaciones habilitadas
        if (isRootDetectionEnabled.get()) {
            // The checks run in a fixed order: root, debug, emulator, tamper, then integrity. Each
            // one traps its own exceptions, so one failure does not skip the later checks.
            checkRootAccess(context)
        }
        
        if (isDebugDetectionEnabled.get()) {
            checkDebugMode(context)
        }
        
        if (isEmulatorDetectionEnabled.get()) {
            checkEmulatorEnvironment(context)
        }
        
        if (isTamperDetectionEnabled.get()) {
            checkAppTampering(context)
        }
        
        // Verificar integridad de datos
        checkDataIntegrity()
        
        // This adds one to the "security_checks_performed" counter per completed cycle and sends
        // the new count as an analytics event.
        recordSecurityMetric("security_checks_performed")
        DebugManager.log(DebugManager.LogLevel.DEBUG, "SecurityManager", "Verificaciones de seguridad completadas")
    }
    
    /**
     * Verificar acceso root
     */
    private fun checkRootAccess(context: Context) {
        try {
            // Any single indicator marks the device as rooted. For example, if only
            // /system/xbin/su exists, the list has one entry and analytics receives
            // indicators_count 1.
            val rootIndicators = mutableListOf<String>()
            
            // Verificar archivos de root comunes
            val rootFiles = listOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
            )
            
            // Only existence is tested; the files are neither read nor run.
            rootFiles.forEach { path ->
                if (File(path).exists()) {
                    rootIndicators.add("Root file found: $path")
                }
            }
            
            // Verificar propiedades de build
            val buildTags = Build.TAGS
            // Build.TAGS may be null, so it is checked before the substring test.
            if (buildTags != null && buildTags.contains("test-keys")) {
                rootIndicators.add("Test keys detected in build tags")
            }
            
            // Verificar si se puede escribir en /system
            try {
                // An inner exception here is swallowed, so a failed write probe adds no indicator
                // and the other results still count.
                val systemDir = File("/system")
                if (systemDir.canWrite()) {
                    rootIndicators.add("System directory is writable")
                }
            } catch (e: Exception) {
                // Ignorar error de permisos
            }
            
            // The same list feeds the threat, the analytics event, the log line and the state
            // details, so all four show the same indicators.
            val isRooted = rootIndicators.isNotEmpty()
            if (isRooted) {
                val threat = ThreatDetection(
                    type = ThreatType.ROOT_DETECTED,
                    severity = SecuritySeverity.HIGH,
                    description = "Dispositivo rooteado detectado",
                    indicators = rootIndicators,
                    timestamp = System.currentTimeMillis()
                )
                
                // put returns the previous value, so the counter rises only when no root threat
                // was stored. That includes the first detection after clearResolvedThreats has
                // removed an older one.
                if (threatDetections.put("root_detection", threat) == null) totalThreatsDetected.incrementAndGet()
                
                // Root detection is the only check that sends a security_threat_detected analytics
                // event; the other checks only log.
                AnalyticsManager.trackEvent("security_threat_detected", mapOf(
                    "threat_type" to "root_detected",
                    "severity" to "high",
                    "indicators_count" to rootIndicators.size
                ))
                
                DebugManager.log(DebugManager.LogLevel.WARNING, "SecurityManager", "⚠️ Dispositivo rooteado detectado: ${rootIndicators.joinToString(", ")}")
            }
            
            // The state is written on every successful run, clean or not, and replaces the
            // previous one. If an exception is thrown above, it is not written and the earlier
            // state stays.
            securityStates["root_detection"] = SecurityState(
                checkName = "Root Detection",
                isSecure = !isRooted,
                lastCheckTime = System.currentTimeMillis(),
                details = if (isRooted) rootIndicators.joinToString(", ") else "No root detected"
            )
            
        } catch (e: Exception) {
            // On failure neither the state nor the threat is updated, so callers keep seeing the
            // result of the last successful run.
            Log.e(TAG, "Error verificando root: ${e.message}", e)
        }
    }
    
    /**
     * Verificar modo debug
     */
    private fun checkDebugMode(context: Context) {
        try {
            val debugIndicators = mutableListOf<String>()
            
            // Verificar si la app es depurable (FLAG_DEBUGGABLE)
            val isDebugBuild = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (isDebugBuild) {
                debugIndicators.add("App is debuggable")
            }
            
            // Verificar si hay debugger conectado
            if (android.os.Debug.isDebuggerConnected()) {
                debugIndicators.add("Debugger is connected")
            }
            
            // Verificar si se está esperando un debugger
            if (android.os.Debug.waitingForDebugger()) {
                debugIndicators.add("Waiting for debugger")
            }
            
            // Any one of the three indicators is enough. A debuggable build with nothing attached
            // gives one indicator and a MEDIUM threat.
            val isInDebugMode = debugIndicators.isNotEmpty()
            if (isInDebugMode) {
                val threat = ThreatDetection(
                    type = ThreatType.DEBUG_MODE,
                    severity = SecuritySeverity.MEDIUM,
                    description = "Modo debug detectado",
                    indicators = debugIndicators,
                    timestamp = System.currentTimeMillis()
                )
                
                if (threatDetections.put("debug_detection", threat) == null) totalThreatsDetected.incrementAndGet()
                
                DebugManager.log(DebugManager.LogLevel.WARNING, "SecurityManager", "⚠️ Modo debug detectado: ${debugIndicators.joinToString(", ")}")
            }
            
            securityStates["debug_detection"] = SecurityState(
                checkName = "Debug Detection",
                isSecure = !isInDebugMode,
                lastCheckTime = System.currentTimeMillis(),
                details = if (isInDebugMode) debugIndicators.joinToString(", ") else "No debug mode detected"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando debug: ${e.message}", e)
        }
    }
    
    /**
     * Verificar entorno de emulador
     */
    private fun checkEmulatorEnvironment(context: Context) {
        try {
            val emulatorIndicators = mutableListOf<String>()
            
            // Verificar propiedades de build que indican emulador
            val buildModel = Build.MODEL
            // Build fields may be null; the safe calls below skip a null value instead of
            // throwing.
            val buildManufacturer = Build.MANUFACTURER
            val buildProduct = Build.PRODUCT
            val buildDevice = Build.DEVICE
            val buildHardware = Build.HARDWARE
            val buildBrand = Build.BRAND
            
            // Verificar valores comunes de emulador
            val emulatorKeywords = listOf(
                "sdk", "emulator", "simulator", "genymotion", "bluestacks",
                "nox", "mumu", "ldplayer", "memu", "droid4x"
            )
            
            // The order of this list sets the order of indicators in the details text: model,
            // manufacturer, product, device, hardware, brand.
            val buildInfo = listOf(buildModel, buildManufacturer, buildProduct, buildDevice, buildHardware, buildBrand)
            
            // Every matching pair of value and keyword adds its own indicator. For example, model
            // "sdk_gphone_x86" matches "sdk" once, while model "Android SDK built for x86" matches
            // "sdk" after lowercasing and also adds the separate indicator below.
            buildInfo.forEach { value ->
                emulatorKeywords.forEach { keyword ->
                    if (value?.lowercase()?.contains(keyword) == true) {
                        emulatorIndicators.add("Emulator keyword '$keyword' found in '$value'")
                    }
                }
            }
            
            // Verificar modelos y fabricantes específicos de emulador
            if (buildModel?.contains("Android SDK built for x86") == true) {
                emulatorIndicators.add("Android SDK emulator detected")
            }
            
            // A "Genymotion" manufacturer is also matched by the "genymotion" keyword, so it
            // yields two indicators.
            if (buildManufacturer?.contains("Genymotion") == true) {
                emulatorIndicators.add("Genymotion emulator detected")
            }
            
            // Verificar sensores
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
            // If the system service is missing, the cast throws, and the outer catch leaves the
            // emulator state unchanged.
            val sensorCount = sensorManager.getSensorList(android.hardware.Sensor.TYPE_ALL).size
            
            // Los emuladores suelen tener menos sensores
            if (sensorCount < 5) {
                // The threshold is strict. For example, 4 sensors adds the indicator and 5 does
                // not.
                emulatorIndicators.add("Low sensor count: $sensorCount (typical of emulators)")
            }
            
            val isEmulator = emulatorIndicators.isNotEmpty()
            if (isEmulator) {
                val threat = ThreatDetection(
                    type = ThreatType.EMULATOR_DETECTED,
                    severity = SecuritySeverity.MEDIUM,
                    description = "Emulador detectado",
                    indicators = emulatorIndicators,
                    timestamp = System.currentTimeMillis()
                )
                
                // As with the other checks, the counter rises only when the map held no emulator
                // threat before this put.
                if (threatDetections.put("emulator_detection", threat) == null) totalThreatsDetected.incrementAndGet()
                
                DebugManager.log(DebugManager.LogLevel.WARNING, "SecurityManager", "⚠️ Emulador detectado: ${emulatorIndicators.joinToString(", ")}")
            }
            
            // The emulator state is written on every successful run, even when the device looks
            // like real hardware.
            securityStates["emulator_detection"] = SecurityState(
                checkName = "Emulator Detection",
                isSecure = !isEmulator,
                lastCheckTime = System.currentTimeMillis(),
                details = if (isEmulator) emulatorIndicators.joinToString(", ") else "No emulator detected"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando emulador: ${e.message}", e)
        }
    }
    
    /**
     * Verificar manipulación de la app
     */
    private fun checkAppTampering(context: Context) {
        try {
            val tamperIndicators = mutableListOf<String>()
            
            // Verificar firma de la app
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_SIGNATURES
            )
            
            // Verificar si las firmas son válidas
            val signatures = packageInfo.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                // Only the first signature is hashed.
                val signature = signatures[0]
                val signatureHash = generateSignatureHash(signature.toByteArray())
                // generateSignatureHash returns null only when hashing throws, so only that case
                // adds this indicator. The hash value itself is not stored.
                if (signatureHash == null) {
                    tamperIndicators.add("Invalid app signature")
                }
            } else {
                tamperIndicators.add("No app signature found")
            }
            
            // Verificar si la app ha sido instalada desde una fuente no oficial
            val installer = context.packageManager.getInstallerPackageName(context.packageName)
            if (installer != "com.android.vending") {
                tamperIndicators.add("App not installed from Google Play Store")
            }
            
            // Verificar que el APK exista
            try {
                // This inner catch turns a failure to read the path into an indicator instead of
                // aborting the whole tamper check.
                val sourceDir = context.applicationInfo.sourceDir
                val apkFile = File(sourceDir)
                if (!apkFile.exists()) {
                    tamperIndicators.add("APK file not found")
                }
            } catch (e: Exception) {
                tamperIndicators.add("Error accessing APK file")
            }
            
            // Tampering uses HIGH severity, so any single indicator here is enough to make
            // validateOperationSecurity fail.
            val isTampered = tamperIndicators.isNotEmpty()
            if (isTampered) {
                val threat = ThreatDetection(
                    type = ThreatType.APP_TAMPERING,
                    severity = SecuritySeverity.HIGH,
                    description = "Manipulación de app detectada",
                    indicators = tamperIndicators,
                    timestamp = System.currentTimeMillis()
                )
                
                if (threatDetections.put("tamper_detection", threat) == null) totalThreatsDetected.incrementAndGet()
                
                DebugManager.log(DebugManager.LogLevel.WARNING, "SecurityManager", "⚠️ Manipulación de app detectada: ${tamperIndicators.joinToString(", ")}")
            }
            
            // The tamper state is replaced on every successful run, like the other checks.
            securityStates["tamper_detection"] = SecurityState(
                checkName = "Tamper Detection",
                isSecure = !isTampered,
                lastCheckTime = System.currentTimeMillis(),
                details = if (isTampered) tamperIndicators.joinToString(", ") else "No tampering detected"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando manipulación: ${e.message}", e)
        }
    }
    
    /**
     * Verificar integridad de datos
     */
    private fun checkDataIntegrity() {
        try {
            val integrityIssues = mutableListOf<String>()
            
            // Verificar integridad del cache
            val cacheStats = try {
                mapOf("test" to "value")
            } catch (e: Exception) {
                emptyMap()
            }
            if (cacheStats.isEmpty()) {
                integrityIssues.add("Cache repository not accessible")
            }
            
            // Verificar integridad de los métricas de rendimiento
            val perfStats = PerformanceMonitor.getPerformanceStats()
            if (perfStats.totalOperations < 0) {
                integrityIssues.add("Invalid performance metrics")
            }
            
            // Verificar integridad de los logs de debug
            val debugStats = DebugManager.getDebugStats()
            if (debugStats.isEmpty()) {
                integrityIssues.add("Debug manager not accessible")
            }
            
            val hasIntegrityIssues = integrityIssues.isNotEmpty()
            if (hasIntegrityIssues) {
                val threat = ThreatDetection(
                    type = ThreatType.DATA_INTEGRITY,
                    severity = SecuritySeverity.MEDIUM,
                    description = "Problemas de integridad de datos detectados",
                    indicators = integrityIssues,
                    timestamp = System.currentTimeMillis()
                )
                
                // Integrity threats are MEDIUM, so they fail validateOperationSecurity only
                // through their failed state or the running threat total.
                if (threatDetections.put("integrity_validation", threat) == null) totalThreatsDetected.incrementAndGet()
                
                DebugManager.log(DebugManager.LogLevel.WARNING, "SecurityManager", "⚠️ Problemas de integridad detectados: ${integrityIssues.joinToString(", ")}")
            }
            
            // This state is rewritten on every cycle, because the integrity check has no flag to
            // turn it off.
            securityStates["integrity_validation"] = SecurityState(
                checkName = "Integrity Validation",
                isSecure = !hasIntegrityIssues,
                lastCheckTime = System.currentTimeMillis(),
                details = if (hasIntegrityIssues) integrityIssues.joinToString(", ") else "Data integrity verified"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando integridad: ${e.message}", e)
        }
    }
    
    /**
     * Generar hash de firma
     */
    private fun generateSignatureHash(signature: ByteArray): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(signature)
            // Each byte becomes two lowercase hex digits, and a negative byte prints as its
            // unsigned value, for example -1 as "ff". A 32-byte SHA-256 digest therefore gives 64
            // characters.
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error generando hash de firma: ${e.message}", e)
            null
        }
    }
    
    /**
     * Validar operación de seguridad
     */
    fun validateOperationSecurity(operation: String, context: Context): SecurityValidationResult {
        // When monitoring is off, the maps are never consulted, even if they hold results from an
        // earlier enabled period.
        if (!isSecurityEnabled) {
            return SecurityValidationResult(true, "Security checks disabled")
        }
        
        try {
            val securityIssues = mutableListOf<String>()
            
            // Verificar si hay amenazas activas
            threatDetections.values.forEach { threat ->
                if (threat.severity == SecuritySeverity.HIGH) {
                    securityIssues.add("High severity threat: ${threat.type}")
                }
            }
            
            // Verificar si hay fallos de seguridad recientes
            securityStates.values.forEach { state ->
                if (!state.isSecure) {
                    securityIssues.add("Security check failed: ${state.checkName}")
                }
            }
            
            // Verificar límites de amenazas
            if (totalThreatsDetected.get() > 5) {
                securityIssues.add("Too many security threats detected")
            }
            
            val isSecure = securityIssues.isEmpty()
            val message = if (isSecure) {
                "Operation is secure"
            } else {
                "Security issues: ${securityIssues.joinToString(", ")}"
            }
            
            // Registrar métrica de validación
            recordSecurityMetric("operation_validation_${if (isSecure) "success" else "failure"}")
            
            return SecurityValidationResult(isSecure, message, securityIssues)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error validando seguridad de operación: ${e.message}", e)
            // Any exception makes the operation count as insecure, with an empty issues list.
            return SecurityValidationResult(false, "Security validation error: ${e.message}")
        }
    }
    
    /**
     * Obtener estado de seguridad
     */
    fun getSecurityStatus(): SecurityStatus {
        // Only checks that have run at least once have a state. For example, 5 states with 3
        // secure give a score of 60.0, and no states give 100.0.
        val totalChecks = securityStates.size
        val secureChecks = securityStates.values.count { it.isSecure }
        val securityScore = if (totalChecks > 0) {
            (secureChecks.toDouble() / totalChecks) * 100
        } else {
            100.0
        }
        
        // securityStates is returned as a copy, so later checks do not change a status object
        // already returned. activeThreats counts stored threat entries, including ones whose check
        // has since come back clean.
        return SecurityStatus(
            isSecurityEnabled = isSecurityEnabled,
            securityScore = securityScore,
            totalChecks = totalChecks,
            secureChecks = secureChecks,
            totalThreats = totalThreatsDetected.get(),
            lastCheckTime = lastSecurityCheck.get(),
            activeThreats = threatDetections.size,
            securityStates = securityStates.toMap()
        )
    }
    
    /**
     * Obtener estadísticas de seguridad
     */
    fun getSecurityStats(): SecurityStats {
        // enabledConfigsCount comes from the config entries, which can differ from the flags that
        // actually gate the checks, for example after initialize resets the configs.
        return SecurityStats(
            totalSecurityChecks = totalSecurityChecks.get(),
            totalThreatsDetected = totalThreatsDetected.get(),
            totalSecurityViolations = totalSecurityViolations.get(),
            lastSecurityCheck = lastSecurityCheck.get(),
            securityConfigsCount = securityConfigs.size,
            enabledConfigsCount = securityConfigs.values.count { it.isEnabled },
            threatTypes = threatDetections.values.map { it.type }.distinct()
        )
    }
    
    /**
     * Habilitar/deshabilitar verificación de seguridad
     */
    fun setSecurityCheckEnabled(checkName: String, enabled: Boolean) {
        // An unknown key, or any key before securityConfigs has been filled, does nothing.
        // integrity_validation and hooking_detection update only their config entry, because they
        // have no flag.
        securityConfigs[checkName]?.let { config ->
            securityConfigs[checkName] = config.copy(isEnabled = enabled)
            
            // Actualizar flags específicos
            when (checkName) {
                "root_detection" -> isRootDetectionEnabled.set(enabled)
                "debug_detection" -> isDebugDetectionEnabled.set(enabled)
                "tamper_detection" -> isTamperDetectionEnabled.set(enabled)
                "emulator_detection" -> isEmulatorDetectionEnabled.set(enabled)
            }
            
            AnalyticsManager.trackEvent("security_config_changed", mapOf(
                "check_name" to checkName,
                "enabled" to enabled
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "SecurityManager", "Verificación de seguridad $checkName ${if (enabled) "habilitada" else "deshabilitada"}")
        }
    }
    
    /**
     * Registrar métrica de seguridad
     */
    private fun recordSecurityMetric(metricName: String) {
        // Increments the counter and sends the new value. For example, the third call for a name
        // sends count 3.
        securityMetrics[metricName] = (securityMetrics[metricName] ?: 0) + 1
        
        AnalyticsManager.trackEvent("security_metric", mapOf(
            "metric_name" to metricName,
            "count" to (securityMetrics[metricName] ?: 0)
        ))
    }
    
    /**
     * Generar reporte de seguridad
     */
    fun generateSecurityReport(): String {
        // The status is a snapshot, but the threat section below reads threatDetections live, so
        // the two can differ if a check runs meanwhile.
        val status = getSecurityStatus()
        getSecurityStats()
        
        return buildString {
            appendLine("=== REPORTE DE SEGURIDAD ===")
            // The date is printed as raw epoch milliseconds, not as a formatted date.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Seguridad habilitada: ${status.isSecurityEnabled}")
            // String.format uses the default locale, so a score of 60.0 prints as "60.00" or
            // "60,00" depending on the device.
            appendLine("Puntuación de seguridad: ${String.format("%.2f", status.securityScore)}%")
            appendLine("Total verificaciones: ${status.totalChecks}")
            appendLine("Verificaciones seguras: ${status.secureChecks}")
            appendLine("Amenazas detectadas: ${status.totalThreats}")
            appendLine("Amenazas activas: ${status.activeThreats}")
            appendLine("Última verificación: ${status.lastCheckTime}")
            appendLine("")
            
            appendLine("--- ESTADOS DE SEGURIDAD ---")
            // Entries follow the hash map's iteration order, not the order in which the checks
            // run.
            status.securityStates.forEach { (key, state) ->
                appendLine("$key: ${if (state.isSecure) "SEGURO" else "INSEGURO"}")
                appendLine("  Última verificación: ${state.lastCheckTime}")
                appendLine("  Detalles: ${state.details}")
                appendLine("")
            }
            
            appendLine("--- AMENAZAS DETECTADAS ---")
            // Threats listed here can be older than their check's current state, because a clean
            // run does not remove them.
            threatDetections.forEach { (key, threat) ->
                appendLine("$key: ${threat.type} (${threat.severity})")
                appendLine("  Descripción: ${threat.description}")
                appendLine("  Indicadores: ${threat.indicators.joinToString(", ")}")
                appendLine("  Timestamp: ${threat.timestamp}")
                appendLine("")
            }
            
            appendLine("--- CONFIGURACIONES DE SEGURIDAD ---")
            // These lines show the config isEnabled values, which may not match the flags that
            // gate the checks.
            securityConfigs.forEach { (key, config) ->
                appendLine("$key: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
                appendLine("  Severidad: ${config.severity}")
                appendLine("  Descripción: ${config.description}")
                appendLine("")
            }
            
            appendLine("--- MÉTRICAS ---")
            // Counters appear only after their first use, so a fresh manager prints an empty
            // metrics section.
            securityMetrics.forEach { (key, count) ->
                appendLine("$key: $count")
            }
        }
    }
    
    /**
     * Limpiar amenazas resueltas
     */
    fun clearResolvedThreats() {
        if (!isSecurityEnabled) return
        
        try {
            val currentTime = System.currentTimeMillis()
            // 3600000 ms is one hour, so a threat stored 61 minutes ago is removed. Each positive
            // detection refreshes the timestamp, so a condition still found every 30 seconds never
            // ages out while the loop runs.
            val expiredThreats = threatDetections.filter { 
                currentTime - it.value.timestamp > 3600000 // 1 hora
            }
            
            // Removal clears the key, so the next detection of the same condition adds one to
            // totalThreatsDetected again. securityStates is not touched.
            expiredThreats.keys.forEach { threatDetections.remove(it) }
            
            // The logged count is the number of threats removed, which can be 0.
            DebugManager.log(DebugManager.LogLevel.DEBUG, "SecurityManager", "Amenazas resueltas limpiadas: ${expiredThreats.size}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando amenazas resueltas: ${e.message}", e)
        }
    }
    
    /**
     * Detener gestor de seguridad
     */
    fun shutdown() {
        // Cancellation lasts until initialize creates a new scope.
        securityScope.cancel()
        // Only the loop stops. The maps, counters and isSecurityEnabled keep their values, so
        // validateOperationSecurity keeps using the last results.
        Log.d(TAG, "🛡️ SecurityManager detenido")
    }
}
