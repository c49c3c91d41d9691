/*
 * Keeps in-memory copies of users, clients, loans, products, interest rates and advances, and
 * treats each as fresh by comparing the current clock time with when it was last stored. Each list
 * kind has one nullable field and one timestamp. A put replaces the list and restarts its clock,
 * and a clear sets both back to null and zero so the next get misses. Users sit in a map keyed by
 * email but share a single timestamp, while overdue-day values keep their own store time and
 * lifetime per key. Callers try a get, fetch elsewhere on null, then call the matching put, and
 * invalidateRelatedCache drops the caches tied to a kind of change.
 */
package com.example.trancredit.data.repository

import android.util.Log
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Adelanto
import com.example.trancredit.data.models.Cliente
import com.example.trancredit.data.models.Interes
import com.example.trancredit.data.models.Prestamo
import com.example.trancredit.data.models.Producto
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class CacheRepository {
    
    companion object {
        private const val TAG = "CacheRepository"
    }
    
    // Cache de usuarios (email -> UsuarioLogueado)
    private val usuariosCache = ConcurrentHashMap<String, UsuarioLogueado>()
    /**
     * One store time shared by every cached user: any putUsuario renews it, so all user entries
     * expire together 15 minutes after the latest store, whatever email it was for.
     */
    private var usuariosCacheTime = 0L
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private val usuariosCacheDuration = 15 * 60 * 1000L // 15 minutos
    
    // Cache de clientes
    private var clientesCache: List<Cliente>? = null
    private var clientesCacheTime = 0L
    private val clientesCacheDuration = 20 * 60 * 1000L // 20 minutos
    
    // Cache de préstamos
    private var prestamosCache: List<Prestamo>? = null
    private var prestamosCacheTime = 0L
    private val prestamosCacheDuration = 15 * 60 * 1000L // 15 minutos
    
    // Cache de productos
    private var productosCache: List<Producto>? = null
    private var productosCacheTime = 0L
    private val productosCacheDuration = 30 * 60 * 1000L // 30 minutos
    
    // Cache de intereses
    private var interesesCache: List<Interes>? = null
    private var interesesCacheTime = 0L
    private val interesesCacheDuration = 60 * 60 * 1000L // 60 minutos
    
    // Cache de adelantos
    private var adelantosCache: List<Adelanto>? = null
    private var adelantosCacheTime = 0L
    private val adelantosCacheDuration = 15 * 60 * 1000L // 15 minutos
    
    // Cache de días de atraso
    private val diasAtrasoCache = ConcurrentHashMap<String, CacheEntry<Int>>()
    private val diasAtrasoCacheDuration = 5 * 60 * 1000L // 5 minutos
    
    // Estadísticas de uso del cache
    private var cacheHitCount = 0
    private var cacheMissCount = 0
    
    // Sistema de limpieza periódica
    private var lastCleanupTime = System.currentTimeMillis()
    private val cleanupInterval = 30 * 60 * 1000L // 30 minutos
    
    /**
     * Value wrapper that carries its own store time and lifetime; only the overdue-day cache uses
     * it.
     */
    private data class CacheEntry<T>(
        val data: T,
        val timestamp: Long,
        val ttl: Long
    ) {
        fun isExpired(): Boolean {
            // Strictly greater, so an entry aged exactly ttl is still valid: with ttl 300000 and
            // timestamp 1000, it expires from time 301001 on.
            return System.currentTimeMillis() - timestamp > ttl
        }
    }
    
    // ===============================
    // MÉTODOS PARA USUARIOS
    // ===============================
    
    fun getUsuario(email: String): UsuarioLogueado? {
        // The sweep runs before the lookup, but it only removes overdue-day entries, never users.
        performPeriodicCleanup()
        
        // Users are valid for usuariosCacheDuration after the last store; older entries are a miss.
        val usuario = usuariosCache[email]?.takeIf { System.currentTimeMillis() - usuariosCacheTime < usuariosCacheDuration }
        return if (usuario != null) {
            cacheHitCount++
            Log.d(TAG, "✅ Cache hit usuario: $email")
            usuario
        } else {
            // Counted as a miss both when the email is absent and when the shared timestamp has
            // aged out; a stale entry stays in the map.
            cacheMissCount++
            Log.d(TAG, "❌ Cache miss usuario: $email")
            null
        }
    }
    
    fun putUsuario(email: String, usuario: UsuarioLogueado) {
        usuariosCache[email] = usuario
        usuariosCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Usuario guardado en caché: $email")
        // Runs after storing, so a put can also trigger the overdue-day sweep.
        performPeriodicCleanup()
    }
    
    fun invalidateUsuario(email: String) {
        // Removes only this email; the shared timestamp is untouched, so other users keep their
        // remaining validity.
        usuariosCache.remove(email)
        Log.d(TAG, "Usuario invalidado del caché: $email")
    }
    
    fun clearUsuariosCache() {
        usuariosCache.clear()
        // Resetting the time along with the map means no later lookup can rely on an old store
        // time.
        usuariosCacheTime = 0L
        Log.d(TAG, "Caché de usuarios limpiado")
    }
    
    // ===============================
    // MÉTODOS PARA CLIENTES
    // ===============================
    
    fun getClientes(): List<Cliente>? {
        val currentTime = System.currentTimeMillis()
        // Both checks are needed. A non-null list older than 20 minutes (1200000 ms) is a miss but
        // is not discarded, so getCacheStats still reports its size until the next put or clear.
        return if (clientesCache != null && 
                  (currentTime - clientesCacheTime) < clientesCacheDuration) {
            Log.d(TAG, "✅ Cache hit clientes: ${clientesCache?.size} clientes")
            clientesCache
        } else {
            Log.d(TAG, "❌ Cache miss clientes")
            null
        }
    }
    
    fun putClientes(clientes: List<Cliente>) {
        clientesCache = clientes
        clientesCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Caché de clientes actualizado: ${clientes.size} clientes")
    }
    
    fun clearClientesCache() {
        clientesCache = null
        clientesCacheTime = 0L
        Log.d(TAG, "🧹 Caché de clientes limpiado")
    }
    
    // ===============================
    // MÉTODOS PARA PRÉSTAMOS
    // ===============================
    
    fun getPrestamos(): List<Prestamo>? {
        val currentTime = System.currentTimeMillis()
        // Same rule with a 15-minute window: a list stored at time 1000 is served while the clock
        // reads below 901000.
        return if (prestamosCache != null && 
                  (currentTime - prestamosCacheTime) < prestamosCacheDuration) {
            Log.d(TAG, "✅ Cache hit préstamos: ${prestamosCache?.size} préstamos")
            prestamosCache
        } else {
            Log.d(TAG, "❌ Cache miss préstamos")
            null
        }
    }
    
    fun putPrestamos(prestamos: List<Prestamo>) {
        prestamosCache = prestamos
        prestamosCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Caché de préstamos actualizado: ${prestamos.size} préstamos")
    }
    
    fun clearPrestamosCache() {
        prestamosCache = null
        prestamosCacheTime = 0L
        Log.d(TAG, "🧹 Caché de préstamos limpiado")
    }
    
    // Método para verificar si el cache está próximo a expirar
    fun isPrestamosCacheNearExpiration(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Measured from the last store; with prestamosCacheTime at 0 after a clear or before any
        // put, the difference is hugely negative and the method returns true.
        val timeUntilExpiry = prestamosCacheDuration - (currentTime - prestamosCacheTime)
        // Example: a list stored 14 minutes ago leaves 900000 − 840000 = 60000 ms, which is under
        // 120000, so true; an already expired list also yields a negative value and true.
        return timeUntilExpiry < 2 * 60 * 1000 // Menos de 2 minutos
    }
    
    // ===============================
    // MÉTODOS PARA PRODUCTOS
    // ===============================
    
    fun getProductos(): List<Producto>? {
        val currentTime = System.currentTimeMillis()
        // Same pattern as clients, with a 30-minute window (1800000 ms).
        return if (productosCache != null && 
                  (currentTime - productosCacheTime) < productosCacheDuration) {
            Log.d(TAG, "✅ Cache hit productos: ${productosCache?.size} productos")
            productosCache
        } else {
            Log.d(TAG, "❌ Cache miss productos")
            null
        }
    }
    
    fun putProductos(productos: List<Producto>) {
        productosCache = productos
        productosCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Caché de productos actualizado: ${productos.size} productos")
    }
    
    fun clearProductosCache() {
        productosCache = null
        productosCacheTime = 0L
        Log.d(TAG, "🧹 Caché de productos limpiado")
    }
    
    // ===============================
    // MÉTODOS PARA INTERESES
    // ===============================
    
    fun getIntereses(): List<Interes>? {
        val currentTime = System.currentTimeMillis()
        // Same pattern with the longest window, 60 minutes (3600000 ms).
        return if (interesesCache != null && 
                  (currentTime - interesesCacheTime) < interesesCacheDuration) {
            Log.d(TAG, "✅ Cache hit intereses: ${interesesCache?.size} intereses")
            interesesCache
        } else {
            Log.d(TAG, "❌ Cache miss intereses")
            null
        }
    }
    
    fun putIntereses(intereses: List<Interes>) {
        interesesCache = intereses
        interesesCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Caché de intereses actualizado: ${intereses.size} intereses")
    }
    
    fun clearInteresesCache() {
        interesesCache = null
        interesesCacheTime = 0L
        Log.d(TAG, "🧹 Caché de intereses limpiado")
    }
    
    // ===============================
    // MÉTODOS PARA ADELANTOS
    // ===============================
    
    fun getAdelantos(): List<Adelanto>? {
        val currentTime = System.currentTimeMillis()
        // Same pattern with a 15-minute window, like loans.
        return if (adelantosCache != null && 
                  (currentTime - adelantosCacheTime) < adelantosCacheDuration) {
            Log.d(TAG, "✅ Cache hit adelantos: ${adelantosCache?.size} adelantos")
            adelantosCache
        } else {
            Log.d(TAG, "❌ Cache miss adelantos")
            null
        }
    }
    
    fun putAdelantos(adelantos: List<Adelanto>) {
        adelantosCache = adelantos
        adelantosCacheTime = System.currentTimeMillis()
        Log.d(TAG, "💾 Caché de adelantos actualizado: ${adelantos.size} adelantos")
    }
    
    fun clearAdelantosCache() {
        adelantosCache = null
        adelantosCacheTime = 0L
        Log.d(TAG, "🧹 Caché de adelantos limpiado")
    }
    
    // ===============================
    // MÉTODOS PARA DÍAS DE ATRASO
    // ===============================
    
    fun getDiasAtraso(key: String): Int? {
        val entry = diasAtrasoCache[key]
        return if (entry != null && !entry.isExpired()) {
            entry.data
        } else {
            // An expired entry found here is removed at once, so expired keys leave the map either
            // on lookup or in the periodic sweep.
            entry?.let { diasAtrasoCache.remove(key) }
            null
        }
    }
    
    fun putDiasAtraso(key: String, dias: Int) {
        // Each put builds a fresh entry, so storing the same key again restarts its five-minute
        // lifetime.
        val entry = CacheEntry(
            data = dias,
            timestamp = System.currentTimeMillis(),
            ttl = diasAtrasoCacheDuration
        )
        diasAtrasoCache[key] = entry
        Log.d(TAG, "Días de atraso guardados en caché: $key = $dias")
    }
    
    fun clearDiasAtrasoCache() {
        diasAtrasoCache.clear()
        Log.d(TAG, "🧹 Caché de días de atraso limpiado")
    }
    
    // ===============================
    // MÉTODOS GENERALES
    // ===============================
    
    fun clearAllCache() {
        // Resets every data store and timestamp; the hit and miss counters and lastCleanupTime
        // keep their values.
        clearUsuariosCache()
        clearClientesCache()
        clearPrestamosCache()
        clearProductosCache()
        clearInteresesCache()
        clearAdelantosCache()
        clearDiasAtrasoCache()
        Log.d(TAG, "🧹 Todo el caché limpiado")
    }
    
    fun getCacheStats(): Map<String, Any> {
        val currentTime = System.currentTimeMillis()
        val totalRequests = cacheHitCount + cacheMissCount
        // Guarded against zero requests; for example, 3 hits and 1 miss give 75.0.
        val hitRate = if (totalRequests > 0) {
            (cacheHitCount.toDouble() / totalRequests.toDouble()) * 100
        } else 0.0
        
        return mapOf(
            "usuarios" to usuariosCache.size,
            "clientes" to (clientesCache?.size ?: 0),
            "prestamos" to (prestamosCache?.size ?: 0),
            "productos" to (productosCache?.size ?: 0),
            "intereses" to (interesesCache?.size ?: 0),
            "adelantos" to (adelantosCache?.size ?: 0),
            "diasAtraso" to diasAtrasoCache.size,
            "cacheHitCount" to cacheHitCount,
            "cacheMissCount" to cacheMissCount,
            "hitRate" to String.format(Locale.ROOT, "%.2f%%", hitRate),
            "prestamosCacheExpired" to (currentTime - prestamosCacheTime > prestamosCacheDuration),
            "clientesCacheExpired" to (currentTime - clientesCacheTime > clientesCacheDuration),
            "productosCacheExpired" to (currentTime - productosCacheTime > productosCacheDuration),
            "lastCleanupTime" to lastCleanupTime
        )
    }
    
    // Limpieza periódica de entradas expiradas
    private fun performPeriodicCleanup() {
        val currentTime = System.currentTimeMillis()
        
        // Sweeps at most once per 30-minute interval, and only when getUsuario or putUsuario calls
        // it; no other method triggers it.
        if (currentTime - lastCleanupTime > cleanupInterval) {
            Log.d(TAG, "🧹 Iniciando limpieza periódica del caché")
            
            // Limpiar entradas expiradas en días de atraso
            val expiredKeys = diasAtrasoCache.filter { it.value.isExpired() }.keys
            expiredKeys.forEach { key ->
                diasAtrasoCache.remove(key)
                Log.d(TAG, "🗑️ Entrada expirada removida: $key")
            }
            
            lastCleanupTime = currentTime
            Log.d(TAG, "✅ Limpieza periódica completada. ${expiredKeys.size} entradas removidas")
        }
    }
    
    // Invalidación basada en operaciones relacionadas
    fun invalidateRelatedCache(operation: String) {
        // The input is lowercased first, so "PRESTAMO_CREATED" also matches; any other operation
        // falls through with no effect. Users and advances are never cleared here.
        when (operation.lowercase()) {
            "prestamo_created", "prestamo_updated", "prestamo_deleted" -> {
                clearPrestamosCache()
                // Loan changes also drop every overdue-day value, not only the loan list.
                clearDiasAtrasoCache()
                Log.d(TAG, "🔄 Caché relacionado con préstamos invalidado")
            }
            "cliente_created", "cliente_updated", "cliente_deleted" -> {
                clearClientesCache()
                Log.d(TAG, "🔄 Caché de clientes invalidado")
            }
            "producto_created", "producto_updated", "producto_deleted" -> {
                clearProductosCache()
                Log.d(TAG, "🔄 Caché de productos invalidado")
            }
            "interes_updated" -> {
                clearInteresesCache()
                Log.d(TAG, "🔄 Caché de intereses invalidado")
            }
        }
    }
    
    // Registra el estado del caché según sus estadísticas de uso
    fun optimizeCache() {
        Log.d(TAG, "⚡ Iniciando optimización del caché")
        
        val stats = getCacheStats()
        Log.d(TAG, "📊 Estadísticas actuales: $stats")
        
        // Analizar hit rate
        val hitRateString = stats["hitRate"] as String
        // "75.00%" becomes 75.0; a failed parse falls back to 0.0, which then gets reported as
        // low.
        val hitRate = hitRateString.replace("%", "").toDoubleOrNull() ?: 0.0
        
        // Only logs: the durations are vals and stay as they are. Rates from 30 to 80 inclusive
        // add no extra message.
        if (hitRate < 30.0) {
            Log.d(TAG, "⚠️ Hit rate bajo (${hitRateString}), considerando extensión de duraciones")
        } else if (hitRate > 80.0) {
            Log.d(TAG, "✅ Hit rate excelente (${hitRateString})")
        }
        
        Log.d(TAG, "✅ Optimización del caché completada")
    }
    
    // Indica qué datos críticos conviene precargar
    fun preloadCriticalData(): Map<String, Boolean> {
        // Only keys that need loading are added, with true; a fresh cache leaves its key absent
        // rather than false.
        val results = mutableMapOf<String, Boolean>()
        
        try {
            // Verificar qué datos críticos necesitan precarga
            val currentTime = System.currentTimeMillis()
            
            // 0.8 × 900000 = 720000 ms, so loans are flagged after 12 minutes or when never
            // loaded. Nothing is fetched here; the map only tells the caller what to reload.
            if (prestamosCache == null || (currentTime - prestamosCacheTime) > prestamosCacheDuration * 0.8) {
                Log.d(TAG, "🔄 Precargando préstamos (próximos a expirar)")
                results["prestamos"] = true
            }
            
            // 0.8 × 1200000 = 960000 ms, so clients are flagged after 16 minutes or when the list
            // is null.
            if (clientesCache == null || (currentTime - clientesCacheTime) > clientesCacheDuration * 0.8) {
                Log.d(TAG, "🔄 Precargando clientes (próximos a expirar)")
                results["clientes"] = true
            }
            
            Log.d(TAG, "✅ Precarga de datos críticos programada: $results")
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error en precarga de datos: ${e.message}", e)
            results["error"] = true
        }
        
        return results
    }
}
