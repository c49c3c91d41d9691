/*
 * Keeps the incremental-sync state, a last-sync timestamp and a sync version, in PersistentCache
 * under two fixed keys, and turns it into request parameters and sync decisions.
 * generateIncrementalParams reads both values into a JSONObject for an outgoing request.
 * processIncrementalResponse reads the server reply and writes both values back only when the
 * reply reports changes with a positive lastModified. shouldDoFullSync and getSyncStats read the
 * same state, and resetSync sets it back to timestamp 0 and version 1, so the next
 * shouldDoFullSync call returns true.
 */
package com.example.trancredit

import android.util.Log

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Gestor de sincronización incremental
 */
object IncrementalSync {
    
    private const val TAG = "IncrementalSync"
    private const val LAST_SYNC_KEY = "last_sync_timestamp"
    private const val SYNC_VERSION_KEY = "sync_version"
    
    private val gson = Gson()
    
    /**
     * Obtener timestamp de última sincronización
     */
    fun getLastSyncTimestamp(): Long {
        // A null from the cache becomes 0L, which shouldDoFullSync treats as never synced.
        return PersistentCache.get(LAST_SYNC_KEY, Long::class.java) ?: 0L
    }
    
    /**
     * Establecer timestamp de sincronización
     */
    fun setLastSyncTimestamp(timestamp: Long) {
        PersistentCache.put(LAST_SYNC_KEY, timestamp, 1440)
        Log.d(TAG, "Última sincronización establecida: $timestamp")
    }
    
    /**
     * Obtener versión de sincronización
     */
    fun getSyncVersion(): Int {
        // A null from the cache defaults to 1, the same value resetSync writes and the only
        // version that shouldDoFullSync accepts without forcing a full sync.
        return PersistentCache.get(SYNC_VERSION_KEY, Int::class.java) ?: 1
    }
    
    /**
     * Establecer versión de sincronización
     */
    fun setSyncVersion(version: Int) {
        PersistentCache.put(SYNC_VERSION_KEY, version, 1440)
        Log.d(TAG, "Versión de sincronización establecida: $version")
    }
    
    /**
     * Generar parámetros para sincronización incremental
     */
    fun generateIncrementalParams(): JSONObject {
        val lastSync = getLastSyncTimestamp()
        val syncVersion = getSyncVersion()
        
        val params = JSONObject()
        params.put("incremental", true)
        params.put("lastSync", lastSync)
        params.put("syncVersion", syncVersion)
        // currentTimestamp is the device clock when the parameters are built; it is sent but never
        // stored.
        params.put("currentTimestamp", System.currentTimeMillis())
        
        Log.d(TAG, "Parámetros incrementales generados: lastSync=$lastSync, version=$syncVersion")
        return params
    }
    
    /**
     * Procesar respuesta de sincronización incremental
     */
    fun processIncrementalResponse(response: JSONObject): IncrementalSyncResult {
        return try {
            val hasChanges = response.optBoolean("hasChanges", false)
            // Missing fields fall back to defaults: lastModified to now, syncVersion to the stored
            // version and changesCount to 0. So an empty {} reply yields hasChanges=false and
            // writes nothing.
            val lastModified = response.optLong("lastModified", System.currentTimeMillis())
            val syncVersion = response.optInt("syncVersion", getSyncVersion())
            val changesCount = response.optInt("changesCount", 0)
            
            // Actualizar timestamp y versión si hay cambios
            if (hasChanges && lastModified > 0) {
                // The lastModified > 0 check stops a zero or negative server value from storing 0,
                // which would force a full sync next time. For example, hasChanges=true with
                // lastModified=0 still returns a result but stores nothing.
                setLastSyncTimestamp(lastModified)
                setSyncVersion(syncVersion)
            }
            
            IncrementalSyncResult(
                hasChanges = hasChanges,
                lastModified = lastModified,
                syncVersion = syncVersion,
                changesCount = changesCount
            )
        } catch (e: Exception) {
            // Any exception while reading the reply or writing the cache is logged, and a
            // no-change result with lastModified 0 and the stored version is returned instead of
            // propagating.
            Log.e(TAG, "Error procesando respuesta incremental: ${e.message}")
            IncrementalSyncResult(
                hasChanges = false,
                lastModified = 0,
                syncVersion = getSyncVersion(),
                changesCount = 0
            )
        }
    }
    
    /**
     * Verificar si se debe hacer sincronización completa
     */
    fun shouldDoFullSync(): Boolean {
        val lastSync = getLastSyncTimestamp()
        val currentTime = System.currentTimeMillis()
        // Example: a lastSync 25 hours ago gives 90,000,000 ms, which is above 86,400,000, so a
        // full sync is chosen even at version 1. A lastSync 10 minutes ago with stored version 2
        // also gives true.
        val timeSinceLastSync = currentTime - lastSync
        
        // Forzar sincronización completa si:
        // 1. Nunca se ha sincronizado
        // 2. Han pasado más de 24 horas
        // 3. La versión de sincronización ha cambiado
        val shouldFullSync = lastSync == 0L || 
                           timeSinceLastSync > 24 * 60 * 60 * 1000 ||
                           getSyncVersion() != 1
        
        // The minutes shown use integer division, so 119,999 ms logs as 1 minute.
        Log.d(TAG, "Verificación de sincronización completa: $shouldFullSync " +
                "(última sync: $lastSync, tiempo transcurrido: ${timeSinceLastSync / 60000} minutos)")
        
        return shouldFullSync
    }
    
    /**
     * Resetear estado de sincronización
     */
    fun resetSync() {
        // Writing 0 rather than removing the key makes getLastSyncTimestamp return 0 on the next
        // read.
        setLastSyncTimestamp(0)
        setSyncVersion(1)
        Log.d(TAG, "Sincronización reseteada - próxima será completa")
    }
    
    /**
     * Obtener estadísticas de sincronización
     */
    fun getSyncStats(): SyncStats {
        val lastSync = getLastSyncTimestamp()
        val syncVersion = getSyncVersion()
        // -1 marks a zero or negative stored timestamp, so callers can tell "never synced" apart
        // from an elapsed time of 0.
        val timeSinceLastSync = if (lastSync > 0) System.currentTimeMillis() - lastSync else -1L
        
        // shouldDoFullSync reads the cache and the clock again rather than reusing lastSync and
        // syncVersion from above.
        return SyncStats(
            lastSyncTimestamp = lastSync,
            syncVersion = syncVersion,
            timeSinceLastSyncMs = timeSinceLastSync,
            shouldDoFullSync = shouldDoFullSync()
        )
    }
    
    // Data classes
    data class IncrementalSyncResult(
        val hasChanges: Boolean,
        val lastModified: Long,
        val syncVersion: Int,
        val changesCount: Int
    ) {
        /**
         * A reply with hasChanges true but no changesCount field still counts as empty, because
         * changesCount defaults to 0.
         */
        val isEmpty: Boolean get() = !hasChanges || changesCount == 0
    }
    
    data class SyncStats(
        val lastSyncTimestamp: Long,
        val syncVersion: Int,
        val timeSinceLastSyncMs: Long,
        val shouldDoFullSync: Boolean
    ) {
        /**
         * Both getters pass the -1 sentinel through and truncate by integer division: 5,400,000 ms
         * gives 90 minutes and 1 hour.
         */
        val timeSinceLastSyncMinutes: Long get() = if (timeSinceLastSyncMs >= 0) timeSinceLastSyncMs / 60000 else -1
        val timeSinceLastSyncHours: Long get() = if (timeSinceLastSyncMs >= 0) timeSinceLastSyncMs / (60 * 60 * 1000) else -1
    }
}
