/*
 * Keeps Gson-serialized values on disk under the app's internal files directory, each entry stored
 * as two files named after its key: the data file and a companion "_metadata" file with the expiry
 * time. init must run before any other call; until it does, every method logs or returns an empty
 * default. put writes both files, and get, exists and getStats compare the stored expiry against
 * the current clock. get and cleanupExpired remove expired pairs, and delete and clear remove
 * entries without checking expiry. Most failures are caught inside each method, logged, and turned
 * into null, false, zeroed stats or no action.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

/**
 * CACHÉ PERSISTENTE AVANZADO CON ALMACENAMIENTO EN DISCO
 * 
 * Características:
 * - Almacenamiento persistente en archivos
 * - Expiración de datos con TTL
 * - Limpieza de archivos expirados
 */
object PersistentCache {
    
    private const val TAG = "PersistentCache"
    
    /**
     * Subdirectory of context.filesDir that holds every data file and metadata file.
     */
    private const val CACHE_DIR = "trancredit_cache"
    /**
     * The metadata file name is the key plus this suffix, and cleanupExpired strips it to find the
     * data file.
     */
    private const val METADATA_SUFFIX = "_metadata"
    
    /**
     * Set only by init, and every public method checks isInitialized before touching it.
     */
    private lateinit var context: Context
    private val gson = Gson()
    
    fun init(context: Context) {
        this.context = context
        Log.d(TAG, "Caché persistente inicializado")
    }
    
    /**
     * Almacena datos en caché persistente con TTL
     */
    fun <T> put(key: String, data: T, expirationMinutes: Int = 10) {
        // put writes the data file first, then the metadata file, so a failure in between leaves a
        // data file without metadata, and get and exists treat that entry as absent.
        if (!::context.isInitialized) {
            Log.e(TAG, "Caché persistente no inicializado")
            return
        }
        
        try {
            val cacheDir = getCacheDirectory()
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            
            // The key is used as the file name unchanged, so putting the same key again overwrites
            // both files.
            val dataFile = File(cacheDir, key)
            val metadataFile = File(cacheDir, "$key$METADATA_SUFFIX")
            
            // Almacenar datos
            val json = gson.toJson(data)
            FileOutputStream(dataFile).use { fos ->
                fos.write(json.toByteArray())
            }
            
            // Almacenar metadatos
            val expirationTime = System.currentTimeMillis() + (expirationMinutes * 60 * 1000L)
            // expirationMinutes * 60 is computed as Int, then widened to Long by 1000L; with the
            // default 10 this adds 600,000 ms to the current time.
            val metadata = CacheMetadata(expirationTime, expirationMinutes)
            val metadataJson = gson.toJson(metadata)
            
            FileOutputStream(metadataFile).use { fos ->
                fos.write(metadataJson.toByteArray())
            }
            
            Log.d(TAG, "Datos almacenados en caché persistente: $key (expira en $expirationMinutes minutos)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error almacenando en caché persistente: ${e.message}")
        }
    }
    
    /**
     * Obtiene datos del caché persistente
     */
    fun <T> get(key: String, type: Class<T>): T? {
        if (!::context.isInitialized) {
            Log.e(TAG, "Caché persistente no inicializado")
            return null
        }
        
        try {
            val cacheDir = getCacheDirectory()
            val dataFile = File(cacheDir, key)
            val metadataFile = File(cacheDir, "$key$METADATA_SUFFIX")
            
            // Both files must be present, so a lone data file or a lone metadata file reads as a
            // miss.
            if (!dataFile.exists() || !metadataFile.exists()) {
                return null
            }
            
            // Verificar metadatos y expiración
            val metadataJson = metadataFile.readText()
            val metadata = gson.fromJson(metadataJson, CacheMetadata::class.java)
            
            // An entry is still valid when the current time equals expirationTime, and it becomes
            // expired only one millisecond later; this matches exists and getStats.
            if (System.currentTimeMillis() > metadata.expirationTime) {
                Log.d(TAG, "Datos expirados en caché persistente: $key")
                // An expired entry is removed on read, so a later get or exists for that key finds
                // no files.
                delete(key)
                return null
            }
            
            // Leer y retornar datos
            val json = dataFile.readText()
            // Deserializes with a plain Class, so Gson gets no generic type arguments for T.
            val data = gson.fromJson(json, type)
            
            Log.d(TAG, "Datos recuperados del caché persistente: $key")
            return data
            
        } catch (e: Exception) {
            Log.e(TAG, "Error recuperando del caché persistente: ${e.message}")
            return null
        }
    }
    
    /**
     * Verifica si existe un valor en caché persistente
     */
    fun exists(key: String): Boolean {
        // Applies the same presence and expiry checks as get, but reads only the metadata file and
        // never deletes an expired entry.
        if (!::context.isInitialized) {
            return false
        }
        
        try {
            val cacheDir = getCacheDirectory()
            val dataFile = File(cacheDir, key)
            val metadataFile = File(cacheDir, "$key$METADATA_SUFFIX")
            
            if (!dataFile.exists() || !metadataFile.exists()) {
                return false
            }
            
            // Verificar metadatos y expiración
            val metadataJson = metadataFile.readText()
            val metadata = gson.fromJson(metadataJson, CacheMetadata::class.java)
            
            return System.currentTimeMillis() <= metadata.expirationTime
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando caché persistente: ${e.message}")
            return false
        }
    }
    
    /**
     * Elimina datos del caché persistente
     */
    fun delete(key: String) {
        if (!::context.isInitialized) {
            return
        }
        
        try {
            val cacheDir = getCacheDirectory()
            val dataFile = File(cacheDir, key)
            val metadataFile = File(cacheDir, "$key$METADATA_SUFFIX")
            
            // The Boolean results of File.delete are ignored, and the same success line is logged
            // even when neither file existed.
            if (dataFile.exists()) {
                dataFile.delete()
            }
            if (metadataFile.exists()) {
                metadataFile.delete()
            }
            
            Log.d(TAG, "Datos eliminados del caché persistente: $key")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error eliminando del caché persistente: ${e.message}")
        }
    }
    
    /**
     * Limpia todo el caché persistente
     */
    fun clear() {
        if (!::context.isInitialized) {
            return
        }
        
        try {
            val cacheDir = getCacheDirectory()
            // The directory is recreated only if it existed, and a missing directory is left for
            // put to create.
            if (cacheDir.exists()) {
                cacheDir.deleteRecursively()
                cacheDir.mkdirs()
            }
            
            Log.d(TAG, "Caché persistente limpiado completamente")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando caché persistente: ${e.message}")
        }
    }
    
    /**
     * Limpia archivos expirados
     */
    fun cleanupExpired() {
        if (!::context.isInitialized) {
            return
        }
        
        try {
            val cacheDir = getCacheDirectory()
            if (!cacheDir.exists()) {
                return
            }
            
            var cleanedCount = 0
            // Only metadata files drive cleanup, so a data file with no metadata file is never
            // removed here.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(METADATA_SUFFIX)) {
                    try {
                        val metadataJson = file.readText()
                        val metadata = gson.fromJson(metadataJson, CacheMetadata::class.java)
                        
                        if (System.currentTimeMillis() > metadata.expirationTime) {
                            // Derives the data file name, e.g. "rates_metadata" becomes "rates".
                            val dataFile = File(cacheDir, file.name.removeSuffix(METADATA_SUFFIX))
                            file.delete()
                            if (dataFile.exists()) {
                                dataFile.delete()
                            }
                            // cleanedCount counts expired entries (pairs), not single files.
                            cleanedCount++
                        }
                    } catch (e: Exception) {
                        // Unreadable or unparsable metadata is skipped and left on disk, and the
                        // loop continues with the next file.
                        Log.w(TAG, "Error procesando archivo de metadatos: ${file.name}")
                    }
                }
            }
            
            if (cleanedCount > 0) {
                Log.d(TAG, "Limpiados $cleanedCount archivos expirados del caché persistente")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando archivos expirados: ${e.message}")
        }
    }
    
    /**
     * Obtiene estadísticas del caché persistente
     */
    fun getStats(): CacheStats {
        if (!::context.isInitialized) {
            return CacheStats(0, 0, 0L)
        }
        
        try {
            val cacheDir = getCacheDirectory()
            if (!cacheDir.exists()) {
                return CacheStats(0, 0, 0L)
            }
            
            var totalFiles = 0
            var validFiles = 0
            var expiredFiles = 0
            var totalSize = 0L
            
            // A null listing, such as an I/O error, yields zeroed stats.
            val files = cacheDir.listFiles() ?: return CacheStats(0, 0, 0L)
            files.forEach { file ->
                if (file.name.endsWith(METADATA_SUFFIX)) {
                    // Each metadata file counts as one entry, and totalSize adds the metadata
                    // file's own length only.
                    totalFiles++
                    totalSize += file.length()
                    
                    try {
                        val metadataJson = file.readText()
                        val metadata = gson.fromJson(metadataJson, CacheMetadata::class.java)
                        
                        if (System.currentTimeMillis() <= metadata.expirationTime) {
                            validFiles++
                        } else {
                            expiredFiles++
                        }
                    } catch (e: Exception) {
                        // Metadata that cannot be read or parsed is counted as expired, not valid.
                        expiredFiles++
                    }
                }
            }
            
            // The local expiredFiles is not passed on; CacheStats recomputes it as totalFiles -
            // validFiles, which gives the same number because each counted file raises exactly one
            // of the two counters.
            return CacheStats(totalFiles, validFiles, totalSize)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo estadísticas: ${e.message}")
            return CacheStats(0, 0, 0L)
        }
    }
    
    private fun getCacheDirectory(): File {
        // Resolved on every call from the stored context, so the path depends on the Context given
        // to init.
        return File(context.filesDir, CACHE_DIR)
    }
    
    /**
     * Metadatos del caché para control de expiración
     */
    private data class CacheMetadata(
        val expirationTime: Long,
        val expirationMinutes: Int
    )
    
    /**
     * Estadísticas del caché persistente
     */
    data class CacheStats(
        val totalFiles: Int,
        val validFiles: Int,
        val totalSizeBytes: Long
    ) {
        /**
         * Derived from the two counts, e.g. 5 entries with 3 valid give 2 expired.
         */
        val expiredFiles: Int get() = totalFiles - validFiles
        /**
         * Binary megabytes: 1,048,576 bytes give 1.0 and 524,288 bytes give 0.5.
         */
        val totalSizeMB: Double get() = totalSizeBytes / (1024.0 * 1024.0)
    }
}
