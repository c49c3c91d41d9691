/*
 * Keeps a registry of named integrations, each with a config, callbacks and a sync state, runs
 * their syncs one at a time and sums counters for stats and a text report. initialize fills the
 * config and callback maps only when management is enabled; until then every sync call returns a
 * failure or an empty map. A sync goes from syncIntegration through shouldSync, the start
 * callback, a SYNCING state write, performIntegrationSync, a second state write with the outcome,
 * the shared counters and then the success or error callback and the complete callback. All maps
 * are keyed by a lowercase key such as "google_sheets", not by the display name in the config.
 * Setters replace configs with copies, and a later initialize with management enabled overwrites
 * those copies with the built-in defaults.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive

/**
 * Gestor de integraciones avanzado
 * Maneja integraciones con Google Sheets, Drive, Calendar y otros servicios
 */
object IntegrationManager {
    
    /**
     * Tag for every Log call here, and also passed to each DebugManager call.
     */
    private const val TAG = "IntegrationManager"
    
    // Estado del IntegrationManager
    private var isIntegrationManagementEnabled = false
    
    // CoroutineScope para integraciones
    private var integrationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuraciones de integraciones
    private val integrationConfigs = ConcurrentHashMap<String, IntegrationConfig>()
    
    // Estados de integraciones
    private val integrationStates = ConcurrentHashMap<String, IntegrationState>()
    
    // Callbacks de integraciones
    private val integrationCallbacks = ConcurrentHashMap<String, IntegrationCallback>()
    
    // Métricas de integraciones
    private val totalIntegrations = AtomicLong(0L)
    /**
     * Each updateIntegrationMetrics call adds one to the total and one to either this counter or
     * the failure counter.
     */
    private val successfulIntegrations = AtomicLong(0L)
    private val failedIntegrations = AtomicLong(0L)
    /**
     * Sum of measured sync times in ms; a sync that throws adds 0 but still counts in the total,
     * which lowers the average.
     */
    private val totalIntegrationTime = AtomicLong(0L)
    /**
     * Holds the integer quotient of total time over total syncs, recomputed on each metric update
     * rather than on read.
     */
    private val averageIntegrationTime = AtomicLong(0L)
    
    // Configuración de sincronización
    private val isAutoSyncEnabled = AtomicBoolean(false)
    /**
     * shouldSync reads the per-integration syncInterval in IntegrationConfig, not this value;
     * these three are written by configureIntegrations.
     */
    private var syncInterval = 300000L // 5 minutos
    private var maxRetryAttempts = 3
    private var retryDelay = 10000L // 10 segundos
    
    /**
     * Tipos de integraciones
     */
    enum class IntegrationType {
        GOOGLE_SHEETS,      // Google Sheets
        GOOGLE_DRIVE,       // Google Drive
        GOOGLE_CALENDAR,    // Google Calendar
        GOOGLE_CONTACTS,    // Google Contacts
        GOOGLE_ANALYTICS,   // Google Analytics
        FIREBASE           // Firebase
    }
    
    /**
     * Estados de integraciones
     */
    enum class IntegrationStatus {
        UNKNOWN,           // Desconocido
        SYNCING,           // Sincronizando
        SYNCED,            // Sincronizado
        ERROR,             // Error
        DISABLED           // Deshabilitado
    }
    
    /**
     * Configuración de integración
     */
    data class IntegrationConfig(
        val name: String,
        val type: IntegrationType,
        val isEnabled: Boolean,
        val priority: Int,
        val autoSync: Boolean,
        val syncInterval: Long,
        val retryCount: Int,
        val timeout: Long,
        val description: String
    )
    
    /**
     * Estado de integración
     */
    data class IntegrationState(
        val integrationName: String,
        val status: IntegrationStatus,
        val lastSyncTime: Long,
        val lastSuccessTime: Long,
        val consecutiveFailures: Int,
        val totalSyncs: Int,
        val totalDataSynced: Long
    )
    
    /**
     * Resultado de sincronización
     */
    data class IntegrationResult(
        val success: Boolean,
        val dataCount: Int,
        val error: String? = null
    )
    
    /**
     * Inicializa el IntegrationManager
     */
    fun initialize(context: Context, enableIntegrationManagement: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!integrationScope.isActive) integrationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        /**
         * The flag is set before setup so later sync calls see it; with false, the maps keep
         * whatever an earlier enabled call left in them.
         */
        isIntegrationManagementEnabled = enableIntegrationManagement
        
        /**
         * Configs must be set up before callbacks, because generic callbacks are created for each
         * key already in integrationConfigs; reversing the order would leave five integrations
         * without callbacks.
         */
        if (isIntegrationManagementEnabled) {
            // Configurar integraciones
            setupIntegrations()
            
            // Configurar callbacks
            setupIntegrationCallbacks()
            
            Log.d(TAG, "🔗 IntegrationManager inicializado")
        } else {
            Log.d(TAG, "🔗 IntegrationManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura las integraciones
     */
    private fun setupIntegrations() {
        // Google Sheets
        integrationConfigs["google_sheets"] = IntegrationConfig(
            name = "Google Sheets",
            type = IntegrationType.GOOGLE_SHEETS,
            isEnabled = true,
            priority = 1,
            autoSync = true,
            syncInterval = 300000L, // 5 minutos
            retryCount = 3,
            timeout = 30000L,
            description = "Integración con Google Sheets para sincronización de datos"
        )
        
        // Google Drive
        integrationConfigs["google_drive"] = IntegrationConfig(
            name = "Google Drive",
            type = IntegrationType.GOOGLE_DRIVE,
            isEnabled = true,
            priority = 2,
            autoSync = false,
            syncInterval = 600000L, // 10 minutos
            retryCount = 2,
            timeout = 45000L,
            description = "Integración con Google Drive para gestión de archivos"
        )
        
        // Google Calendar
        integrationConfigs["google_calendar"] = IntegrationConfig(
            name = "Google Calendar",
            type = IntegrationType.GOOGLE_CALENDAR,
            isEnabled = false,
            priority = 3,
            autoSync = false,
            syncInterval = 900000L, // 15 minutos
            retryCount = 2,
            timeout = 30000L,
            description = "Integración con Google Calendar para eventos"
        )
        
        // Google Contacts
        integrationConfigs["google_contacts"] = IntegrationConfig(
            name = "Google Contacts",
            type = IntegrationType.GOOGLE_CONTACTS,
            isEnabled = false,
            priority = 4,
            autoSync = false,
            syncInterval = 1800000L, // 30 minutos
            retryCount = 2,
            timeout = 30000L,
            description = "Integración con Google Contacts para contactos"
        )
        
        // Google Analytics
        integrationConfigs["google_analytics"] = IntegrationConfig(
            name = "Google Analytics",
            type = IntegrationType.GOOGLE_ANALYTICS,
            isEnabled = false,
            priority = 5,
            autoSync = false,
            syncInterval = 3600000L, // 1 hora
            retryCount = 1,
            timeout = 60000L,
            description = "Integración con Google Analytics para métricas"
        )
        
        // Firebase
        integrationConfigs["firebase"] = IntegrationConfig(
            name = "Firebase",
            type = IntegrationType.FIREBASE,
            isEnabled = false,
            priority = 6,
            autoSync = false,
            syncInterval = 300000L, // 5 minutos
            retryCount = 3,
            timeout = 30000L,
            description = "Integración con Firebase para servicios en la nube"
        )
    }
    
    /**
     * Callback de integración
     */
    data class IntegrationCallback(
        val integrationName: String,
        val onSyncStart: ((String) -> Unit)? = null,
        val onSyncSuccess: ((String, Int) -> Unit)? = null,
        val onSyncError: ((String, String?) -> Unit)? = null,
        val onSyncComplete: ((String, Long) -> Unit)? = null
    )
    
    /**
     * Configura los callbacks de integración
     */
    private fun setupIntegrationCallbacks() {
        // Google Sheets callback
        integrationCallbacks["google_sheets"] = IntegrationCallback(
            integrationName = "google_sheets",
            onSyncStart = { 
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sincronización iniciada: $it")
                AnalyticsManager.trackEvent("integration_sync_started", mapOf(
                    "integration_name" to it,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onSyncSuccess = { name, count ->
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sincronización exitosa: $name ($count elementos)")
                AnalyticsManager.trackEvent("integration_sync_success", mapOf(
                    "integration_name" to name,
                    "data_count" to count,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onSyncError = { name, error ->
                DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Error en sincronización $name: $error")
                AnalyticsManager.trackEvent("integration_sync_error", mapOf(
                    "integration_name" to name,
                    "error" to (error ?: ""),
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onSyncComplete = { name, duration ->
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Sincronización completada: $name (${duration}ms)")
                AnalyticsManager.trackEvent("integration_sync_complete", mapOf(
                    "integration_name" to name,
                    "duration" to duration,
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        )
        
        // Callbacks genéricos para otras integraciones
        integrationConfigs.keys.forEach { integrationName ->
            if (!integrationCallbacks.containsKey(integrationName)) {
                // Keys that already have a callback keep it, so google_sheets keeps its
                // analytics-backed callback and the other five keys get Log-only ones; a repeat
                // initialize rebuilds google_sheets but leaves existing generic entries in place.
                integrationCallbacks[integrationName] = IntegrationCallback(
                    integrationName = integrationName,
                    onSyncStart = { Log.d(TAG, "Sincronización iniciada: $it") },
                    onSyncSuccess = { name, count -> Log.d(TAG, "Sincronización exitosa: $name ($count elementos)") },
                    onSyncError = { name, error -> Log.e(TAG, "Error en sincronización $name: $error") },
                    onSyncComplete = { name, duration -> Log.d(TAG, "Sincronización completada: $name (${duration}ms)") }
                )
            }
        }
    }
    
    /**
     * Sincroniza una integración específica
     */
    suspend fun syncIntegration(integrationName: String, forceSync: Boolean = false): IntegrationResult {
        // Checked first, so a disabled manager returns before any lookup, state change or metric
        // update.
        if (!isIntegrationManagementEnabled) {
            return IntegrationResult(false, 0, "Integration management disabled")
        }
        
        val config = integrationConfigs[integrationName]
        
        // Unknown keys and configs switched off with setIntegrationEnabled both end here, and
        // neither is counted in the metrics.
        if (config == null || !config.isEnabled) {
            return IntegrationResult(false, 0, "Integration not found or disabled: $integrationName")
        }
        
        return try {
            // The start time is taken before the shouldSync check, but a skipped sync returns
            // early and records nothing.
            val startTime = System.currentTimeMillis()
            
            // Verificar si necesita sincronización
            if (!forceSync && !shouldSync(integrationName)) {
                // A skip reports success with zero items. For example, google_drive has autoSync
                // false in its defaults, so shouldSync returns false and a non-forced call returns
                // here; forceSync true bypasses the check.
                return IntegrationResult(true, 0, "Sync not needed")
            }
            
            // Ejecutar callback de inicio
            integrationCallbacks[integrationName]?.onSyncStart?.invoke(integrationName)
            
            // Actualizar estado
            updateIntegrationState(integrationName, IntegrationStatus.SYNCING)
            
            // Ejecutar sincronización
            val result = performIntegrationSync(integrationName, config)
            
            // Actualizar estado
            updateIntegrationState(integrationName, if (result.success) IntegrationStatus.SYNCED else IntegrationStatus.ERROR, result.dataCount)
            
            // Registrar métricas
            val syncTime = System.currentTimeMillis() - startTime
            // The measured time spans the start callback, both state writes and the sync itself,
            // so slow callbacks make it larger.
            updateIntegrationMetrics(result, syncTime)
            
            // Ejecutar callbacks
            if (result.success) {
                // The count passed here is the same value already added to totalDataSynced by the
                // outcome state write.
                integrationCallbacks[integrationName]?.onSyncSuccess?.invoke(integrationName, result.dataCount)
            } else {
                integrationCallbacks[integrationName]?.onSyncError?.invoke(integrationName, result.error)
            }
            
            // On the normal path complete runs after either success or error; the catch block does
            // not call it.
            integrationCallbacks[integrationName]?.onSyncComplete?.invoke(integrationName, syncTime)
            
            result
        } catch (e: Exception) {
            // Any exception from a callback or a state write ends here; the result counts as a
            // failed sync with 0 ms, so the stored average drops.
            Log.e(TAG, "Error en sincronización $integrationName: ${e.message}", e)
            val result = IntegrationResult(false, 0, "Sync failed: ${e.message}")
            updateIntegrationMetrics(result, 0L)
            // The error callback gets the raw exception message, which can be null, while the
            // returned result wraps it in text.
            integrationCallbacks[integrationName]?.onSyncError?.invoke(integrationName, e.message)
            result
        }
    }
    
    /**
     * Ejecuta la sincronización de una integración
     */
    private suspend fun performIntegrationSync(integrationName: String, config: IntegrationConfig): IntegrationResult {
        // Runs the wait on the IO dispatcher; the caller resumes on its own context once the
        // result is ready.
        return withContext(Dispatchers.IO) {
            try {
                // Simular sincronización según el tipo de integración
                val dataCount = when (config.type) {
                    // Each type waits a fixed delay and then returns a fixed count, for example
                    // 1000 ms and 150 items for Sheets or 1500 ms and 25 for Drive.
                    IntegrationType.GOOGLE_SHEETS -> {
                        // Simular sincronización con Google Sheets
                        delay(1000L)
                        150
                    }
                    IntegrationType.GOOGLE_DRIVE -> {
                        // Simular sincronización con Google Drive
                        delay(1500L)
                        25
                    }
                    IntegrationType.GOOGLE_CALENDAR -> {
                        // Simular sincronización con Google Calendar
                        delay(800L)
                        10
                    }
                    IntegrationType.GOOGLE_CONTACTS -> {
                        // Simular sincronización con Google Contacts
                        delay(1200L)
                        50
                    }
                    IntegrationType.GOOGLE_ANALYTICS -> {
                        // Simular sincronización con Google Analytics
                        delay(2000L)
                        100
                    }
                    IntegrationType.FIREBASE -> {
                        // Simular sincronización con Firebase
                        delay(1000L)
                        75
                    }
                }
                
                // The when covers all six enum values, so it needs no else branch, and adding a
                // type requires a new branch here.
                IntegrationResult(true, dataCount)
            } catch (e: Exception) {
                // A caught exception becomes a failed result, which syncIntegration turns into
                // ERROR state and an error callback.
                IntegrationResult(false, 0, "Integration sync failed: ${e.message}")
            }
        }
    }
    
    /**
     * Verifica si una integración necesita sincronización
     */
    private fun shouldSync(integrationName: String): Boolean {
        // A missing config means no sync.
        val config = integrationConfigs[integrationName] ?: return false
        val state = integrationStates[integrationName]
        
        // Verificar si auto-sync está habilitado
        if (!config.autoSync) return false
        
        // Verificar intervalo de sincronización
        if (state != null) {
            // lastSyncTime is written at both the SYNCING and the outcome write, so the interval
            // counts from the end of the previous sync. With google_sheets at 300000 ms, 200000 ms
            // since then gives false and 300001 ms gives true; exactly 300000 still skips because
            // of <=.
            val timeSinceLastSync = System.currentTimeMillis() - state.lastSyncTime
            if (timeSinceLastSync <= config.syncInterval) {
                return false
            }
        }
        
        // No state yet means the key has never been synced, so the first non-forced sync of an
        // autoSync integration runs.
        return true
    }
    
    /**
     * Actualiza el estado de una integración
     */
    private fun updateIntegrationState(integrationName: String, status: IntegrationStatus, dataCount: Int = 0) {
        // A first call starts from an all-zero UNKNOWN state, which is then copied with the new
        // status.
        val currentState = integrationStates[integrationName] ?: IntegrationState(
            integrationName = integrationName,
            status = IntegrationStatus.UNKNOWN,
            lastSyncTime = 0L,
            lastSuccessTime = 0L,
            consecutiveFailures = 0,
            totalSyncs = 0,
            totalDataSynced = 0L
        )
        
        // lastSuccessTime keeps its previous value unless the new status is SYNCED. SYNCING only
        // marks the start, so failures and syncs are counted from the outcome.
        val newState = currentState.copy(
            status = status,
            lastSyncTime = System.currentTimeMillis(),
            lastSuccessTime = if (status == IntegrationStatus.SYNCED) System.currentTimeMillis() else currentState.lastSuccessTime,
            consecutiveFailures = when (status) {
                // Only an outcome changes the counters. For a fresh key syncing 150 items, SYNCING
                // leaves failures 0 and totalSyncs 0; SYNCED then gives totalSyncs 1 and
                // totalDataSynced 150 and sets lastSuccessTime. Two ERROR outcomes after that give
                // consecutiveFailures 2 and totalSyncs 3.
                IntegrationStatus.SYNCED -> 0
                // Any status other than SYNCED or SYNCING, including DISABLED or UNKNOWN if
                // passed, counts as a failure in the else branch.
                IntegrationStatus.SYNCING -> currentState.consecutiveFailures
                else -> currentState.consecutiveFailures + 1
            },
            totalSyncs = if (status == IntegrationStatus.SYNCING) currentState.totalSyncs else currentState.totalSyncs + 1,
            totalDataSynced = currentState.totalDataSynced + dataCount
        )
        
        // The data class is immutable, so the state is replaced by a new instance rather than
        // edited.
        integrationStates[integrationName] = newState
    }
    
    /**
     * Actualiza las métricas de integración
     */
    private fun updateIntegrationMetrics(result: IntegrationResult, syncTime: Long) {
        totalIntegrations.incrementAndGet()
        
        if (result.success) {
            successfulIntegrations.incrementAndGet()
        } else {
            failedIntegrations.incrementAndGet()
        }
        
        totalIntegrationTime.addAndGet(syncTime)
        // Integer division truncates: syncs of 1000 ms and 1501 ms give 2501 / 2 = 1250. The total
        // was incremented first, so it is at least 1 here and cannot divide by zero.
        averageIntegrationTime.set(totalIntegrationTime.get() / totalIntegrations.get())
        
        // This generic event fires for every recorded sync, on top of any per-integration callback
        // events.
        AnalyticsManager.trackEvent("integration_sync", mapOf(
            "success" to result.success,
            "data_count" to result.dataCount,
            "sync_time" to syncTime,
            "timestamp" to System.currentTimeMillis()
        ))
    }
    
    /**
     * Sincroniza todas las integraciones habilitadas
     */
    suspend fun syncAllIntegrations(forceSync: Boolean = false): Map<String, IntegrationResult> {
        // A disabled manager yields an empty map rather than one failure per integration.
        if (!isIntegrationManagementEnabled) {
            return emptyMap()
        }
        
        val results = mutableMapOf<String, IntegrationResult>()
        // Needs both isEnabled and autoSync; with the built-in configs only google_sheets
        // qualifies, since google_drive is enabled but has autoSync false.
        val enabledIntegrations = integrationConfigs.entries.filter { it.value.isEnabled && it.value.autoSync }
        
        // Ordenar por prioridad
        val sortedIntegrations = enabledIntegrations.sortedBy { it.value.priority }
        
        // Las integraciones se sincronizan por su clave, no por su nombre visible
        for ((key, config) in sortedIntegrations) {
            // Syncs run one after another in priority order, lowest number first, and each call
            // suspends for its whole sync before the next starts. Without forceSync each may still
            // return Sync not needed from shouldSync.
            val result = syncIntegration(key, forceSync)
            // Results are keyed by display name, for example "Google Sheets", unlike the key-based
            // state and config maps, so two configs sharing a name would overwrite each other
            // here.
            results[config.name] = result
        }
        
        return results
    }
    
    /**
     * Obtiene el estado de una integración
     */
    fun getIntegrationStatus(integrationName: String): IntegrationStatus {
        return integrationStates[integrationName]?.status ?: IntegrationStatus.UNKNOWN
    }
    
    /**
     * Obtiene las estadísticas de integraciones
     */
    fun getIntegrationStats(): IntegrationStats {
        // Example: 3 successes out of 4 recorded syncs gives 75.0; with no syncs the rate is 0.0
        // instead of a division by zero.
        val successRate = if (totalIntegrations.get() > 0) {
            (successfulIntegrations.get().toDouble() / totalIntegrations.get()) * 100
        } else {
            0.0
        }
        
        // totalIntegrations in the result is the number of configs, while totalSyncs comes from
        // the counter field also named totalIntegrations.
        return IntegrationStats(
            isIntegrationManagementEnabled = isIntegrationManagementEnabled,
            totalIntegrations = integrationConfigs.size,
            enabledIntegrations = integrationConfigs.values.count { it.isEnabled },
            totalSyncs = totalIntegrations.get(),
            successfulSyncs = successfulIntegrations.get(),
            failedSyncs = failedIntegrations.get(),
            successRate = successRate,
            averageSyncTime = averageIntegrationTime.get(),
            totalSyncTime = totalIntegrationTime.get(),
            isAutoSyncEnabled = isAutoSyncEnabled.get()
        )
    }
    
    /**
     * Obtiene el estado de todas las integraciones
     */
    fun getAllIntegrationsStatus(): Map<String, IntegrationState> {
        // toMap copies the entries into a new map, so callers get a snapshot that later state
        // writes do not change.
        return integrationStates.toMap()
    }
    
    /**
     * Habilita o deshabilita una integración
     */
    fun setIntegrationEnabled(integrationName: String, enabled: Boolean) {
        val config = integrationConfigs[integrationName]
        // An unknown key is ignored silently, with no event or log.
        if (config != null) {
            // Disabling takes effect on the next syncIntegration call, which then returns
            // Integration not found or disabled; the existing state entry stays.
            integrationConfigs[integrationName] = config.copy(isEnabled = enabled)
            AnalyticsManager.trackEvent("integration_config_changed", mapOf(
                "integration_name" to integrationName,
                "enabled" to enabled
            ))
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Integración $integrationName ${if (enabled) "habilitada" else "deshabilitada"}")
        }
    }
    
    /**
     * Configura una integración
     */
    fun configureIntegration(
        integrationName: String,
        autoSync: Boolean = false,
        syncInterval: Long = 300000L,
        retryCount: Int = 3,
        timeout: Long = 30000L
    ) {
        val config = integrationConfigs[integrationName]
        if (config != null) {
            // Every omitted argument resets to its default instead of keeping the current value:
            // configureIntegration("google_sheets") sets autoSync to false, which drops it from
            // syncAllIntegrations and makes its non-forced syncs skip.
            integrationConfigs[integrationName] = config.copy(
                autoSync = autoSync,
                syncInterval = syncInterval,
                retryCount = retryCount,
                timeout = timeout
            )
            AnalyticsManager.trackEvent("integration_configuration_changed", mapOf(
                "integration_name" to integrationName,
                "auto_sync" to autoSync,
                "sync_interval" to syncInterval,
                "retry_count" to retryCount,
                "timeout" to timeout
            ))
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración de integración $integrationName actualizada")
        }
    }
    
    /**
     * Configura el manager de integraciones
     */
    fun configureIntegrations(
        autoSyncEnabled: Boolean = false,
        syncInterval: Long = 300000L,
        maxRetryAttempts: Int = 3,
        retryDelay: Long = 10000L
    ) {
        // isAutoSyncEnabled appears in getIntegrationStats and the report; syncAllIntegrations and
        // shouldSync check each config's autoSync, not this flag.
        isAutoSyncEnabled.set(autoSyncEnabled)
        // this. is needed because the parameters shadow the object's fields of the same names.
        this.syncInterval = syncInterval
        this.maxRetryAttempts = maxRetryAttempts
        this.retryDelay = retryDelay
        AnalyticsManager.trackEvent("integration_manager_configuration_changed", mapOf(
            "auto_sync_enabled" to autoSyncEnabled,
            "sync_interval" to syncInterval,
            "max_retry_attempts" to maxRetryAttempts,
            "retry_delay" to retryDelay
        ))
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración del manager de integraciones actualizada")
    }
    
    /**
     * Genera un reporte de integraciones
     */
    fun generateIntegrationReport(): String {
        // Stats are read once before the loops, so counters may move on while the rest of the
        // report is built.
        val stats = getIntegrationStats()
        
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE INTEGRACIONES ===")
        // Prints raw epoch milliseconds, not a formatted date; the same holds for the sync times
        // below.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Gestión de integraciones habilitada: ${stats.isIntegrationManagementEnabled}")
        report.appendLine("Total integraciones: ${stats.totalIntegrations}")
        report.appendLine("Integraciones habilitadas: ${stats.enabledIntegrations}")
        report.appendLine("Total sincronizaciones: ${stats.totalSyncs}")
        report.appendLine("Sincronizaciones exitosas: ${stats.successfulSyncs}")
        report.appendLine("Sincronizaciones fallidas: ${stats.failedSyncs}")
        // String.format without a locale uses the default one, so the separator may be a comma, as
        // in 75,00%.
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Tiempo promedio de sincronización: ${stats.averageSyncTime}ms")
        report.appendLine("Tiempo total de sincronización: ${stats.totalSyncTime}ms")
        report.appendLine("Auto-sincronización habilitada: ${stats.isAutoSyncEnabled}")
        report.appendLine()
        
        // Estados de integraciones
        report.appendLine("--- ESTADOS DE INTEGRACIONES ---")
        // ConcurrentHashMap iteration follows neither insertion nor priority order, and only keys
        // synced at least once have a state entry.
        integrationStates.forEach { (name, state) ->
            report.appendLine("$name: ${state.status}")
            report.appendLine("  Última sincronización: ${state.lastSyncTime}")
            report.appendLine("  Última sincronización exitosa: ${state.lastSuccessTime}")
            report.appendLine("  Fallos consecutivos: ${state.consecutiveFailures}")
            report.appendLine("  Total sincronizaciones: ${state.totalSyncs}")
            report.appendLine("  Total datos sincronizados: ${state.totalDataSynced}")
            report.appendLine()
        }
        
        // Configuraciones de integraciones
        report.appendLine("--- CONFIGURACIONES DE INTEGRACIONES ---")
        // Lists every config, including disabled ones; the section is empty when management was
        // never enabled.
        integrationConfigs.forEach { (name, config) ->
            report.appendLine("$name: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
            report.appendLine("  Tipo: ${config.type}")
            report.appendLine("  Prioridad: ${config.priority}")
            report.appendLine("  Auto-sincronización: ${if (config.autoSync) "SÍ" else "NO"}")
            report.appendLine("  Intervalo de sincronización: ${config.syncInterval}ms")
            report.appendLine("  Reintentos: ${config.retryCount}")
            report.appendLine("  Timeout: ${config.timeout}ms")
            report.appendLine("  Descripción: ${config.description}")
            report.appendLine()
        }
        
        return report.toString()
    }
    
    /**
     * Limpia recursos
     */
    fun shutdown() {
        // Cancels only the scope; syncs run in the caller's coroutine, and the maps and counters
        // stay, so a later initialize resumes with the old metrics.
        integrationScope.cancel()
        Log.d(TAG, "🔗 IntegrationManager detenido")
    }
    
    /**
     * Data class para las estadísticas de integraciones
     */
    data class IntegrationStats(
        val isIntegrationManagementEnabled: Boolean,
        val totalIntegrations: Int,
        val enabledIntegrations: Int,
        val totalSyncs: Long,
        val successfulSyncs: Long,
        val failedSyncs: Long,
        val successRate: Double,
        val averageSyncTime: Long,
        val totalSyncTime: Long,
        val isAutoSyncEnabled: Boolean
    )
}
