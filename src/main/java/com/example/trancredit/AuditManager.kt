/*
 * Keeps an in-memory audit trail. Events enter through logAuditEvent or its security, user and
 * system wrappers and pass a filter check. Each kept event goes into a main list and, by category,
 * into one of three side lists that wrap the same record. Nothing is stored unless initialize ran
 * with enableAudit true; otherwise logging, the list getters and cleanup return at once.
 * Initialize seeds the filters and configs and launches a coroutine that prunes the lists daily by
 * age and by the maxAuditLogs cap. Getters read the lists under their locks and return filtered
 * lists, newest first, while the report and export build plain text from them.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive

/**
 * Sistema de auditoría para TranCredit
 */
object AuditManager {
    
    private const val TAG = "AuditManager"
    
    // Estado del sistema
    private var isAuditEnabled = false
    /**
     * IO dispatcher with a SupervisorJob, so a failing child coroutine does not cancel the scope's
     * other children; cancelling the scope itself in shutdown stops them all.
     */
    private var auditScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Main store, with records appended in arrival order; the wrapper only locks single calls, so
     * any iteration such as filter or count must hold synchronized(auditLogs), as the getters do.
     */
    private val auditLogs = Collections.synchronizedList(mutableListOf<AuditLog>())
    /**
     * Side lists hold wrappers around the same AuditLog objects found in auditLogs; cleanup keeps
     * them in step by timestamp and by id.
     */
    private val securityEvents = Collections.synchronizedList(mutableListOf<SecurityEvent>())
    private val userActions = Collections.synchronizedList(mutableListOf<UserAction>())
    private val systemEvents = Collections.synchronizedList(mutableListOf<SystemEvent>())
    
    // Estadísticas
    private val totalAuditLogs = AtomicLong(0)
    /**
     * Lifetime counters that only grow, so after cleanup they exceed the current list sizes
     * reported in AuditStats.
     */
    private val totalSecurityEvents = AtomicLong(0)
    private val totalUserActions = AtomicLong(0)
    private val totalSystemEvents = AtomicLong(0)
    /**
     * Counts only exceptions caught in logAuditEvent; failures in the getters and in cleanup are
     * logged but not counted.
     */
    private val auditErrors = AtomicLong(0)
    
    // Configuración de auditoría
    private val auditConfigs = ConcurrentHashMap<String, AuditConfig>()
    /**
     * The cap is applied only by cleanupOldAuditLogs, so auditLogs can grow past it between daily
     * runs.
     */
    private var maxAuditLogs = 10000
    /**
     * Age limit in days used for every list, whatever retentionDays the individual AuditConfig
     * entries carry.
     */
    private var auditRetentionDays = 30
    /**
     * Both flags are stored by configureAudit and shown in status and report; no shown path reads
     * them to change how events are logged.
     */
    private val isRealTimeAudit = AtomicBoolean(true)
    private val isEncryptionEnabled = AtomicBoolean(false)
    
    // Filtros de auditoría
    private val auditFilters = ConcurrentHashMap<String, AuditFilter>()
    
    /**
     * Inicializar sistema de auditoría
     */
    fun initialize(context: Context, enableAudit: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!auditScope.isActive) auditScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // This flag gates logAuditEvent, the list getters and cleanup; switching to false keeps
        // existing records but hides them from those getters.
        isAuditEnabled = enableAudit
        
        // Calling this again with true re-seeds configs and filters under the same keys, resetting
        // toggles made by setAuditConfigEnabled, and launches another cleanup loop.
        if (isAuditEnabled) {
            // Configurar auditorías por defecto
            setupAuditConfigs()
            
            // Configurar filtros
            setupAuditFilters()
            
            // Iniciar limpieza automática
            startAuditCleanup()
            
            Log.d(TAG, "📋 AuditManager inicializado")
        } else {
            Log.d(TAG, "📋 AuditManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configurar auditorías por defecto
     */
    private fun setupAuditConfigs() {
        // In this file the configs only feed the report, status and stats counts; shouldLogEvent
        // and cleanup use auditFilters and auditRetentionDays instead.
        auditConfigs["security_audit"] = AuditConfig(
            "Security Audit", true, AuditLevel.INFO, 90, "Auditoría de eventos de seguridad"
        )
        auditConfigs["user_audit"] = AuditConfig(
            "User Audit", true, AuditLevel.INFO, 30, "Auditoría de acciones del usuario"
        )
        auditConfigs["system_audit"] = AuditConfig(
            "System Audit", true, AuditLevel.WARNING, 7, "Auditoría de eventos del sistema"
        )
        auditConfigs["data_audit"] = AuditConfig(
            "Data Audit", true, AuditLevel.INFO, 60, "Auditoría de acceso y modificación de datos"
        )
        auditConfigs["network_audit"] = AuditConfig(
            "Network Audit", false, AuditLevel.DEBUG, 14, "Auditoría de operaciones de red"
        )
    }
    
    /**
     * Configurar filtros de auditoría
     */
    private fun setupAuditFilters() {
        // Event types are matched exactly and case-sensitively against AuditLog.eventType,
        // together with the level floor given as minLevel.
        auditFilters["critical_security"] = AuditFilter(
            "Critical Security Events", true, listOf("SECURITY_VIOLATION", "UNAUTHORIZED_ACCESS", "DATA_BREACH"),
            AuditLevel.WARNING, "Filtro para eventos de seguridad críticos"
        )
        
        auditFilters["important_user_actions"] = AuditFilter(
            "Important User Actions", true, listOf("LOGIN", "LOGOUT", "DATA_MODIFICATION", "PERMISSION_CHANGE"),
            AuditLevel.INFO, "Filtro para acciones importantes del usuario"
        )
        
        auditFilters["system_errors"] = AuditFilter(
            "System Errors", true, listOf("SYSTEM_ERROR", "CRASH", "PERFORMANCE_ISSUE"),
            AuditLevel.ERROR, "Filtro para errores del sistema"
        )
    }
    
    /**
     * Iniciar limpieza automática de auditoría
     */
    private fun startAuditCleanup() {
        auditScope.launch {
            while (true) {
                // The first pass runs one day after initialize, not at start; the loop ends only
                // when auditScope is cancelled, because delay then throws CancellationException.
                delay(86400000) // 24 horas
                cleanupOldAuditLogs()
            }
        }
    }
    
    /**
     * Registrar evento de auditoría
     */
    fun logAuditEvent(
        eventType: String,
        level: AuditLevel,
        message: String,
        userId: String? = null,
        details: Map<String, Any>? = null,
        category: AuditCategory = AuditCategory.GENERAL
    ) {
        // In disabled mode the event is dropped before any ID is built, so it is counted nowhere,
        // not even as an error.
        if (!isAuditEnabled) return
        
        try {
            val auditLog = AuditLog(
                id = generateAuditId(),
                eventType = eventType,
                level = level,
                message = message,
                userId = userId,
                timestamp = System.currentTimeMillis(),
                details = details ?: emptyMap(),
                category = category,
                source = "AuditManager"
            )
            
            // Verificar si el evento pasa los filtros
            if (shouldLogEvent(auditLog)) {
                // An admitted event always goes to auditLogs; SECURITY, USER and SYSTEM events
                // also go to one side list, while GENERAL, DATA and NETWORK stay only in the main
                // list.
                auditLogs.add(auditLog)
                totalAuditLogs.incrementAndGet()
                
                // Agregar a categoría específica
                when (category) {
                    AuditCategory.SECURITY -> {
                        // Severity is rebuilt from the level, so logSecurityEvent's LOW becomes
                        // INFO and then LOW again, and DEBUG also maps to LOW.
                        val severity = getSecuritySeverity(level)
                        val threatLevel = getThreatLevel(eventType)
                        securityEvents.add(SecurityEvent(
                            auditLog, severity, threatLevel
                        ))
                        totalSecurityEvents.incrementAndGet()
                    }
                    
                    AuditCategory.USER -> {
                        // A null userId becomes the string unknown in the side record, while the
                        // AuditLog itself keeps null.
                        userActions.add(UserAction(auditLog, eventType, userId ?: "unknown"))
                        totalUserActions.incrementAndGet()
                    }
                    
                    AuditCategory.SYSTEM -> {
                        // The component comes from details, which logSystemEvent fills; a direct
                        // logAuditEvent call with SYSTEM and no component key records unknown.
                        systemEvents.add(SystemEvent(auditLog, eventType, details?.get("component")?.toString() ?: "unknown"))
                        totalSystemEvents.incrementAndGet()
                    }
                    
                    else -> { /* Otros eventos */ }
                }
                
                // Registrar en analytics
                AnalyticsManager.trackEvent("audit_event_logged", mapOf(
                    "event_type" to eventType,
                    "level" to level.name,
                    "category" to category.name,
                    "timestamp" to auditLog.timestamp
                ))
                
                // Registrar en debug
                DebugManager.log(DebugManager.LogLevel.DEBUG, "AuditManager", 
                    "Evento de auditoría registrado: $eventType - $level")
            }
            
        } catch (e: Exception) {
            // Exceptions from building, filtering, storing or the analytics and debug calls all
            // land here, so a failure after auditLogs.add leaves the record stored and also
            // counted as an error.
            Log.e(TAG, "Error registrando evento de auditoría: ${e.message}", e)
            auditErrors.incrementAndGet()
        }
    }
    
    /**
     * Registrar evento de seguridad
     */
    fun logSecurityEvent(
        eventType: String,
        severity: SecuritySeverity,
        message: String,
        userId: String? = null,
        details: Map<String, Any>? = null
    ) {
        // The when is exhaustive, so a new SecuritySeverity constant will not compile until
        // mapped. Example: LOW becomes INFO, which shouldLogEvent rejects unless an enabled filter
        // lists the type with minLevel INFO or lower; critical_security needs WARNING, so a LOW
        // UNAUTHORIZED_ACCESS is dropped.
        val auditLevel = when (severity) {
            SecuritySeverity.LOW -> AuditLevel.INFO
            SecuritySeverity.MEDIUM -> AuditLevel.WARNING
            SecuritySeverity.HIGH -> AuditLevel.ERROR
            SecuritySeverity.CRITICAL -> AuditLevel.CRITICAL
        }
        
        logAuditEvent(eventType, auditLevel, message, userId, details, AuditCategory.SECURITY)
    }
    
    /**
     * Registrar acción del usuario
     */
    fun logUserAction(
        action: String,
        userId: String,
        details: Map<String, Any>? = null
    ) {
        // With the fixed INFO level and the default filters, only LOGIN, LOGOUT, DATA_MODIFICATION
        // and PERMISSION_CHANGE are kept; an action such as VIEW_SCREEN fails every filter, is
        // below WARNING and is dropped.
        logAuditEvent(action, AuditLevel.INFO, "User action: $action", userId, details, AuditCategory.USER)
    }
    
    /**
     * Registrar evento del sistema
     */
    fun logSystemEvent(
        eventType: String,
        level: AuditLevel,
        message: String,
        component: String,
        details: Map<String, Any>? = null
    ) {
        // The caller's map is copied rather than changed, and the component argument overwrites
        // any component key already in details.
        val systemDetails = details?.toMutableMap() ?: mutableMapOf()
        systemDetails["component"] = component
        
        // The userId is always null for system events.
        logAuditEvent(eventType, level, message, null, systemDetails, AuditCategory.SYSTEM)
    }
    
    /**
     * Verificar si el evento debe ser registrado: pasa algún filtro o su nivel es WARNING o superior
     */
    private fun shouldLogEvent(auditLog: AuditLog): Boolean {
        // With the default filters, LOGIN at INFO passes important_user_actions. LOGIN at DEBUG
        // fails both it and the WARNING floor, so it is dropped. CRASH at WARNING fails
        // system_errors (minLevel ERROR) but passes the floor. Only a filter whose minLevel is
        // below WARNING can admit an event the floor rejects.
        return auditFilters.values.any { filter ->
            filter.isEnabled && 
            filter.eventTypes.contains(auditLog.eventType) &&
            auditLog.level.ordinal >= filter.minLevel.ordinal
        } || auditLog.level.ordinal >= AuditLevel.WARNING.ordinal
    }
    
    /**
     * Obtener severidad de seguridad
     */
    private fun getSecuritySeverity(level: AuditLevel): SecuritySeverity {
        return when (level) {
            AuditLevel.DEBUG, AuditLevel.INFO -> SecuritySeverity.LOW
            AuditLevel.WARNING -> SecuritySeverity.MEDIUM
            AuditLevel.ERROR -> SecuritySeverity.HIGH
            AuditLevel.CRITICAL -> SecuritySeverity.CRITICAL
        }
    }
    
    /**
     * Obtener nivel de amenaza
     */
    private fun getThreatLevel(eventType: String): ThreatLevel {
        // Branches are tried in order on substrings, so UNAUTHORIZED_ACCESS is HIGH although it
        // also contains ACCESS, and SUSPICIOUS_LOGIN is MEDIUM; CRITICAL is never returned.
        return when {
            eventType.contains("BREACH") || eventType.contains("UNAUTHORIZED") -> ThreatLevel.HIGH
            eventType.contains("VIOLATION") || eventType.contains("SUSPICIOUS") -> ThreatLevel.MEDIUM
            eventType.contains("LOGIN") || eventType.contains("ACCESS") -> ThreatLevel.LOW
            else -> ThreatLevel.LOW
        }
    }
    
    /**
     * Generar ID de auditoría
     */
    private fun generateAuditId(): String {
        // Millisecond time plus the first 8 hex digits of a random UUID, the part before its first
        // hyphen, so two IDs made in the same millisecond differ unless those 32 random bits
        // collide.
        return "AUDIT_${System.currentTimeMillis()}_${UUID.randomUUID().toString().substring(0, 8)}"
    }
    
    /**
     * Obtener logs de auditoría
     */
    fun getAuditLogs(
        category: AuditCategory? = null,
        level: AuditLevel? = null,
        eventType: String? = null,
        userId: String? = null,
        startTime: Long? = null,
        endTime: Long? = null,
        limit: Int = 100
    ): List<AuditLog> {
        // Returns empty while disabled, even when records remain from an earlier enabled period.
        if (!isAuditEnabled) return emptyList()
        
        return try {
            // Filtering builds a new list under the lock, and sorting and take then work on that
            // copy outside it. The result is newest first with at most limit entries; a negative
            // limit makes take throw, and the catch turns that into an empty list.
            synchronized(auditLogs) { auditLogs.filter { log ->
                (category == null || log.category == category) &&
                (level == null || log.level == level) &&
                (eventType == null || log.eventType == eventType) &&
                (userId == null || log.userId == userId) &&
                (startTime == null || log.timestamp >= startTime) &&
                (endTime == null || log.timestamp <= endTime)
            } }.sortedByDescending { it.timestamp }.take(limit)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo logs de auditoría: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Obtener eventos de seguridad
     */
    fun getSecurityEvents(
        severity: SecuritySeverity? = null,
        threatLevel: ThreatLevel? = null,
        limit: Int = 100
    ): List<SecurityEvent> {
        if (!isAuditEnabled) return emptyList()
        
        return try {
            // Same pattern as getAuditLogs, ordered by the wrapped record's timestamp.
            synchronized(securityEvents) { securityEvents.filter { event ->
                (severity == null || event.severity == severity) &&
                (threatLevel == null || event.threatLevel == threatLevel)
            } }.sortedByDescending { it.auditLog.timestamp }.take(limit)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo eventos de seguridad: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Obtener acciones del usuario
     */
    fun getUserActions(
        userId: String? = null,
        actionType: String? = null,
        limit: Int = 100
    ): List<UserAction> {
        if (!isAuditEnabled) return emptyList()
        
        return try {
            // Matches the side record's userId, so unknown finds the actions logged without a
            // user.
            synchronized(userActions) { userActions.filter { action ->
                (userId == null || action.userId == userId) &&
                (actionType == null || action.actionType == actionType)
            } }.sortedByDescending { it.auditLog.timestamp }.take(limit)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo acciones del usuario: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Obtener estadísticas de auditoría
     */
    fun getAuditStats(): AuditStats {
        val currentTime = System.currentTimeMillis()
        // A day is 86,400,000 ms and seven days are 604,800,000 ms, both within Int range, so Int
        // arithmetic does not overflow here.
        val last24Hours = currentTime - (24 * 60 * 60 * 1000)
        val last7Days = currentTime - (7 * 24 * 60 * 60 * 1000)
        
        // Unlike the getters, this does not check isAuditEnabled. The time windows count only what
        // remains in auditLogs, so after cleanup eventsLast7Days can be below the number of events
        // actually logged.
        return AuditStats(
            isAuditEnabled = isAuditEnabled,
            totalAuditLogs = totalAuditLogs.get(),
            totalSecurityEvents = totalSecurityEvents.get(),
            totalUserActions = totalUserActions.get(),
            totalSystemEvents = totalSystemEvents.get(),
            auditErrors = auditErrors.get(),
            eventsLast24Hours = synchronized(auditLogs) { auditLogs.count { it.timestamp >= last24Hours } },
            eventsLast7Days = synchronized(auditLogs) { auditLogs.count { it.timestamp >= last7Days } },
            securityEventsCount = securityEvents.size,
            userActionsCount = userActions.size,
            systemEventsCount = systemEvents.size,
            auditConfigsCount = auditConfigs.size,
            enabledConfigsCount = auditConfigs.values.count { it.isEnabled }
        )
    }
    
    /**
     * Obtener estado de auditoría
     */
    fun getAuditStatus(): AuditStatus {
        // maxAuditLogs and auditRetentionDays shown here are the values the next cleanup run will
        // use.
        return AuditStatus(
            isAuditEnabled = isAuditEnabled,
            isRealTimeAudit = isRealTimeAudit.get(),
            isEncryptionEnabled = isEncryptionEnabled.get(),
            maxAuditLogs = maxAuditLogs,
            auditRetentionDays = auditRetentionDays,
            currentLogsCount = auditLogs.size,
            auditConfigsCount = auditConfigs.size,
            enabledConfigsCount = auditConfigs.values.count { it.isEnabled },
            auditFiltersCount = auditFilters.size,
            enabledFiltersCount = auditFilters.values.count { it.isEnabled }
        )
    }
    
    /**
     * Configurar auditoría
     */
    fun configureAudit(
        realTimeAudit: Boolean = true,
        encryptionEnabled: Boolean = false,
        maxLogs: Int = 10000,
        retentionDays: Int = 30
    ) {
        // New values take effect at the next cleanup run; lowering maxLogs does not trim the list
        // immediately.
        isRealTimeAudit.set(realTimeAudit)
        isEncryptionEnabled.set(encryptionEnabled)
        maxAuditLogs = maxLogs
        auditRetentionDays = retentionDays
        
        AnalyticsManager.trackEvent("audit_configuration_changed", mapOf(
            "real_time_audit" to realTimeAudit,
            "encryption_enabled" to encryptionEnabled,
            "max_logs" to maxLogs,
            "retention_days" to retentionDays
        ))
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, "AuditManager", 
            "Configuración de auditoría actualizada")
    }
    
    /**
     * Habilitar/deshabilitar configuración de auditoría
     */
    fun setAuditConfigEnabled(configName: String, enabled: Boolean) {
        // Unknown names are ignored, and an existing entry is replaced by an immutable copy; the
        // flag only changes the report and the enabled counts.
        auditConfigs[configName]?.let { config ->
            auditConfigs[configName] = config.copy(isEnabled = enabled)
            DebugManager.log(DebugManager.LogLevel.DEBUG, "AuditManager", 
                "Configuración de auditoría $configName ${if (enabled) "habilitada" else "deshabilitada"}")
        }
    }
    
    /**
     * Limpiar logs de auditoría antiguos
     */
    fun cleanupOldAuditLogs() {
        // While disabled, nothing is pruned and the lists keep their contents.
        if (!isAuditEnabled) return
        
        try {
            val currentTime = System.currentTimeMillis()
            // The 1000L literal makes the last product Long: 30 days is 2,592,000,000 ms, above
            // Int's maximum of 2,147,483,647.
            val cutoffTime = currentTime - (auditRetentionDays * 24 * 60 * 60 * 1000L)
            
            val initialSize = auditLogs.size
            
            // Limpiar logs principales
            auditLogs.removeIf { it.timestamp < cutoffTime }
            
            // Limpiar eventos de seguridad
            securityEvents.removeIf { it.auditLog.timestamp < cutoffTime }
            
            // Limpiar acciones de usuario
            userActions.removeIf { it.auditLog.timestamp < cutoffTime }
            
            // Limpiar eventos del sistema
            systemEvents.removeIf { it.auditLog.timestamp < cutoffTime }
            
            // This counts only age-based removals from auditLogs; records dropped by the size cap
            // below are not in this number or in the debug message.
            val removedCount = initialSize - auditLogs.size
            
            // Limpiar si excede el límite máximo
            if (auditLogs.size > maxAuditLogs) {
                // Example: with 10,005 records left and maxAuditLogs 10000, excessCount is 5.
                // After an ascending sort, the five oldest are removed from index 0 and their
                // wrappers are removed from the side lists by ID.
                val excessCount = auditLogs.size - maxAuditLogs
                
                // Ordenar por timestamp y remover los más antiguos
                auditLogs.sortBy { it.timestamp }
                repeat(excessCount) {
                    // Guards removeAt(0) in case the list empties before all excessCount removals
                    // are done.
                    if (auditLogs.isNotEmpty()) {
                        val removedLog = auditLogs.removeAt(0)
                        
                        // Remover de otras listas también
                        securityEvents.removeIf { it.auditLog.id == removedLog.id }
                        userActions.removeIf { it.auditLog.id == removedLog.id }
                        systemEvents.removeIf { it.auditLog.id == removedLog.id }
                    }
                }
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "AuditManager", 
                "Logs de auditoría limpiados: $removedCount logs removidos")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando logs de auditoría: ${e.message}", e)
        }
    }
    
    /**
     * Generar reporte de auditoría
     */
    fun generateAuditReport(): String {
        val stats = getAuditStats()
        val status = getAuditStatus()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE AUDITORÍA ===")
        // The date line prints raw epoch milliseconds, while recent events below use formatted
        // local time.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Auditoría habilitada: ${stats.isAuditEnabled}")
        report.appendLine("Auditoría en tiempo real: ${status.isRealTimeAudit}")
        report.appendLine("Encriptación habilitada: ${status.isEncryptionEnabled}")
        report.appendLine("Total logs: ${stats.totalAuditLogs}")
        report.appendLine("Eventos de seguridad: ${stats.totalSecurityEvents}")
        report.appendLine("Acciones de usuario: ${stats.totalUserActions}")
        report.appendLine("Eventos del sistema: ${stats.totalSystemEvents}")
        report.appendLine("Errores de auditoría: ${stats.auditErrors}")
        report.appendLine("Eventos últimas 24h: ${stats.eventsLast24Hours}")
        report.appendLine("Eventos últimos 7 días: ${stats.eventsLast7Days}")
        report.appendLine()
        
        // Agregar configuraciones
        report.appendLine("--- CONFIGURACIONES DE AUDITORÍA ---")
        auditConfigs.forEach { (name, config) ->
            report.appendLine("$name: ${if (config.isEnabled) "HABILITADA" else "DESHABILITADA"}")
            report.appendLine("  Nivel: ${config.logLevel}")
            report.appendLine("  Retención: ${config.retentionDays} días")
            report.appendLine("  Descripción: ${config.description}")
            report.appendLine()
        }
        
        // Agregar filtros
        report.appendLine("--- FILTROS DE AUDITORÍA ---")
        auditFilters.forEach { (name, filter) ->
            report.appendLine("$name: ${if (filter.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  Tipos de evento: ${filter.eventTypes.joinToString(", ")}")
            report.appendLine("  Nivel mínimo: ${filter.minLevel}")
            report.appendLine("  Descripción: ${filter.description}")
            report.appendLine()
        }
        
        // Agregar logs recientes
        report.appendLine("--- EVENTOS RECIENTES ---")
        // Holds the ten newest records; it is empty while disabled, because getAuditLogs returns
        // early.
        val recentLogs = getAuditLogs(limit = 10)
        recentLogs.forEach { log ->
            val timestamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(java.util.Date(log.timestamp))
            report.appendLine("$timestamp - ${log.level} - ${log.eventType}: ${log.message}")
        }
        
        return report.toString()
    }
    
    /**
     * Exportar logs de auditoría
     */
    fun exportAuditLogs(
        category: AuditCategory? = null,
        startTime: Long? = null,
        endTime: Long? = null
    ): String {
        // Returns a text message, not an empty export, while disabled.
        if (!isAuditEnabled) return "Auditoría deshabilitada"
        
        // Takes at most the 1000 newest records, newest first, with no event type, level or user
        // filter.
        val logs = getAuditLogs(
            category = category,
            startTime = startTime,
            endTime = endTime,
            limit = 1000
        )
        val export = StringBuilder()
        
        export.appendLine("=== EXPORTACIÓN DE LOGS DE AUDITORÍA ===")
        export.appendLine("Fecha de exportación: ${System.currentTimeMillis()}")
        export.appendLine("Total logs exportados: ${logs.size}")
        export.appendLine()
        
        logs.forEach { log ->
            val timestamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault())
                .format(java.util.Date(log.timestamp))
            
            export.appendLine("ID: ${log.id}")
            export.appendLine("Timestamp: $timestamp")
            export.appendLine("Event Type: ${log.eventType}")
            export.appendLine("Level: ${log.level}")
            export.appendLine("Category: ${log.category}")
            export.appendLine("Message: ${log.message}")
            export.appendLine("User ID: ${log.userId ?: "N/A"}")
            export.appendLine("Source: ${log.source}")
            if (log.details.isNotEmpty()) {
                // Details are printed with Map.toString, for example {component=Network}.
                export.appendLine("Details: ${log.details}")
            }
            export.appendLine("---")
        }
        
        return export.toString()
    }
    
    /**
     * Detener sistema de auditoría
     */
    fun shutdown() {
        // The scope's Job stays cancelled, so coroutines launched in auditScope afterwards do not
        // run until initialize makes a new scope.
        auditScope.cancel()
        Log.d(TAG, "📋 AuditManager detenido")
    }
    
    // Modelos de datos
    data class AuditLog(
        val id: String,
        val eventType: String,
        val level: AuditLevel,
        val message: String,
        val userId: String?,
        val timestamp: Long,
        val details: Map<String, Any>,
        val category: AuditCategory,
        val source: String
    )
    
    /**
     * Wraps an AuditLog that is also in auditLogs; cleanup matches it to its parent by
     * auditLog.id.
     */
    data class SecurityEvent(
        val auditLog: AuditLog,
        val severity: SecuritySeverity,
        val threatLevel: ThreatLevel
    )
    
    /**
     * actionType holds the event type, and userId is unknown when none was given.
     */
    data class UserAction(
        val auditLog: AuditLog,
        val actionType: String,
        val userId: String
    )
    
    /**
     * eventCategory holds the event type, and systemComponent holds the details component value or
     * unknown.
     */
    data class SystemEvent(
        val auditLog: AuditLog,
        val eventCategory: String,
        val systemComponent: String
    )
    
    /**
     * Seeded by setupAuditConfigs; logLevel and retentionDays are only printed in the report.
     */
    data class AuditConfig(
        val name: String,
        val isEnabled: Boolean,
        val logLevel: AuditLevel,
        val retentionDays: Int,
        val description: String
    )
    
    /**
     * An event passes when the filter is enabled, lists its exact eventType and its level is at
     * least minLevel.
     */
    data class AuditFilter(
        val name: String,
        val isEnabled: Boolean,
        val eventTypes: List<String>,
        val minLevel: AuditLevel,
        val description: String
    )
    
    /**
     * The total fields are lifetime counters, while the Count fields are current list or map sizes
     * after cleanup.
     */
    data class AuditStats(
        val isAuditEnabled: Boolean,
        val totalAuditLogs: Long,
        val totalSecurityEvents: Long,
        val totalUserActions: Long,
        val totalSystemEvents: Long,
        val auditErrors: Long,
        val eventsLast24Hours: Int,
        val eventsLast7Days: Int,
        val securityEventsCount: Int,
        val userActionsCount: Int,
        val systemEventsCount: Int,
        val auditConfigsCount: Int,
        val enabledConfigsCount: Int
    )
    
    data class AuditStatus(
        val isAuditEnabled: Boolean,
        val isRealTimeAudit: Boolean,
        val isEncryptionEnabled: Boolean,
        val maxAuditLogs: Int,
        val auditRetentionDays: Int,
        val currentLogsCount: Int,
        val auditConfigsCount: Int,
        val enabledConfigsCount: Int,
        val auditFiltersCount: Int,
        val enabledFiltersCount: Int
    )
    
    /**
     * shouldLogEvent compares ordinals with >=, so reordering these constants changes which events
     * are kept.
     */
    enum class AuditLevel {
        DEBUG, INFO, WARNING, ERROR, CRITICAL
    }
    
    enum class AuditCategory {
        GENERAL, SECURITY, USER, SYSTEM, DATA, NETWORK
    }
    
    enum class SecuritySeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }
    
    /**
     * getThreatLevel produces only LOW, MEDIUM or HIGH.
     */
    enum class ThreatLevel {
        LOW, MEDIUM, HIGH, CRITICAL
    }
}
