/*
 * Keeps one process-wide SQLite connection for a credit-records schema and runs raw SQL through
 * it, with an optional time-limited cache for SELECT results and running counters of query
 * outcomes and timing. initialize must run first. With management enabled, it opens the database,
 * fills the table and index config maps, and runs each enabled table's CREATE statement. With it
 * disabled, the query, transaction, maintenance and cache methods return a failure value or do
 * nothing. executeQuery checks the cache, hands the SQL to performQuery on the IO dispatcher,
 * stores successful SELECT results and feeds updateQueryMetrics, which getDatabaseStats and
 * generateDatabaseReport read back. The transaction methods wrap the shared connection's begin,
 * commit and end calls, and shutdown cancels the scope and closes the connection and helper.
 */
package com.example.trancredit

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

/**
 * Gestor de base de datos para Tran Credit
 * Controla las conexiones y operaciones de base de datos críticas del sistema crediticio
 */
object DatabaseManager {
    
    private const val TAG = "DatabaseManager"
    /**
     * Name and version are handed to SQLiteOpenHelper; raising the version makes the helper call
     * onUpgrade on the next open, and onUpgrade here only logs.
     */
    private const val DATABASE_NAME = "trancredit.db"
    private const val DATABASE_VERSION = 1
    /**
     * Only initialize sets this gate, so any call made before initialize sees false and gets the
     * disabled-mode return value.
     */
    private var isDatabaseManagementEnabled = false
    /**
     * Shared writable connection, null until initializeDatabase succeeds; performQuery turns a
     * null connection into a failure result, and the transaction methods skip their calls through
     * the safe call.
     */
    internal var database: SQLiteDatabase? = null
    /**
     * Kept so that shutdown can close the helper along with the connection.
     */
    private var databaseHelper: DatabaseHelper? = null
    /**
     * IO-dispatcher scope with a SupervisorJob; shutdown cancels it.
     */
    private var databaseScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuraciones de base de datos
    private val tableConfigs = ConcurrentHashMap<String, TableConfig>()
    /**
     * Index definitions keyed by index name, filled by setupIndexes and read only for the stats
     * count and the report text.
     */
    private val indexConfigs = ConcurrentHashMap<String, IndexConfig>()
    /**
     * Successful SELECT results keyed by generateCacheKey; executeQuery writes entries and only
     * clearQueryCache removes them.
     */
    private val queryCache = ConcurrentHashMap<String, CachedQuery>()
    
    // Estadísticas de base de datos
    private var totalQueries = AtomicLong(0)
    private var successfulQueries = AtomicLong(0)
    private var failedQueries = AtomicLong(0)
    /**
     * Sum of measured milliseconds; updateQueryMetrics recomputes averageQueryTime from this and
     * totalQueries after each recorded query.
     */
    private var totalQueryTime = AtomicLong(0)
    private var averageQueryTime = AtomicLong(0)
    private val databaseStates = ConcurrentHashMap<String, DatabaseState>()
    /**
     * A single flag, set after a successful begin and cleared by commit or rollback, so nested
     * begins are not counted.
     */
    private var isTransactionActive = AtomicBoolean(false)
    
    // Configuración de base de datos
    private var maxCacheSize = 1000
    /**
     * Stored by configureDatabase and reported to analytics alongside maxCacheSize.
     */
    private var queryTimeout = 30000L // 30 segundos
    
    /**
     * initialize runs createSQL verbatim when isEnabled is true; the map key equals name, so
     * getTablesInfo can match sqlite_master names against it.
     */
    data class TableConfig(
        val name: String,
        val createSQL: String,
        val isEnabled: Boolean,
        val description: String
    )
    
    /**
     * columns keep their listed order; isUnique affects only the report text here.
     */
    data class IndexConfig(
        val name: String,
        val table: String,
        val columns: List<String>,
        val isUnique: Boolean,
        val description: String
    )
    
    /**
     * Each row maps column name to the column's text value, with SQL NULL stored as an empty
     * string; error is filled only on failure results.
     */
    data class QueryResult(
        val success: Boolean,
        val data: List<Map<String, Any>>,
        val error: String? = null
    )
    
    /**
     * isEnabled comes out false for tables found in sqlite_master but absent from tableConfigs,
     * such as SQLite's sqlite_sequence, which AUTOINCREMENT creates.
     */
    data class TableInfo(
        val name: String,
        val rowCount: Long,
        val isEnabled: Boolean
    )
    
    data class DatabaseState(
        val tableName: String,
        val isHealthy: Boolean,
        val lastQueryTime: Long,
        val rowCount: Long,
        val averageQueryTime: Long
    )
    
    /**
     * Wraps a result with the moment it was stored and how many milliseconds it stays servable.
     */
    data class CachedQuery(
        val result: QueryResult,
        val timestamp: Long,
        val ttl: Long // Time to live en milisegundos
    ) {
        /**
         * Expiry needs strictly more than ttl ms: with timestamp 1000 and ttl 300000, the entry is
         * still valid at 301000 and expired at 301001.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttl
    }
    
    /**
     * successRate is a percentage from 0 to 100, not a fraction.
     */
    data class DatabaseStats(
        val isDatabaseManagementEnabled: Boolean,
        val totalQueries: Long,
        val successfulQueries: Long,
        val failedQueries: Long,
        val successRate: Double,
        val averageQueryTime: Long,
        val totalQueryTime: Long,
        val tablesCount: Int,
        val indexesCount: Int,
        val cacheSize: Int,
        val isTransactionActive: Boolean
    )
    
    /**
     * Inicializa el gestor de base de datos
     */
    fun initialize(context: Context, enableDatabaseManagement: Boolean = false) {
        /**
         * The flag is stored before setup, so later calls see it as enabled even if opening the
         * database fails below.
         */
        isDatabaseManagementEnabled = enableDatabaseManagement
        
        if (isDatabaseManagementEnabled) {
            // Order matters: the connection must exist and tableConfigs must be filled before the
            // CREATE loop below runs.
            initializeDatabase(context)
            setupTables()
            setupIndexes()
            // Each statement is CREATE TABLE IF NOT EXISTS, so a repeated initialize leaves
            // existing tables and rows untouched. If the database failed to open, the safe call
            // skips every statement. An execSQL exception is not caught here and reaches the
            // caller.
            tableConfigs.values.filter { it.isEnabled }.forEach { database?.execSQL(it.createSQL) }
            Log.d(TAG, "🗄️ DatabaseManager inicializado")
        } else {
            // With management off, no database is opened and both config maps stay empty, so stats
            // report zero tables and zero indexes.
            Log.d(TAG, "🗄️ DatabaseManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Inicializa la base de datos
     */
    private fun initializeDatabase(context: Context) {
        try {
            // writableDatabase opens or creates the file and calls DatabaseHelper.onCreate on
            // first creation; a failure is logged and leaves database null.
            databaseHelper = DatabaseHelper(context)
            database = databaseHelper?.writableDatabase
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG,
                "Base de datos inicializada: trancredit.db v1")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando base de datos: ${e.message}", e)
        }
    }
    
    /**
     * Configura las tablas de la base de datos
     */
    private fun setupTables() {
        // Only records definitions, and repeated calls overwrite them with equal values. The
        // UNIQUE constraints on email and cuil make SQLite build automatic unique indexes when the
        // table is created.
        tableConfigs["usuarios"] = TableConfig(
            name = "usuarios",
            createSQL = """
                CREATE TABLE IF NOT EXISTS usuarios (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    nombre TEXT NOT NULL,
                    apellido TEXT NOT NULL,
                    email TEXT UNIQUE NOT NULL,
                    telefono TEXT,
                    cuil TEXT UNIQUE NOT NULL,
                    direccion TEXT,
                    localidad TEXT,
                    provincia TEXT,
                    nacionalidad TEXT,
                    fecha_registro DATETIME DEFAULT CURRENT_TIMESTAMP,
                    activo INTEGER DEFAULT 1,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de usuarios del sistema"
        )
        
        tableConfigs["clientes"] = TableConfig(
            name = "clientes",
            createSQL = """
                CREATE TABLE IF NOT EXISTS clientes (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    usuario_id INTEGER NOT NULL,
                    nombre TEXT NOT NULL,
                    apellido TEXT NOT NULL,
                    email TEXT,
                    telefono TEXT,
                    cuil TEXT UNIQUE NOT NULL,
                    direccion TEXT,
                    localidad TEXT,
                    provincia TEXT,
                    nacionalidad TEXT,
                    fecha_registro DATETIME DEFAULT CURRENT_TIMESTAMP,
                    activo INTEGER DEFAULT 1,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (usuario_id) REFERENCES usuarios (id)
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de clientes"
        )
        
        // SQLite stores the DECIMAL columns with numeric affinity, not as fixed-point values;
        // estado becomes 'ACTIVO' when an insert omits it.
        tableConfigs["prestamos"] = TableConfig(
            name = "prestamos",
            createSQL = """
                CREATE TABLE IF NOT EXISTS prestamos (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    cliente_id INTEGER NOT NULL,
                    monto DECIMAL(10,2) NOT NULL,
                    fecha_inicio DATE NOT NULL,
                    fecha_vencimiento DATE NOT NULL,
                    tasa_interes DECIMAL(5,2) DEFAULT 0.0,
                    estado TEXT DEFAULT 'ACTIVO',
                    observaciones TEXT,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (cliente_id) REFERENCES clientes (id)
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de préstamos"
        )
        
        // Each payment points at one loan through prestamo_id; tipo_pago defaults to 'CUOTA'.
        tableConfigs["pagos"] = TableConfig(
            name = "pagos",
            createSQL = """
                CREATE TABLE IF NOT EXISTS pagos (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    prestamo_id INTEGER NOT NULL,
                    monto DECIMAL(10,2) NOT NULL,
                    fecha_pago DATE NOT NULL,
                    tipo_pago TEXT DEFAULT 'CUOTA',
                    observaciones TEXT,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (prestamo_id) REFERENCES prestamos (id)
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de pagos"
        )
        
        // Standalone table with no foreign keys; activo defaults to 1 as in usuarios and clientes.
        tableConfigs["productos"] = TableConfig(
            name = "productos",
            createSQL = """
                CREATE TABLE IF NOT EXISTS productos (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    nombre TEXT NOT NULL,
                    descripcion TEXT,
                    precio DECIMAL(10,2) NOT NULL,
                    categoria TEXT,
                    activo INTEGER DEFAULT 1,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de productos"
        )
        
        // tabla and registro_id identify the changed row without a foreign key, and the before and
        // after data are free text; no method here inserts into it directly.
        tableConfigs["audit_logs"] = TableConfig(
            name = "audit_logs",
            createSQL = """
                CREATE TABLE IF NOT EXISTS audit_logs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    tabla TEXT NOT NULL,
                    accion TEXT NOT NULL,
                    registro_id INTEGER,
                    datos_anteriores TEXT,
                    datos_nuevos TEXT,
                    usuario_id INTEGER,
                    timestamp DATETIME DEFAULT CURRENT_TIMESTAMP
                )
            """.trimIndent(),
            isEnabled = true,
            description = "Tabla de logs de auditoría"
        )
    }
    
    /**
     * Configura los índices de la base de datos
     */
    private fun setupIndexes() {
        // Only records definitions for the stats count and the report; no CREATE INDEX statement
        // is built or run from them.
        indexConfigs["idx_usuarios_email"] = IndexConfig(
            name = "idx_usuarios_email",
            table = "usuarios",
            columns = listOf("email"),
            isUnique = true,
            description = "Índice único para email de usuarios"
        )
        
        indexConfigs["idx_usuarios_cuil"] = IndexConfig(
            name = "idx_usuarios_cuil",
            table = "usuarios",
            columns = listOf("cuil"),
            isUnique = true,
            description = "Índice único para CUIL de usuarios"
        )
        
        indexConfigs["idx_clientes_cuil"] = IndexConfig(
            name = "idx_clientes_cuil",
            table = "clientes",
            columns = listOf("cuil"),
            isUnique = true,
            description = "Índice único para CUIL de clientes"
        )
        
        indexConfigs["idx_clientes_usuario"] = IndexConfig(
            name = "idx_clientes_usuario",
            table = "clientes",
            columns = listOf("usuario_id"),
            isUnique = false,
            description = "Índice para usuario_id en clientes"
        )
        
        indexConfigs["idx_prestamos_cliente"] = IndexConfig(
            name = "idx_prestamos_cliente",
            table = "prestamos",
            columns = listOf("cliente_id"),
            isUnique = false,
            description = "Índice para cliente_id en préstamos"
        )
        
        indexConfigs["idx_prestamos_estado"] = IndexConfig(
            name = "idx_prestamos_estado",
            table = "prestamos",
            columns = listOf("estado"),
            isUnique = false,
            description = "Índice para estado en préstamos"
        )
        
        indexConfigs["idx_pagos_prestamo"] = IndexConfig(
            name = "idx_pagos_prestamo",
            table = "pagos",
            columns = listOf("prestamo_id"),
            isUnique = false,
            description = "Índice para prestamo_id en pagos"
        )
        
        indexConfigs["idx_pagos_fecha"] = IndexConfig(
            name = "idx_pagos_fecha",
            table = "pagos",
            columns = listOf("fecha_pago"),
            isUnique = false,
            description = "Índice para fecha_pago en pagos"
        )
    }
    
    /**
     * Ejecuta una query en la base de datos
     */
    suspend fun executeQuery(
        query: String,
        params: Array<String>? = null,
        useCache: Boolean = false
    ): QueryResult {
        // Disabled mode returns before any counter changes, so stats reflect only calls that
        // reached the database path.
        if (!isDatabaseManagementEnabled) {
            return QueryResult(false, emptyList(), "Database management disabled")
        }
        
        try {
            // The timer starts before the cache check, but a cache hit returns early and is never
            // recorded in the metrics.
            val startTime = System.currentTimeMillis()
            
            // Verificar caché si está habilitado
            if (useCache && query.trim().uppercase().startsWith("SELECT")) {
                val cacheKey = generateCacheKey(query, params)
                val cachedResult = queryCache[cacheKey]
                // An expired entry is not removed here; it stays until clearQueryCache runs, or
                // until a later successful store under the same key overwrites it.
                if (cachedResult != null && !cachedResult.isExpired()) {
                    DebugManager.log(DebugManager.LogLevel.DEBUG, TAG,
                        "Query obtenida del caché: $query")
                    return cachedResult.result
                }
            }
            
            // Ejecutar query
            val result = performQuery(query, params)
            
            // Guardar en caché si es SELECT y useCache está habilitado
            if (useCache && query.trim().uppercase().startsWith("SELECT") && result.success) {
                val cacheKey = generateCacheKey(query, params)
                // 300000 ms is five minutes; nothing bounds the map size here, because
                // maxCacheSize is applied only in clearQueryCache.
                queryCache[cacheKey] = CachedQuery(
                    result = result,
                    timestamp = System.currentTimeMillis(),
                    ttl = 300000L // 5 minutos
                )
            }
            
            // Wall-clock milliseconds that include the dispatcher switch inside performQuery.
            val queryTime = System.currentTimeMillis() - startTime
            
            // Actualizar estadísticas
            updateQueryMetrics(result, queryTime)
            
            return result
            
        } catch (e: Exception) {
            // Exceptions from rawQuery or cursor reads land here. The failure is counted with zero
            // time, so it adds to totalQueries without adding to totalQueryTime.
            Log.e(TAG, "Error ejecutando query: ${e.message}", e)
            val errorResult = QueryResult(false, emptyList(), "Query failed: ${e.message}")
            updateQueryMetrics(errorResult, 0)
            return errorResult
        }
    }
    
    /**
     * Ejecuta una query y devuelve los resultados
     */
    private suspend fun performQuery(query: String, params: Array<String>?): QueryResult {
        // Runs the blocking cursor work on the IO dispatcher, off the caller's thread.
        return withContext(Dispatchers.IO) {
            // A missing connection becomes a failure result instead of an exception, so
            // executeQuery counts it as a failed query.
            val db = database ?: return@withContext QueryResult(false, emptyList(), "Database not initialized")
            val rows = mutableListOf<Map<String, Any>>()
            // use closes the cursor even when reading throws; the exception then propagates to
            // executeQuery's catch.
            db.rawQuery(query, params).use { cursor ->
                while (cursor.moveToNext()) {
                    // Los valores de cada fila se leen como texto
                    val row = mutableMapOf<String, Any>()
                    for (i in 0 until cursor.columnCount) {
                        // getString gives numbers in text form, so COUNT(*) yields "3" and
                        // getTablesInfo parses it back with toLong. NULL becomes an empty string,
                        // and a repeated column name overwrites the earlier value in the row map.
                        row[cursor.getColumnName(i)] = cursor.getString(i) ?: ""
                    }
                    rows.add(row)
                }
            }
            QueryResult(true, rows)
        }
    }
    
    /**
     * Genera una clave para el caché de queries
     */
    private fun generateCacheKey(query: String, params: Array<String>?): String {
        // Parameters are joined with commas, so a null array and an empty array both give an empty
        // string and share a key.
        val paramsStr = params?.joinToString(",") ?: ""
        // The key combines two 32-bit String hash codes rather than the text itself; for params
        // ["5", "A"], the hashed string is "5,A".
        return "${query.hashCode()}_${paramsStr.hashCode()}"
    }
    
    /**
     * Actualiza las métricas de queries
     */
    private fun updateQueryMetrics(result: QueryResult, queryTime: Long) {
        // Each call increments the total and exactly one of the success or failure counters, so
        // the total equals their sum.
        totalQueries.incrementAndGet()
        
        if (result.success) {
            successfulQueries.incrementAndGet()
        } else {
            failedQueries.incrementAndGet()
        }
        
        totalQueryTime.addAndGet(queryTime)
        // Integer average in ms: after queries taking 10, 15 and 0 ms, 25 / 3 gives 8.
        // totalQueries was just incremented, so the divisor is at least 1.
        averageQueryTime.set(totalQueryTime.get() / totalQueries.get())
        
        // Registrar evento en analytics
        AnalyticsManager.trackEvent("database_query", mapOf(
            "success" to result.success,
            "query_time" to queryTime,
            "timestamp" to System.currentTimeMillis()
        ))
    }
    
    /**
     * Inicia una transacción
     */
    fun beginTransaction(): Boolean {
        if (!isDatabaseManagementEnabled) return false
        
        return try {
            // Android ties a SQLiteDatabase transaction to the calling thread, so the matching
            // commit or rollback must come from that same thread.
            database?.beginTransaction()
            // The flag is set after the begin call, so a begin that throws leaves it unchanged.
            isTransactionActive.set(true)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Transacción iniciada")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando transacción: ${e.message}", e)
            false
        }
    }
    
    /**
     * Confirma una transacción
     */
    fun commitTransaction(): Boolean {
        if (!isDatabaseManagementEnabled) return false
        
        return try {
            // Marking success before endTransaction is what makes the end commit; endTransaction
            // alone discards the changes.
            database?.setTransactionSuccessful()
            database?.endTransaction()
            isTransactionActive.set(false)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Transacción confirmada")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error confirmando transacción: ${e.message}", e)
            // If commit fails, rollbackTransaction calls endTransaction again and clears the flag;
            // a failure there is only logged.
            rollbackTransaction()
            false
        }
    }
    
    /**
     * Revierte una transacción
     */
    fun rollbackTransaction(): Boolean {
        if (!isDatabaseManagementEnabled) return false
        
        return try {
            // Without setTransactionSuccessful on this transaction, endTransaction rolls its
            // changes back.
            database?.endTransaction()
            isTransactionActive.set(false)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Transacción revertida")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error revirtiendo transacción: ${e.message}", e)
            false
        }
    }
    
    /**
     * Verifica la integridad de la base de datos
     */
    suspend fun checkDatabaseIntegrity(): Boolean {
        if (!isDatabaseManagementEnabled) return false
        
        return try {
            val result = executeQuery("PRAGMA integrity_check")
            result.success && result.data.isNotEmpty() && 
                result.data[0]["integrity_check"] == "ok"
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando integridad de la base de datos: ${e.message}", e)
            false
        }
    }
    
    /**
     * Optimiza la base de datos
     */
    suspend fun optimizeDatabase(): Boolean {
        if (!isDatabaseManagementEnabled) return false
        
        return try {
            // Both commands go through executeQuery in sequence and each counts as a query;
            // ANALYZE still runs when VACUUM fails, and both must succeed for true.
            val result = executeQuery("VACUUM")
            val analyzeResult = executeQuery("ANALYZE")
            
            val success = result.success && analyzeResult.success
            
            if (success) {
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Base de datos optimizada")
            }
            
            success
        } catch (e: Exception) {
            Log.e(TAG, "Error optimizando base de datos: ${e.message}", e)
            false
        }
    }
    
    /**
     * Obtiene estadísticas de la base de datos
     */
    fun getDatabaseStats(): DatabaseStats {
        // The guard gives 0.0 instead of NaN when nothing has run; with 3 successes out of 4
        // queries, the rate is 75.0.
        val successRate = if (totalQueries.get() > 0) {
            successfulQueries.get().toDouble() / totalQueries.get() * 100
        } else 0.0
        
        // Each field is a separate atomic read, so a snapshot taken while queries run may mix
        // values from before and after one of them.
        return DatabaseStats(
            isDatabaseManagementEnabled = isDatabaseManagementEnabled,
            totalQueries = totalQueries.get(),
            successfulQueries = successfulQueries.get(),
            failedQueries = failedQueries.get(),
            successRate = successRate,
            averageQueryTime = averageQueryTime.get(),
            totalQueryTime = totalQueryTime.get(),
            tablesCount = tableConfigs.size,
            indexesCount = indexConfigs.size,
            cacheSize = queryCache.size,
            isTransactionActive = isTransactionActive.get()
        )
    }
    
    /**
     * Obtiene información de las tablas
     */
    suspend fun getTablesInfo(): List<TableInfo> {
        if (!isDatabaseManagementEnabled) return emptyList()
        
        return try {
            // Lists every table SQLite holds, internal ones included, not just the tableConfigs
            // keys.
            val result = executeQuery("SELECT name FROM sqlite_master WHERE type='table'")
            if (!result.success) return emptyList()
            
            // Each table costs one more COUNT query through executeQuery; with 8 tables, one call
            // adds 9 to totalQueries.
            result.data.map { row ->
                val tableName = row["name"] as String
                val countResult = executeQuery("SELECT COUNT(*) as count FROM $tableName")
                // A failed or empty count reports 0 rows instead of dropping the table from the
                // list.
                val rowCount = if (countResult.success && countResult.data.isNotEmpty()) {
                    (countResult.data[0]["count"] as String).toLong()
                } else 0L
                
                TableInfo(
                    name = tableName,
                    rowCount = rowCount,
                    isEnabled = tableConfigs[tableName]?.isEnabled ?: false
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo información de tablas: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Configura la base de datos
     */
    fun configureDatabase(
        maxCacheSize: Int = 1000,
        queryTimeout: Long = 30000L
    ) {
        // Values are stored without range checks; the new maxCacheSize takes effect on the next
        // clearQueryCache.
        this.maxCacheSize = maxCacheSize
        this.queryTimeout = queryTimeout
        
        // Registrar configuración en analytics
        AnalyticsManager.trackEvent("database_configuration_changed", mapOf(
            "max_cache_size" to maxCacheSize,
            "query_timeout" to queryTimeout
        ))
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG,
            "Configuración de base de datos actualizada")
    }
    
    /**
     * Limpia el caché de queries
     */
    fun clearQueryCache() {
        if (!isDatabaseManagementEnabled) return
        
        try {
            // Expired entries are removed first, so the size check below counts only live ones.
            queryCache.entries.removeAll { (_, cachedQuery) -> cachedQuery.isExpired() }
            
            // Mantener tamaño máximo del caché
            if (queryCache.size > maxCacheSize) {
                // With 1005 live entries and maxCacheSize 1000, the five entries with the oldest
                // timestamps are removed.
                val entriesToRemove = queryCache.size - maxCacheSize
                // sortedBy copies the entries into a list, oldest first, so removing from the map
                // inside the loop does not disturb the iteration.
                val sortedEntries = queryCache.entries.sortedBy { it.value.timestamp }
                
                for (i in 0 until entriesToRemove) {
                    if (sortedEntries.isNotEmpty()) {
                        queryCache.remove(sortedEntries[i].key)
                    }
                }
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Caché de queries limpiado")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando caché de queries: ${e.message}", e)
        }
    }
    
    /**
     * Genera un reporte de la base de datos
     */
    suspend fun generateDatabaseReport(): String {
        val stats = getDatabaseStats()
        // getTablesInfo runs queries that raise the counters, but stats were captured before it,
        // so the report does not include them.
        val tablesInfo = getTablesInfo()
        
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE BASE DE DATOS ===")
        // Raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Gestión de base de datos habilitada: ${stats.isDatabaseManagementEnabled}")
        report.appendLine("Total queries: ${stats.totalQueries}")
        report.appendLine("Queries exitosos: ${stats.successfulQueries}")
        report.appendLine("Queries fallidos: ${stats.failedQueries}")
        // String.format uses the default locale, so the decimal separator may be a comma.
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Tiempo promedio de query: ${stats.averageQueryTime}ms")
        report.appendLine("Tiempo total de queries: ${stats.totalQueryTime}ms")
        report.appendLine("Total tablas: ${stats.tablesCount}")
        report.appendLine("Total índices: ${stats.indexesCount}")
        report.appendLine("Tamaño del caché: ${stats.cacheSize}")
        report.appendLine("Transacción activa: ${stats.isTransactionActive}")
        report.appendLine("")
        
        report.appendLine("--- TABLAS ---")
        tablesInfo.forEach { tableInfo ->
            report.appendLine("${tableInfo.name}: ${tableInfo.rowCount} filas - ${if (tableInfo.isEnabled) "HABILITADA" else "DESHABILITADA"}")
        }
        report.appendLine("")
        
        report.appendLine("--- CONFIGURACIONES DE TABLAS ---")
        // ConcurrentHashMap does not iterate in insertion order, so these sections may list tables
        // and indexes in any order.
        tableConfigs.forEach { (name, config) ->
            report.appendLine("$name: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
            report.appendLine("  Descripción: ${config.description}")
            report.appendLine("")
        }
        
        report.appendLine("--- CONFIGURACIONES DE ÍNDICES ---")
        indexConfigs.forEach { (name, config) ->
            report.appendLine("$name: ${config.table}")
            report.appendLine("  Columnas: ${config.columns.joinToString(", ")}")
            report.appendLine("  Único: ${if (config.isUnique) "SÍ" else "NO"}")
            report.appendLine("  Descripción: ${config.description}")
            report.appendLine("")
        }
        
        return report.toString()
    }
    
    /**
     * Detiene el DatabaseManager y limpia recursos
     */
    fun shutdown() {
        // A cancelled scope cannot be reused, and the fields keep their closed instances, so
        // initialize must run again before further use.
        databaseScope.cancel()
        // The connection is closed first; closing the helper also closes any database it opened.
        database?.close()
        databaseHelper?.close()
        
        Log.d(TAG, "🗄️ DatabaseManager detenido")
    }
    
    /**
     * Helper para crear y actualizar la base de datos SQLite
     */
    private class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        /**
         * initialize creates the tables from tableConfigs, so onCreate only logs and the helper
         * serves only to open the file.
         */
        override fun onCreate(db: SQLiteDatabase) {
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Base de datos creada")
        }
        
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // No migration runs on a version change; existing tables are kept as they are.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Base de datos actualizada de v$oldVersion a v$newVersion")
        }
    }
}
