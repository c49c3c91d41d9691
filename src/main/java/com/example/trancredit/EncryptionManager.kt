/*
 * Wraps AES encryption, hashing and salt generation in one process-wide object that passes data
 * through unchanged until initialize is called with enableEncryption true. That call opens the
 * Android Keystore, creates a 256-bit GCM key under a fixed alias if none exists, and fills
 * encryptionConfigs with named settings. Each encrypt or decrypt call looks up its config by name
 * and uses either the Keystore key or an in-memory key from encryptionKeys. Ciphertext is the IV
 * followed by the cipher output, Base64-encoded, and decryption splits it apart again. Every
 * outcome updates shared atomic counters and encryptionMetrics, which getEncryptionStats and
 * generateEncryptionReport read.
 */
package com.example.trancredit

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * Gestor de encriptación para datos sensibles
 * 
 * Características:
 * - Encriptación AES-256 con Android Keystore
 * - Generación segura de claves
 * - Encriptación/desencriptación de strings
 * - Hashing de datos
 * - Gestión de claves de encriptación
 * - Encriptación de datos en caché
 * 
 * Modo simulado - Sin encriptación (por defecto)
 * Para activar: EncryptionManager.initialize(context, enableEncryption = true)
 */
object EncryptionManager {
    
    private const val TAG = "EncryptionManager"
    
    // Estado del gestor de encriptación
    private var isEncryptionEnabled = false
    /**
     * Null until initialize runs with encryption on, and stays null if getInstance fails; the
     * Keystore methods then return null through the safe call.
     */
    private var keyStore: KeyStore? = null
    /**
     * Cancelled by shutdown and rebuilt by initialize once it is no longer active; the
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private var encryptionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuraciones de encriptación
    private val encryptionConfigs = ConcurrentHashMap<String, EncryptionConfig>()
    /**
     * Keys for configs whose useAndroidKeystore is false, held only in memory: after a process
     * restart or clearEncryptionKeys a fresh key is made, so earlier cache ciphertext can no
     * longer be decrypted with it.
     */
    private val encryptionKeys = ConcurrentHashMap<String, SecretKey>()
    
    // Métricas de encriptación
    private val encryptionMetrics = ConcurrentHashMap<String, Int>()
    /**
     * Only successful encryptions and decryptions are counted here; failures of either kind go
     * only to encryptionErrors, and getEncryptionStats relies on that split.
     */
    private var totalEncryptions = java.util.concurrent.atomic.AtomicLong(0)
    private var totalDecryptions = java.util.concurrent.atomic.AtomicLong(0)
    private var encryptionErrors = java.util.concurrent.atomic.AtomicLong(0)
    
    // Configuración de Android Keystore
    private const val KEY_ALIAS = "TranCreditEncryptionKey"
    
    /**
     * Inicializa el gestor de encriptación
     */
    fun initialize(context: Context, enableEncryption: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!encryptionScope.isActive) encryptionScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // Set before the branch, so a later call with false switches every method back to
        // pass-through while configs filled earlier stay in the map.
        isEncryptionEnabled = enableEncryption
        
        if (isEncryptionEnabled) {
            // The Keystore is opened first so its key exists before configs that point at it are
            // used; a failure here is only logged, and the configs are still set up.
            initializeKeyStore()
            // Rewrites the four default entries, so calling initialize again undoes earlier
            // setEncryptionEnabled changes to them.
            setupDefaultEncryptionConfigs()
            Log.d(TAG, "🔐 EncryptionManager inicializado")
        } else {
            Log.d(TAG, "🔐 EncryptionManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Inicializa Android Keystore
     */
    private fun initializeKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The Android Keystore must be loaded, with a null parameter, before aliases can be
            // queried.
            keyStore?.load(null)
            
            // Generar clave de encriptación si no existe
            if (!keyStore!!.containsAlias(KEY_ALIAS)) {
                generateEncryptionKey()
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Android Keystore inicializado")
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando Android Keystore: ${e.message}", e)
        }
    }
    
    /**
     * Genera clave de encriptación
     */
    private fun generateEncryptionKey() {
        try {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, 
                "AndroidKeyStore"
            )
            
            // The key is bound to GCM without padding and requires randomized encryption, so it
            // only works through configs naming AES/GCM/NoPadding and refuses caller-chosen IVs
            // when encrypting.
            val keyGenParameterSpec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
            
            keyGenerator.init(keyGenParameterSpec)
            keyGenerator.generateKey()
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Clave de encriptación generada")
        } catch (e: Exception) {
            Log.e(TAG, "Error generando clave de encriptación: ${e.message}", e)
        }
    }
    
    /**
     * Configura configuraciones de encriptación por defecto
     */
    private fun setupDefaultEncryptionConfigs() {
        // Configuración para datos sensibles
        encryptionConfigs["sensitive_data"] = EncryptionConfig(
            name = "Sensitive Data",
            algorithm = "AES/GCM/NoPadding",
            keySize = 256,
            useAndroidKeystore = true,
            isEnabled = true
        )
        
        // Configuración para caché
        encryptionConfigs["cache_encryption"] = EncryptionConfig(
            name = "Cache Encryption",
            algorithm = "AES/CBC/PKCS5Padding",
            keySize = 256,
            useAndroidKeystore = false,
            isEnabled = true
        )
        
        // Configuración para backups
        encryptionConfigs["backup_encryption"] = EncryptionConfig(
            name = "Backup Encryption",
            algorithm = "AES/GCM/NoPadding",
            keySize = 256,
            useAndroidKeystore = true,
            isEnabled = true
        )
        
        // Configuración para analytics
        encryptionConfigs["analytics_encryption"] = EncryptionConfig(
            name = "Analytics Encryption",
            algorithm = "AES/CBC/PKCS5Padding",
            keySize = 128,
            useAndroidKeystore = false,
            isEnabled = false // Deshabilitado por defecto
        )
    }
    
    /**
     * Encripta datos usando Android Keystore
     */
    fun encryptWithAndroidKeystore(data: String, configName: String = "sensitive_data"): String? {
        if (!isEncryptionEnabled) return data
        
        // Returns null for an unknown name, a disabled config, or a config meant for generated
        // keys; by default only sensitive_data and backup_encryption pass.
        val config = encryptionConfigs[configName] ?: return null
        if (!config.isEnabled || !config.useAndroidKeystore) return null
        
        return try {
            // A missing Keystore or key returns null here without counting an error, because this
            // return leaves before the catch block.
            val key = keyStore?.getKey(KEY_ALIAS, null) as? SecretKey ?: return null
            val cipher = Cipher.getInstance(config.algorithm)
            // No IV is passed because the key requires randomized encryption; the cipher makes a
            // fresh IV, which the next line reads back.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(data.toByteArray())
            
            // Combinar IV + datos encriptados
            val combined = iv + encryptedData
            // Layout is the IV, then the ciphertext with the 16-byte GCM tag appended: the 5-byte
            // text hello gives 12 + 5 + 16 = 33 bytes, or 44 Base64 characters. DEFAULT flags add
            // line breaks and a trailing newline, which decode accepts.
            val encryptedString = Base64.encodeToString(combined, Base64.DEFAULT)
            
            totalEncryptions.incrementAndGet()
            recordEncryptionMetric("encryption_success")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos encriptados con Android Keystore: $configName")
            
            encryptedString
        } catch (e: Exception) {
            Log.e(TAG, "Error encriptando con Android Keystore: ${e.message}", e)
            encryptionErrors.incrementAndGet()
            recordEncryptionMetric("encryption_error")
            null
        }
    }
    
    /**
     * Desencripta datos usando Android Keystore
     */
    fun decryptWithAndroidKeystore(encryptedData: String, configName: String = "sensitive_data"): String? {
        // When encryption is off, the input comes back unchanged, mirroring the encrypt method.
        if (!isEncryptionEnabled) return encryptedData
        
        val config = encryptionConfigs[configName] ?: return null
        if (!config.isEnabled || !config.useAndroidKeystore) return null
        
        return try {
            val key = keyStore?.getKey(KEY_ALIAS, null) as? SecretKey ?: return null
            // Malformed Base64 makes decode throw, which ends in the catch block as null with an
            // error counted.
            val combined = Base64.decode(encryptedData, Base64.DEFAULT)
            
            val cipher = Cipher.getInstance(config.algorithm)
            
            val decryptedData = if (config.algorithm.contains("GCM")) {
                // Takes the first 12 bytes as the IV. The 128-bit tag length matches the tag that
                // encryption appended, and doFinal throws if the ciphertext or tag was altered,
                // ending in null.
                val iv = combined.sliceArray(0..11) // IV de 12 bytes para GCM
                val encrypted = combined.sliceArray(12 until combined.size)
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, key, spec)
                cipher.doFinal(encrypted)
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key)
                cipher.doFinal(combined)
            }
            
            // Decodes as UTF-8, the same charset toByteArray used when encrypting.
            val decryptedString = String(decryptedData)
            
            totalDecryptions.incrementAndGet()
            recordEncryptionMetric("decryption_success")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos desencriptados con Android Keystore: $configName")
            
            decryptedString
        } catch (e: Exception) {
            Log.e(TAG, "Error desencriptando con Android Keystore: ${e.message}", e)
            encryptionErrors.incrementAndGet()
            recordEncryptionMetric("decryption_error")
            null
        }
    }
    
    /**
     * Encripta datos usando clave generada
     */
    fun encryptWithGeneratedKey(data: String, configName: String = "cache_encryption"): String? {
        if (!isEncryptionEnabled) return data
        
        val config = encryptionConfigs[configName] ?: return null
        // Uses the opposite check to the Keystore methods: only configs with useAndroidKeystore
        // false reach this point, which by default means cache_encryption.
        if (!config.isEnabled || config.useAndroidKeystore) return null
        
        return try {
            // The same config name always maps to the same in-memory key, which is how a later
            // decrypt finds the key used here.
            val key = getOrGenerateKey(configName, config.keySize)
            val cipher = Cipher.getInstance(config.algorithm)
            // With no IV given, the provider picks a random one; for CBC it is 16 bytes, which
            // decryption expects at the front.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(data.toByteArray())
            
            // Combinar IV + datos encriptados
            val combined = iv + encryptedData
            // With CBC and PKCS5 padding, the ciphertext is rounded up to the next 16-byte block:
            // hello gives 16 bytes and a 16-byte input gives 32, so the combined array is 32 or 48
            // bytes.
            val encryptedString = Base64.encodeToString(combined, Base64.DEFAULT)
            
            totalEncryptions.incrementAndGet()
            recordEncryptionMetric("encryption_success")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos encriptados con clave generada: $configName")
            
            encryptedString
        } catch (e: Exception) {
            Log.e(TAG, "Error encriptando con clave generada: ${e.message}", e)
            encryptionErrors.incrementAndGet()
            recordEncryptionMetric("encryption_error")
            null
        }
    }
    
    /**
     * Desencripta datos usando clave generada
     */
    fun decryptWithGeneratedKey(encryptedData: String, configName: String = "cache_encryption"): String? {
        if (!isEncryptionEnabled) return encryptedData
        
        val config = encryptionConfigs[configName] ?: return null
        if (!config.isEnabled || config.useAndroidKeystore) return null
        
        return try {
            val key = getOrGenerateKey(configName, config.keySize)
            val combined = Base64.decode(encryptedData, Base64.DEFAULT)
            
            val cipher = Cipher.getInstance(config.algorithm)
            
            val decryptedData = if (config.algorithm.contains("GCM")) {
                val iv = combined.sliceArray(0..11)
                val encrypted = combined.sliceArray(12 until combined.size)
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, key, spec)
                cipher.doFinal(encrypted)
            } else {
                // Splits the 16-byte CBC IV off the front; an input shorter than 16 bytes makes
                // the slice throw, ending in the catch block as null.
                val iv = combined.sliceArray(0..15) // IV de 16 bytes para CBC
                val encrypted = combined.sliceArray(16 until combined.size)
                val spec = IvParameterSpec(iv)
                cipher.init(Cipher.DECRYPT_MODE, key, spec)
                cipher.doFinal(encrypted)
            }
            
            val decryptedString = String(decryptedData)
            
            totalDecryptions.incrementAndGet()
            recordEncryptionMetric("decryption_success")
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Datos desencriptados con clave generada: $configName")
            
            decryptedString
        } catch (e: Exception) {
            Log.e(TAG, "Error desencriptando con clave generada: ${e.message}", e)
            encryptionErrors.incrementAndGet()
            recordEncryptionMetric("decryption_error")
            null
        }
    }
    
    /**
     * Obtiene o genera clave de encriptación
     */
    private fun getOrGenerateKey(configName: String, keySize: Int): SecretKey {
        // getOrPut on a ConcurrentHashMap never replaces a stored key. Two racing first calls may
        // each build one, but both callers receive the key that was actually stored.
        return encryptionKeys.getOrPut(configName) {
            val keyGenerator = KeyGenerator.getInstance("AES")
            // The size comes from the config: 256 bits for cache_encryption and 128 for
            // analytics_encryption.
            keyGenerator.init(keySize, SecureRandom())
            keyGenerator.generateKey()
        }
    }
    
    /**
     * Genera hash seguro de datos
     */
    fun generateSecureHash(data: String, algorithm: String = "SHA-256"): String? {
        // Returns null while encryption is off, and also for an algorithm name that MessageDigest
        // rejects, because that exception is caught below.
        if (!isEncryptionEnabled) return null
        
        return try {
            val digest = MessageDigest.getInstance(algorithm)
            val hashBytes = digest.digest(data.toByteArray())
            // DEFAULT flags turn a 32-byte SHA-256 digest into 44 characters plus a trailing
            // newline, so hashes should only be compared against values made by this method.
            Base64.encodeToString(hashBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e(TAG, "Error generando hash: ${e.message}", e)
            null
        }
    }
    
    /**
     * Genera salt aleatorio
     */
    fun generateSalt(length: Int = 32): String {
        // Works whether or not encryption is on. The length counts raw bytes, so the default of 32
        // gives 44 Base64 characters before the newline, and a negative length throws.
        val salt = ByteArray(length)
        SecureRandom().nextBytes(salt)
        return Base64.encodeToString(salt, Base64.DEFAULT)
    }
    
    /**
     * Verifica integridad de datos
     */
    fun verifyDataIntegrity(data: String, hash: String, algorithm: String = "SHA-256"): Boolean {
        // Every check passes while encryption is off, since no hash can be computed then.
        if (!isEncryptionEnabled) return true
        
        val calculatedHash = generateSecureHash(data, algorithm)
        // An exact string match, so a stored hash must keep the newline that Base64 DEFAULT adds;
        // a null computed hash never equals a given string.
        return calculatedHash == hash
    }
    
    /**
     * Habilita/deshabilita configuración de encriptación
     */
    fun setEncryptionEnabled(configName: String, enabled: Boolean) {
        // Unknown names are ignored, and before initialize runs with encryption on the map is
        // empty, so nothing changes. Configs are immutable, so a changed copy replaces the entry.
        encryptionConfigs[configName]?.let { config -> 
            encryptionConfigs[configName] = config.copy(isEnabled = enabled)
            
            AnalyticsManager.trackEvent("encryption_config_changed", mapOf(
                "config_name" to configName,
                "enabled" to enabled
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, 
                "Configuración de encriptación $configName ${if (enabled) "habilitada" else "deshabilitada"}")
        }
    }
    
    /**
     * Obtiene estadísticas de encriptación
     */
    fun getEncryptionStats(): EncryptionStats {
        // Successes are counted in the totals and failures only in encryptionErrors
        val totalOperations = totalEncryptions.get() + totalDecryptions.get() + encryptionErrors.get()
        // Example: 8 encryptions, 1 decryption and 1 error give 10 operations and a rate of 90.0
        // percent; with no operations the rate is 0.0, not 100.
        val successRate = if (totalOperations > 0) {
            ((totalOperations - encryptionErrors.get()) / totalOperations.toDouble()) * 100
        } else 0.0
        
        return EncryptionStats(
            isEncryptionEnabled = isEncryptionEnabled,
            totalEncryptions = totalEncryptions.get(),
            totalDecryptions = totalDecryptions.get(),
            encryptionErrors = encryptionErrors.get(),
            successRate = successRate,
            encryptionConfigsCount = encryptionConfigs.size,
            enabledConfigsCount = encryptionConfigs.values.count { it.isEnabled }
        )
    }
    
    /**
     * Registra métrica de encriptación
     */
    private fun recordEncryptionMetric(metricName: String) {
        // merge adds one atomically for each name; the count sent to analytics is read afterwards,
        // so it includes this call and possibly concurrent ones.
        encryptionMetrics.merge(metricName, 1, Int::plus)
        
        AnalyticsManager.trackEvent("encryption_metric", mapOf(
            "metric_name" to metricName,
            "count" to (encryptionMetrics[metricName] ?: 0)
        ))
    }
    
    /**
     * Genera reporte de encriptación
     */
    fun generateEncryptionReport(): String {
        val stats = getEncryptionStats()
        
        return buildString {
            appendLine("=== REPORTE DE ENCRIPTACIÓN ===")
            // Prints raw epoch milliseconds, not a formatted date.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Encriptación habilitada: ${stats.isEncryptionEnabled}")
            appendLine("Total encriptaciones: ${stats.totalEncryptions}")
            appendLine("Total desencriptaciones: ${stats.totalDecryptions}")
            appendLine("Errores de encriptación: ${stats.encryptionErrors}")
            appendLine("Tasa de éxito: ${"%.2f".format(stats.successRate)}%")
            appendLine("Configuraciones: ${stats.encryptionConfigsCount}")
            appendLine("Configuraciones habilitadas: ${stats.enabledConfigsCount}")
            appendLine()
            
            appendLine("--- CONFIGURACIONES DE ENCRIPTACIÓN ---")
            // ConcurrentHashMap iteration has no fixed order, so config sections may not appear in
            // the order they were added.
            encryptionConfigs.forEach { (name, config) ->
                appendLine("$name: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
                appendLine("  Algoritmo: ${config.algorithm}")
                appendLine("  Tamaño de clave: ${config.keySize} bits")
                appendLine("  Android Keystore: ${if (config.useAndroidKeystore) "SÍ" else "NO"}")
                appendLine()
            }
            
            appendLine("--- MÉTRICAS ---")
            encryptionMetrics.forEach { (metric, count) ->
                appendLine("$metric: $count")
            }
        }
    }
    
    /**
     * Limpia claves de encriptación
     */
    fun clearEncryptionKeys() {
        // Does nothing while encryption is off. Only in-memory keys are dropped; the Keystore key
        // stays, so Keystore ciphertext remains readable.
        if (!isEncryptionEnabled) return
        
        try {
            encryptionKeys.clear()
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Claves de encriptación limpiadas")
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando claves de encriptación: ${e.message}", e)
        }
    }
    
    /**
     * Detiene el gestor de encriptación
     */
    fun shutdown() {
        // Cancels only the coroutine scope. Flags, configs, keys and counters are left as they
        // are, and initialize builds a new scope.
        encryptionScope.cancel()
        Log.d(TAG, "🔐 EncryptionManager detenido")
    }
    
    /**
     * Configuración de encriptación
     */
    data class EncryptionConfig(
        val name: String,
        val algorithm: String,
        val keySize: Int,
        val useAndroidKeystore: Boolean,
        val isEnabled: Boolean
    )
    
    /**
     * Estadísticas de encriptación
     */
    data class EncryptionStats(
        val isEncryptionEnabled: Boolean,
        val totalEncryptions: Long,
        val totalDecryptions: Long,
        val encryptionErrors: Long,
        val successRate: Double,
        val encryptionConfigsCount: Int,
        val enabledConfigsCount: Int
    )
}
