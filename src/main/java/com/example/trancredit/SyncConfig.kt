/*
 * Keeps one in-memory sync configuration of five sections and backs it with a JSON file in the
 * app's private files directory. init stores the Context and loads the file. It writes the
 * defaults when the file is absent and falls back to them when the file cannot be read or parsed.
 * Callers read whole sections or single values by string key. Each change replaces the affected
 * section through a data-class copy and then rewrites the whole file. Export and import use the
 * same Gson JSON as the file, and import goes through the same completeness check as loading.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

/**
 * Configuración centralizada para el sistema de sincronización
 * Permite ajustar parámetros desde un solo lugar
 */
object SyncConfig {
    
    private const val TAG = "SyncConfig"
    /**
     * Resolved against context.filesDir, so the file lives in app-private storage and is rewritten
     * in full by every save.
     */
    private const val CONFIG_FILE = "sync_config.json"
    
    // Configuración por defecto
    private val defaultConfig = SyncConfiguration(
        network = NetworkConfig(
            connectTimeoutSeconds = 10,
            readTimeoutSeconds = 15,
            writeTimeoutSeconds = 15,
            maxRetries = 3,
            retryDelayMs = 1000L,
            maxRetryDelayMs = 30000L
        ),
        cache = CacheConfig(
            memoryCacheMinutes = 10,
            persistentCacheHours = 24,
            maxCacheSizeMB = 50,
            cleanupIntervalMinutes = 60
        ),
        sync = SyncConfigData(
            incrementalSyncEnabled = true,
            fullSyncIntervalHours = 24,
            batchSize = 5,
            batchTimeoutMs = 3000L,
            syncOnWifiOnly = false,
            syncOnChargingOnly = false
        ),
        monitoring = MonitoringConfig(
            metricsEnabled = true,
            logLevel = "INFO",
            reportIntervalHours = 24,
            maxLogEntries = 1000
        ),
        recovery = RecoveryConfig(
            autoRecoveryEnabled = true,
            maxRecoveryAttempts = 5,
            recoveryDelayMs = 2000L,
            circuitBreakerEnabled = true,
            circuitBreakerThreshold = 10
        )
    )
    
    /**
     * Set only by init. Until then, loadConfig and saveConfig throw when they touch it, and
     * saveConfig catches and logs that error. Changes made before init therefore stay in memory
     * only.
     */
    private lateinit var context: Context
    private val gson = Gson()
    /**
     * Starts as defaultConfig, so the getters return the defaults even before init runs. Every
     * method reads and replaces this one reference, and the data classes hold only vals, so a
     * change always swaps in a new object.
     */
    private var currentConfig: SyncConfiguration = defaultConfig
    
    /**
     * Inicializa la configuración
     */
    fun init(context: Context) {
        this.context = context
        // Calling init again reloads from the file and discards any in-memory changes that were
        // not saved.
        loadConfig()
    }
    
    /**
     * Carga la configuración desde el archivo
     */
    private fun loadConfig() {
        try {
            val configFile = File(context.filesDir, CONFIG_FILE)
            if (configFile.exists()) {
                val json = configFile.readText()
                // Gson fills the object straight from the file and does not merge it with
                // defaultConfig, so the file needs every section and field to stand on its own. A
                // file without a section or the log level throws in parseConfig, and the catch
                // below applies the defaults.
                currentConfig = parseConfig(json)
                Log.d(TAG, "Configuración cargada desde archivo")
            } else {
                // A missing file is the only case that writes the defaults to disk. The catch
                // below keeps an unreadable file in place until the next save overwrites it.
                currentConfig = defaultConfig
                saveConfig()
                Log.d(TAG, "Configuración por defecto aplicada")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cargando configuración: ${e.message}")
            // The same defaults apply whether the read, the JSON parse or the completeness check
            // failed.
            currentConfig = defaultConfig
        }
    }
    
    /**
     * Gson fills the fields without calling the constructor, so a section or the log level missing
     * from the JSON would be left null despite the non-null types. Such JSON throws here instead.
     */
    private fun parseConfig(json: String): SyncConfiguration {
        // Unknown JSON fields are ignored. Absent numeric and boolean fields are not checked below
        // and come out as 0 or false, so a file missing batchSize loads with a batch size of 0.
        val config = gson.fromJson(json, SyncConfiguration::class.java)
        // The safe call on monitoring is needed because monitoring itself can be null here. check
        // throws IllegalStateException, which both loadConfig and importConfig catch.
        check(listOf<Any?>(config.network, config.cache, config.sync, config.monitoring, config.recovery,
            config.monitoring?.logLevel).none { it == null }) { "Configuración incompleta" }
        return config
    }
    
    /**
     * Guarda la configuración en el archivo
     */
    fun saveConfig() {
        try {
            val configFile = File(context.filesDir, CONFIG_FILE)
            // The output has the same shape that parseConfig accepts, so a saved file loads back
            // unchanged.
            val json = gson.toJson(currentConfig)
            // FileOutputStream truncates the existing file. toByteArray encodes in UTF-8, which
            // matches the default of readText in loadConfig.
            FileOutputStream(configFile).use { fos ->
                fos.write(json.toByteArray())
            }
            Log.d(TAG, "Configuración guardada")
        } catch (e: Exception) {
            // Errors are only logged, so callers such as updateConfig and the update methods
            // cannot tell that the file still holds the previous config.
            Log.e(TAG, "Error guardando configuración: ${e.message}")
        }
    }
    
    /**
     * Obtiene la configuración actual
     */
    fun getConfig(): SyncConfiguration = currentConfig
    
    /**
     * Actualiza la configuración
     */
    fun updateConfig(config: SyncConfiguration) {
        // Replaces all five sections at once, unlike the per-section update methods.
        currentConfig = config
        saveConfig()
        Log.d(TAG, "Configuración actualizada")
    }
    
    /**
     * Restaura la configuración por defecto
     */
    fun resetToDefault() {
        // Assigns the shared default instance. This is safe to share because nothing can change it
        // in place.
        currentConfig = defaultConfig
        saveConfig()
        Log.d(TAG, "Configuración restaurada a valores por defecto")
    }
    
    /**
     * Obtiene la configuración de red
     */
    fun getNetworkConfig(): NetworkConfig = currentConfig.network
    
    /**
     * Obtiene la configuración de caché
     */
    fun getCacheConfig(): CacheConfig = currentConfig.cache
    
    /**
     * Obtiene la configuración de sincronización
     */
    fun getSyncConfig(): SyncConfigData = currentConfig.sync
    
    /**
     * Obtiene la configuración de monitoreo
     */
    fun getMonitoringConfig(): MonitoringConfig = currentConfig.monitoring
    
    /**
     * Obtiene la configuración de recuperación
     */
    fun getRecoveryConfig(): RecoveryConfig = currentConfig.recovery
    
    /**
     * Actualiza configuración de red
     */
    fun updateNetworkConfig(config: NetworkConfig) {
        // copy keeps the other four sections as they are. Each of these update methods writes the
        // file once per call.
        currentConfig = currentConfig.copy(network = config)
        saveConfig()
    }
    
    /**
     * Actualiza configuración de caché
     */
    fun updateCacheConfig(config: CacheConfig) {
        currentConfig = currentConfig.copy(cache = config)
        saveConfig()
    }
    
    /**
     * Actualiza configuración de sincronización
     */
    fun updateSyncConfig(config: SyncConfigData) {
        currentConfig = currentConfig.copy(sync = config)
        saveConfig()
    }
    
    /**
     * Actualiza configuración de monitoreo
     */
    fun updateMonitoringConfig(config: MonitoringConfig) {
        currentConfig = currentConfig.copy(monitoring = config)
        saveConfig()
    }
    
    /**
     * Actualiza configuración de recuperación
     */
    fun updateRecoveryConfig(config: RecoveryConfig) {
        currentConfig = currentConfig.copy(recovery = config)
        saveConfig()
    }
    
    /**
     * Obtiene configuración con valores por defecto
     */
    fun getString(key: String, defaultValue: String = ""): String {
        // Only "logLevel" is recognised. Any other key returns defaultValue.
        return when (key) {
            "logLevel" -> currentConfig.monitoring.logLevel
            else -> defaultValue
        }
    }
    
    fun getInt(key: String, defaultValue: Int = 0): Int {
        // Keys drop the unit suffix of the field they read: timeouts are in seconds, while
        // "batchTimeout", "retryDelay", "recoveryDelay" and "maxRetryDelay" are in milliseconds.
        // Unknown keys return defaultValue.
        return when (key) {
            "readTimeout" -> currentConfig.network.readTimeoutSeconds
            "maxRetries" -> currentConfig.network.maxRetries
            "memoryCacheMinutes" -> currentConfig.cache.memoryCacheMinutes
            "maxLogEntries" -> currentConfig.monitoring.maxLogEntries
            "maxRecoveryAttempts" -> currentConfig.recovery.maxRecoveryAttempts
            "maxCacheSizeMB" -> currentConfig.cache.maxCacheSizeMB
            "batchTimeout" -> currentConfig.sync.batchTimeoutMs.toInt()
            "circuitBreakerThreshold" -> currentConfig.recovery.circuitBreakerThreshold
            "retryDelay" -> currentConfig.network.retryDelayMs.toInt()
            "batchSize" -> currentConfig.sync.batchSize
            "persistentCacheHours" -> currentConfig.cache.persistentCacheHours
            "connectTimeout" -> currentConfig.network.connectTimeoutSeconds
            "cleanupIntervalMinutes" -> currentConfig.cache.cleanupIntervalMinutes
            "fullSyncIntervalHours" -> currentConfig.sync.fullSyncIntervalHours
            "writeTimeout" -> currentConfig.network.writeTimeoutSeconds
            "reportIntervalHours" -> currentConfig.monitoring.reportIntervalHours
            "recoveryDelay" -> currentConfig.recovery.recoveryDelayMs.toInt()
            "maxRetryDelay" -> currentConfig.network.maxRetryDelayMs.toInt()
            else -> defaultValue
        }
    }
    
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // Uses the same key names as setBoolean. An unknown key returns defaultValue and is never
        // an error.
        return when (key) {
            "syncOnWifiOnly" -> currentConfig.sync.syncOnWifiOnly
            "syncOnChargingOnly" -> currentConfig.sync.syncOnChargingOnly
            "autoRecoveryEnabled" -> currentConfig.recovery.autoRecoveryEnabled
            "circuitBreakerEnabled" -> currentConfig.recovery.circuitBreakerEnabled
            "incrementalSyncEnabled" -> currentConfig.sync.incrementalSyncEnabled
            "metricsEnabled" -> currentConfig.monitoring.metricsEnabled
            else -> defaultValue
        }
    }
    
    /**
     * Establece configuración como string
     */
    fun setString(key: String, value: String) {
        // The value is stored as given, with no check against a set of levels. Keys other than
        // "logLevel" do nothing and save nothing.
        when (key) {
            "logLevel" -> updateMonitoringConfig(currentConfig.monitoring.copy(logLevel = value))
        }
    }
    
    /**
     * Establece configuración como int
     */
    fun setInt(key: String, value: Int) {
        // Each key rebuilds only its own section and saves at once, so setting three keys writes
        // the file three times. An unknown key changes nothing and writes nothing.
        when (key) {
            "readTimeout" -> updateNetworkConfig(currentConfig.network.copy(readTimeoutSeconds = value))
            "maxRetries" -> updateNetworkConfig(currentConfig.network.copy(maxRetries = value))
            "memoryCacheMinutes" -> updateCacheConfig(currentConfig.cache.copy(memoryCacheMinutes = value))
            "maxLogEntries" -> updateMonitoringConfig(currentConfig.monitoring.copy(maxLogEntries = value))
            "maxRecoveryAttempts" -> updateRecoveryConfig(currentConfig.recovery.copy(maxRecoveryAttempts = value))
            "maxCacheSizeMB" -> updateCacheConfig(currentConfig.cache.copy(maxCacheSizeMB = value))
            "batchTimeout" -> updateSyncConfig(currentConfig.sync.copy(batchTimeoutMs = value.toLong()))
            "circuitBreakerThreshold" -> updateRecoveryConfig(currentConfig.recovery.copy(circuitBreakerThreshold = value))
            "retryDelay" -> updateNetworkConfig(currentConfig.network.copy(retryDelayMs = value.toLong()))
            "batchSize" -> updateSyncConfig(currentConfig.sync.copy(batchSize = value))
            "persistentCacheHours" -> updateCacheConfig(currentConfig.cache.copy(persistentCacheHours = value))
            "connectTimeout" -> updateNetworkConfig(currentConfig.network.copy(connectTimeoutSeconds = value))
            "cleanupIntervalMinutes" -> updateCacheConfig(currentConfig.cache.copy(cleanupIntervalMinutes = value))
            "fullSyncIntervalHours" -> updateSyncConfig(currentConfig.sync.copy(fullSyncIntervalHours = value))
            "writeTimeout" -> updateNetworkConfig(currentConfig.network.copy(writeTimeoutSeconds = value))
            "reportIntervalHours" -> updateMonitoringConfig(currentConfig.monitoring.copy(reportIntervalHours = value))
            "recoveryDelay" -> updateRecoveryConfig(currentConfig.recovery.copy(recoveryDelayMs = value.toLong()))
            "maxRetryDelay" -> updateNetworkConfig(currentConfig.network.copy(maxRetryDelayMs = value.toLong()))
        }
    }
    
    /**
     * Establece configuración como boolean
     */
    fun setBoolean(key: String, value: Boolean) {
        // An unknown key is ignored silently, and no file write happens.
        when (key) {
            "syncOnWifiOnly" -> updateSyncConfig(currentConfig.sync.copy(syncOnWifiOnly = value))
            "syncOnChargingOnly" -> updateSyncConfig(currentConfig.sync.copy(syncOnChargingOnly = value))
            "autoRecoveryEnabled" -> updateRecoveryConfig(currentConfig.recovery.copy(autoRecoveryEnabled = value))
            "circuitBreakerEnabled" -> updateRecoveryConfig(currentConfig.recovery.copy(circuitBreakerEnabled = value))
            "incrementalSyncEnabled" -> updateSyncConfig(currentConfig.sync.copy(incrementalSyncEnabled = value))
            "metricsEnabled" -> updateMonitoringConfig(currentConfig.monitoring.copy(metricsEnabled = value))
        }
    }
    
    /**
     * Exporta la configuración como JSON
     */
    fun exportConfig(): String {
        // Produces the same JSON that saveConfig writes, so the result can be passed straight back
        // to importConfig.
        return gson.toJson(currentConfig)
    }
    
    /**
     * Importa configuración desde JSON
     */
    fun importConfig(json: String): Boolean {
        // This returns false only when parsing throws, which includes JSON without a section or
        // the log level. A failed save inside updateConfig is caught there, so the result can be
        // true while the file still holds the old config.
        return try {
            val config = parseConfig(json)
            // The imported config replaces every section in memory, even if the save that follows
            // fails.
            updateConfig(config)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error importando configuración: ${e.message}")
            false
        }
    }
    
    /**
     * Clases de datos para configuración
     */
    data class SyncConfiguration(
        val network: NetworkConfig,
        val cache: CacheConfig,
        val sync: SyncConfigData,
        val monitoring: MonitoringConfig,
        val recovery: RecoveryConfig
    )
    
    /**
     * connectTimeout, readTimeout and writeTimeout are in seconds, while retryDelayMs and
     * maxRetryDelayMs are in milliseconds. The defaults give a 1000 ms delay bounded by 30000 ms,
     * with 3 retries.
     */
    data class NetworkConfig(
        val connectTimeoutSeconds: Int,
        val readTimeoutSeconds: Int,
        val writeTimeoutSeconds: Int,
        val maxRetries: Int,
        val retryDelayMs: Long,
        val maxRetryDelayMs: Long
    )
    
    /**
     * The two time fields use different units: memoryCacheMinutes is in minutes and
     * persistentCacheHours is in hours.
     */
    data class CacheConfig(
        val memoryCacheMinutes: Int,
        val persistentCacheHours: Int,
        val maxCacheSizeMB: Int,
        val cleanupIntervalMinutes: Int
    )
    
    /**
     * batchTimeoutMs is the only Long here. Through getInt and setInt it is reached as
     * "batchTimeout".
     */
    data class SyncConfigData(
        val incrementalSyncEnabled: Boolean,
        val fullSyncIntervalHours: Int,
        val batchSize: Int,
        val batchTimeoutMs: Long,
        val syncOnWifiOnly: Boolean,
        val syncOnChargingOnly: Boolean
    )
    
    /**
     * logLevel is the only object field checked for null when JSON is parsed. The other fields are
     * primitives and default to 0 or false when absent.
     */
    data class MonitoringConfig(
        val metricsEnabled: Boolean,
        val logLevel: String,
        val reportIntervalHours: Int,
        val maxLogEntries: Int
    )
    
    /**
     * recoveryDelayMs is in milliseconds. It is reached through the Int accessors as
     * "recoveryDelay", with the same 32-bit limit as the other millisecond fields.
     */
    data class RecoveryConfig(
        val autoRecoveryEnabled: Boolean,
        val maxRecoveryAttempts: Int,
        val recoveryDelayMs: Long,
        val circuitBreakerEnabled: Boolean,
        val circuitBreakerThreshold: Int
    )
}
