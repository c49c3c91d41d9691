/*
 * Keeps a catalogue of Android runtime permissions, each tagged critical or optional, with a
 * description and a category, and tracks whether the app currently holds each one. initialize
 * fills permissionConfigs first and then checks every configured permission, so later status
 * queries have cached PermissionState entries to update. Query methods call
 * ContextCompat.checkSelfPermission and refresh the cached state as they go, while
 * recordPermissionRequest and the private violation recorder add to request history, atomic
 * counters and AnalyticsManager events. When management is disabled, the guarded methods return
 * permissive defaults: true, empty lists, or an all-zero status.
 */
package com.example.trancredit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Gestor de permisos de la aplicación
 */
object PermissionManager {
    
    private const val TAG = "PermissionManager"
    
    // Estado de gestión de permisos
    private var isPermissionManagementEnabled = false
    /**
     * Coroutine scope on the Default dispatcher; SupervisorJob keeps one failed child from
     * cancelling its siblings, and shutdown cancels the whole scope.
     */
    private var permissionScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Cache de permisos
    private val permissionStates = ConcurrentHashMap<String, PermissionState>()
    /**
     * Request history per permission name, appended by recordPermissionRequest and trimmed by
     * clearOldPermissionRequests; a key stays even after its list is emptied.
     */
    private val permissionRequests = ConcurrentHashMap<String, MutableList<PermissionRequest>>()
    /**
     * Keyed by permission, so only the latest violation per permission is kept, while
     * permissionViolationsCount keeps counting each one: two denials of WRITE_EXTERNAL_STORAGE
     * leave one entry here and a count of 2.
     */
    private val permissionViolations = ConcurrentHashMap<String, PermissionViolation>()
    
    // Métricas de permisos
    private var totalPermissionRequests = AtomicLong(0)
    /**
     * Cumulative counters fed both by each checkCurrentPermissions pass and by
     * recordPermissionRequest; getPermissionStats reports them, while getPermissionStatus recounts
     * from permissionStates instead.
     */
    private var grantedPermissions = AtomicLong(0)
    private var deniedPermissions = AtomicLong(0)
    private var permissionViolationsCount = AtomicLong(0)
    
    // Configuración de permisos
    private val permissionConfigs = ConcurrentHashMap<String, PermissionConfig>()
    /**
     * Plain sets, so calling setupPermissionConfigs again adds no duplicates; POST_NOTIFICATIONS
     * is configured but is in neither set.
     */
    private val criticalPermissions = mutableSetOf<String>()
    private val optionalPermissions = mutableSetOf<String>()
    
    /**
     * Inicializar gestor de permisos
     */
    fun initialize(context: Context, enablePermissionManagement: Boolean = false) {
        // The flag is stored before setup because checkCurrentPermissions and
        // recordPermissionViolation return early while it is false.
        this.isPermissionManagementEnabled = enablePermissionManagement
        
        if (isPermissionManagementEnabled) {
            setupPermissionConfigs()
            // Must run after setupPermissionConfigs, since it checks only the permissions already
            // present in permissionConfigs.
            checkCurrentPermissions(context)
            Log.d(TAG, "🔒 PermissionManager inicializado")
        } else {
            // In disabled mode no configs or states are built, so the configuration getters return
            // empty results.
            Log.d(TAG, "🔒 PermissionManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configurar permisos
     */
    private fun setupPermissionConfigs() {
        // Permisos críticos para la aplicación
        criticalPermissions.addAll(listOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ))
        
        // Permisos opcionales
        optionalPermissions.addAll(listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS
        ))
        
        // Configurar permisos específicos
        criticalPermissions.forEach { permission ->
            permissionConfigs[permission] = PermissionConfig(
                name = permission,
                isCritical = true,
                isRequired = true,
                description = getPermissionDescription(permission),
                category = getPermissionCategory(permission)
            )
        }
        
        // Optional entries are neither critical nor required, so a denial here never records a
        // violation.
        optionalPermissions.forEach { permission ->
            permissionConfigs[permission] = PermissionConfig(
                name = permission,
                isCritical = false,
                isRequired = false,
                description = getPermissionDescription(permission),
                category = getPermissionCategory(permission)
            )
        }
        
        // Configurar permisos adicionales para Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Added only to permissionConfigs, not to optionalPermissions, so on API 33+ there are
            // 15 configs (4 critical, 10 optional, this one) while getOptionalPermissions still
            // returns 10.
            permissionConfigs[Manifest.permission.POST_NOTIFICATIONS] = PermissionConfig(
                name = Manifest.permission.POST_NOTIFICATIONS,
                isCritical = false,
                isRequired = false,
                description = "Permitir notificaciones",
                category = PermissionCategory.NOTIFICATIONS
            )
        }
    }
    
    /**
     * Obtener descripción del permiso
     */
    private fun getPermissionDescription(permission: String): String {
        // Maps a permission name to a fixed user-facing text; any name not listed falls through to
        // the generic system-permission text.
        return when (permission) {
            Manifest.permission.INTERNET -> "Acceso a internet para sincronización con Google Sheets"
            Manifest.permission.ACCESS_NETWORK_STATE -> "Verificar estado de conexión de red"
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> "Guardar respaldos y archivos temporales"
            Manifest.permission.READ_EXTERNAL_STORAGE -> "Leer archivos de respaldo"
            Manifest.permission.CAMERA -> "Tomar fotos para documentos"
            Manifest.permission.RECORD_AUDIO -> "Grabar audio para notas"
            Manifest.permission.ACCESS_FINE_LOCATION -> "Ubicación precisa para geolocalización"
            Manifest.permission.ACCESS_COARSE_LOCATION -> "Ubicación aproximada para geolocalización"
            Manifest.permission.READ_CONTACTS -> "Acceder a contactos del usuario"
            Manifest.permission.WRITE_CONTACTS -> "Modificar contactos del usuario"
            Manifest.permission.READ_PHONE_STATE -> "Verificar estado del teléfono"
            Manifest.permission.CALL_PHONE -> "Realizar llamadas telefónicas"
            Manifest.permission.SEND_SMS -> "Enviar mensajes SMS"
            Manifest.permission.READ_SMS -> "Leer mensajes SMS"
            Manifest.permission.POST_NOTIFICATIONS -> "Mostrar notificaciones"
            else -> "Permiso del sistema"
        }
    }
    
    /**
     * Obtener categoría del permiso
     */
    private fun getPermissionCategory(permission: String): PermissionCategory {
        // Prefix tests on the full permission string; the prefixes do not overlap, so branch order
        // does not change the result. Example: "android.permission.READ_PHONE_STATE" starts with
        // READ_PHONE and yields PHONE, and ACCESS_NETWORK_STATE matches the ACCESS_NETWORK prefix
        // and yields NETWORK.
        return when {
            permission.startsWith("android.permission.INTERNET") || 
            permission.startsWith("android.permission.ACCESS_NETWORK") -> PermissionCategory.NETWORK
            
            permission.startsWith("android.permission.WRITE_EXTERNAL") ||
            permission.startsWith("android.permission.READ_EXTERNAL") -> PermissionCategory.STORAGE
            
            permission.startsWith("android.permission.CAMERA") -> PermissionCategory.CAMERA
            
            permission.startsWith("android.permission.RECORD_AUDIO") -> PermissionCategory.AUDIO
            
            permission.startsWith("android.permission.ACCESS_FINE_LOCATION") ||
            permission.startsWith("android.permission.ACCESS_COARSE_LOCATION") -> PermissionCategory.LOCATION
            
            permission.startsWith("android.permission.READ_CONTACTS") ||
            permission.startsWith("android.permission.WRITE_CONTACTS") -> PermissionCategory.CONTACTS
            
            permission.startsWith("android.permission.READ_PHONE") ||
            permission.startsWith("android.permission.CALL_PHONE") -> PermissionCategory.PHONE
            
            permission.startsWith("android.permission.SEND_SMS") ||
            permission.startsWith("android.permission.READ_SMS") -> PermissionCategory.SMS
            
            permission.startsWith("android.permission.POST_NOTIFICATIONS") -> PermissionCategory.NOTIFICATIONS
            
            else -> PermissionCategory.OTHER
        }
    }
    
    /**
     * Verificar permisos actuales
     */
    private fun checkCurrentPermissions(context: Context) {
        // Refreshes a state for every configured permission, overwriting any earlier entry, so
        // after it runs permissionStates has one entry per config.
        if (!isPermissionManagementEnabled) return
        
        try {
            // Iteration over a ConcurrentHashMap is weakly consistent, so configs added during the
            // loop may or may not be seen.
            permissionConfigs.forEach { (permissionName, config) ->
                val isGranted = ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED
                
                // A fresh state replaces the old one, copying the critical and required flags from
                // the config.
                permissionStates[permissionName] = PermissionState(
                    permission = permissionName,
                    isGranted = isGranted,
                    lastChecked = System.currentTimeMillis(),
                    isCritical = config.isCritical,
                    isRequired = config.isRequired
                )
                
                if (isGranted) {
                    grantedPermissions.incrementAndGet()
                } else {
                    deniedPermissions.incrementAndGet()
                    // Only critical permissions produce a violation; optional ones just count as
                    // denied.
                    if (config.isCritical) {
                        recordPermissionViolation(permissionName, "Critical permission denied")
                    }
                }
            }
            
            // The logged figures are the cumulative counters, not the totals from this pass alone.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Permisos verificados: ${grantedPermissions.get()} otorgados, ${deniedPermissions.get()} denegados")
            
        } catch (e: Exception) {
            // A failure stops the loop, so states for permissions not yet reached keep their
            // earlier values.
            Log.e(TAG, "Error verificando permisos: ${e.message}", e)
        }
    }
    
    /**
     * Verificar si un permiso está otorgado
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // In disabled mode every permission reads as granted, and nothing is cached.
        if (!isPermissionManagementEnabled) return true
        
        return try {
            val isGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            
            // Actualizar estado
            permissionStates[permission]?.let { state ->
                permissionStates[permission] = state.copy(
                    isGranted = isGranted,
                    lastChecked = System.currentTimeMillis()
                )
            }
            
            isGranted
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando permiso $permission: ${e.message}", e)
            // Any exception from the check is treated as not granted.
            false
        }
    }
    
    /**
     * Verificar si todos los permisos indicados están otorgados
     */
    fun arePermissionsGranted(context: Context, permissions: List<String>): Boolean {
        if (!isPermissionManagementEnabled) return true
        
        // all stops at the first denied permission, so later entries are not rechecked or
        // refreshed; an empty list yields true.
        return permissions.all { permission ->
            isPermissionGranted(context, permission)
        }
    }
    
    /**
     * Obtener permisos denegados
     */
    fun getDeniedPermissions(context: Context, permissions: List<String>): List<String> {
        if (!isPermissionManagementEnabled) return emptyList()
        
        // Keeps the order of the input list; an empty input gives an empty result.
        return permissions.filter { permission ->
            !isPermissionGranted(context, permission)
        }
    }
    
    /**
     * Obtener permisos críticos denegados
     */
    fun getCriticalDeniedPermissions(context: Context): List<String> {
        if (!isPermissionManagementEnabled) return emptyList()
        
        // Checks the critical set in its own iteration order and refreshes each cached state
        // through isPermissionGranted.
        return criticalPermissions.filter { permission ->
            !isPermissionGranted(context, permission)
        }
    }
    
    /**
     * Registrar solicitud de permiso
     */
    fun recordPermissionRequest(permission: String, granted: Boolean, context: String = "Unknown") {
        // The name parameter context here is a free-text label for where the request came from,
        // not an Android Context.
        if (!isPermissionManagementEnabled) return
        
        try {
            val request = PermissionRequest(
                permission = permission,
                granted = granted,
                timestamp = System.currentTimeMillis(),
                context = context
            )
            
            // computeIfAbsent creates the list for a first-seen permission in one map operation,
            // then the request is appended.
            permissionRequests.computeIfAbsent(permission) { mutableListOf() }
                .add(request)
            
            totalPermissionRequests.incrementAndGet()
            
            if (granted) {
                grantedPermissions.incrementAndGet()
            } else {
                deniedPermissions.incrementAndGet()
                // A permission missing from permissionConfigs gives a null config, so its denial
                // counts but never records a violation.
                val config = permissionConfigs[permission]
                if (config?.isCritical == true) {
                    recordPermissionViolation(permission, "Critical permission request denied")
                }
            }
            
            // Registrar en AnalyticsManager
            AnalyticsManager.trackEvent("permission_request", mapOf(
                "permission" to permission,
                "granted" to granted,
                "context" to context,
                "timestamp" to System.currentTimeMillis()
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Solicitud de permiso registrada: $permission - ${if (granted) "OTORGADO" else "DENEGADO"}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando solicitud de permiso: ${e.message}", e)
        }
    }
    
    /**
     * Registrar violación de permiso
     */
    private fun recordPermissionViolation(permission: String, reason: String) {
        // Both callers pass only permissions whose config is critical, and those come from
        // criticalPermissions, so in those calls the severity is HIGH.
        if (!isPermissionManagementEnabled) return
        
        try {
            val violation = PermissionViolation(
                permission = permission,
                reason = reason,
                timestamp = System.currentTimeMillis(),
                severity = if (criticalPermissions.contains(permission)) ViolationSeverity.HIGH else ViolationSeverity.MEDIUM
            )
            
            // Replaces any earlier violation for this permission while the counter still
            // increments.
            permissionViolations[permission] = violation
            permissionViolationsCount.incrementAndGet()
            
            // Registrar en AnalyticsManager
            AnalyticsManager.trackEvent("permission_violation", mapOf(
                "permission" to permission,
                "reason" to reason,
                "severity" to violation.severity.name,
                "timestamp" to System.currentTimeMillis()
            ))
            
            DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "⚠️ Violación de permiso: $permission - $reason")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando violación de permiso: ${e.message}", e)
        }
    }
    
    /**
     * Obtener estado de permisos
     */
    fun getPermissionStatus(context: Context): PermissionStatus {
        // Disabled mode returns an all-zero status with no states and makes no permission checks.
        if (!isPermissionManagementEnabled) {
            return PermissionStatus(
                isPermissionManagementEnabled = false,
                totalPermissions = 0,
                grantedPermissions = 0,
                deniedPermissions = 0,
                criticalPermissionsDenied = 0,
                permissionViolations = 0,
                permissionStates = emptyMap()
            )
        }
        
        // Actualizar estado de permisos
        checkCurrentPermissions(context)
        
        // After the refresh, every config has a state, so granted plus denied equals total: with
        // 15 configs, 12 granted and 3 denied give 12 and 3.
        val totalPermissions = permissionConfigs.size
        val grantedPermissions = permissionStates.values.count { it.isGranted }
        val deniedPermissions = permissionStates.values.count { !it.isGranted }
        // Counts critical entries from the cached states just refreshed, not from the violation
        // counter.
        val criticalPermissionsDenied = permissionStates.values.count { !it.isGranted && it.isCritical }
        
        return PermissionStatus(
            isPermissionManagementEnabled = isPermissionManagementEnabled,
            totalPermissions = totalPermissions,
            grantedPermissions = grantedPermissions,
            deniedPermissions = deniedPermissions,
            criticalPermissionsDenied = criticalPermissionsDenied,
            permissionViolations = permissionViolationsCount.get().toInt(),
            permissionStates = permissionStates.toMap()
        )
    }
    
    /**
     * Obtener estadísticas de permisos
     */
    fun getPermissionStats(): PermissionStats {
        // Reads the cumulative counters and set sizes without checking the enabled flag, so in
        // disabled mode all values are zero.
        return PermissionStats(
            totalPermissionRequests = totalPermissionRequests.get(),
            grantedPermissions = grantedPermissions.get(),
            deniedPermissions = deniedPermissions.get(),
            permissionViolations = permissionViolationsCount.get(),
            criticalPermissionsCount = criticalPermissions.size,
            optionalPermissionsCount = optionalPermissions.size,
            permissionConfigsCount = permissionConfigs.size
        )
    }
    
    /**
     * Obtener permisos por categoría
     */
    fun getPermissionsByCategory(): Map<PermissionCategory, List<String>> {
        // Groups configured permission names by category; categories appear in the order first met
        // while iterating the map, e.g. NETWORK maps to INTERNET and ACCESS_NETWORK_STATE.
        return permissionConfigs.values
            .groupBy { it.category }
            .mapValues { (_, configs) -> configs.map { it.name } }
    }
    
    /**
     * Obtener permisos críticos
     */
    fun getCriticalPermissions(): List<String> {
        // Returns a copy, so callers cannot change the internal set.
        return criticalPermissions.toList()
    }
    
    /**
     * Obtener permisos opcionales
     */
    fun getOptionalPermissions(): List<String> {
        return optionalPermissions.toList()
    }
    
    /**
     * Verificar si todos los permisos críticos están otorgados
     */
    fun hasAllCriticalPermissions(context: Context): Boolean {
        // An empty critical set, as after disabled initialization, yields true.
        if (!isPermissionManagementEnabled) return true
        
        return criticalPermissions.all { permission ->
            isPermissionGranted(context, permission)
        }
    }
    
    /**
     * Obtener resumen de permisos
     */
    fun getPermissionSummary(context: Context): String {
        if (!isPermissionManagementEnabled) {
            return "Gestión de permisos deshabilitada"
        }
        
        // getPermissionStatus rechecks every config, then getCriticalDeniedPermissions queries the
        // critical permissions again.
        val status = getPermissionStatus(context)
        val criticalDenied = getCriticalDeniedPermissions(context)
        
        val summary = StringBuilder()
        summary.appendLine("=== RESUMEN DE PERMISOS ===")
        summary.appendLine("Total permisos: ${status.totalPermissions}")
        summary.appendLine("Permisos otorgados: ${status.grantedPermissions}")
        summary.appendLine("Permisos denegados: ${status.deniedPermissions}")
        summary.appendLine("Permisos críticos denegados: ${status.criticalPermissionsDenied}")
        summary.appendLine("Violaciones de permisos: ${status.permissionViolations}")
        summary.appendLine()
        
        if (criticalDenied.isNotEmpty()) {
            summary.appendLine("⚠️ PERMISOS CRÍTICOS DENEGADOS:")
            criticalDenied.forEach { permission ->
                val config = permissionConfigs[permission]
                // A permission with no config falls back to a placeholder description.
                summary.appendLine("- $permission: ${config?.description ?: "Sin descripción"}")
            }
            summary.appendLine()
        }
        
        summary.appendLine("--- PERMISOS POR CATEGORÍA ---")
        // Prints each category with the number of configured permissions in it.
        getPermissionsByCategory().forEach { (category, permissions) ->
            summary.appendLine("$category: ${permissions.size} permisos")
        }
        
        return summary.toString()
    }
    
    /**
     * Generar reporte de permisos
     */
    fun generatePermissionReport(context: Context? = null): String {
        // A null context returns a fixed message before anything is checked.
        if (context == null) return "Contexto no disponible"
        
        // In disabled mode the status is all zeros with no states, but the violation and
        // configuration sections below still print whatever the maps hold.
        val status = getPermissionStatus(context)
        val stats = getPermissionStats()
        
        return buildString {
            appendLine("=== REPORTE DE PERMISOS ===")
            // The date is printed as raw epoch milliseconds.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Gestión de permisos habilitada: ${status.isPermissionManagementEnabled}")
            appendLine("Total permisos: ${status.totalPermissions}")
            appendLine("Permisos otorgados: ${status.grantedPermissions}")
            appendLine("Permisos denegados: ${status.deniedPermissions}")
            appendLine("Permisos críticos denegados: ${status.criticalPermissionsDenied}")
            appendLine("Violaciones de permisos: ${status.permissionViolations}")
            appendLine()
            
            appendLine("--- ESTADOS DE PERMISOS ---")
            // The states map is a snapshot copied in getPermissionStatus, so later updates do not
            // change it during printing.
            status.permissionStates.forEach { (permission, state) ->
                appendLine("$permission: ${if (state.isGranted) "OTORGADO" else "DENEGADO"}")
                appendLine("  Crítico: ${if (state.isCritical) "SÍ" else "NO"}")
                appendLine("  Requerido: ${if (state.isRequired) "SÍ" else "NO"}")
                appendLine("  Última verificación: ${state.lastChecked}")
                appendLine()
            }
            
            appendLine("--- VIOLACIONES DE PERMISOS ---")
            // Lists only the latest violation per permission, iterating the live map.
            permissionViolations.forEach { (permission, violation) ->
                appendLine("$permission: ${violation.reason}")
                appendLine("  Severidad: ${violation.severity}")
                appendLine("  Timestamp: ${violation.timestamp}")
                appendLine()
            }
            
            appendLine("--- CONFIGURACIONES DE PERMISOS ---")
            permissionConfigs.forEach { (permission, config) ->
                appendLine("$permission: ${if (config.isCritical) "CRÍTICO" else "OPCIONAL"}")
                appendLine("  Categoría: ${config.category}")
                appendLine("  Descripción: ${config.description}")
                appendLine()
            }
            
            appendLine("--- ESTADÍSTICAS ---")
            appendLine("Total solicitudes: ${stats.totalPermissionRequests}")
            appendLine("Permisos otorgados: ${stats.grantedPermissions}")
            appendLine("Permisos denegados: ${stats.deniedPermissions}")
            appendLine("Violaciones: ${stats.permissionViolations}")
            appendLine("Permisos críticos: ${stats.criticalPermissionsCount}")
            appendLine("Permisos opcionales: ${stats.optionalPermissionsCount}")
        }
    }
    
    /**
     * Limpiar solicitudes de permisos antiguas
     */
    fun clearOldPermissionRequests() {
        if (!isPermissionManagementEnabled) return
        
        try {
            // The cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now; requests exactly
            // at the cutoff are kept.
            val oneWeekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L) // 7 días
            
            // Trims each list in place; permissions whose lists become empty keep their keys.
            permissionRequests.values.forEach { requests ->
                requests.removeAll { it.timestamp < oneWeekAgo }
            }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Solicitudes de permisos antiguas limpiadas")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando solicitudes de permisos: ${e.message}", e)
        }
    }
    
    /**
     * Detener gestor de permisos
     */
    fun shutdown() {
        // Cancelling the scope's job means coroutines later launched on it are cancelled at once;
        // cached maps and counters are left unchanged.
        permissionScope.cancel()
        Log.d(TAG, "🔒 PermissionManager detenido")
    }
    
    // Clases de datos
    data class PermissionConfig(
        val name: String,
        val isCritical: Boolean,
        val isRequired: Boolean,
        val description: String,
        val category: PermissionCategory
    )
    
    /**
     * Cached result of the last check for one permission; lastChecked is epoch milliseconds.
     */
    data class PermissionState(
        val permission: String,
        val isGranted: Boolean,
        val lastChecked: Long,
        val isCritical: Boolean,
        val isRequired: Boolean
    )
    
    /**
     * One recorded request outcome; context is the free-text label passed to
     * recordPermissionRequest.
     */
    data class PermissionRequest(
        val permission: String,
        val granted: Boolean,
        val timestamp: Long,
        val context: String
    )
    
    /**
     * Latest violation for one permission, with severity set by membership in criticalPermissions.
     */
    data class PermissionViolation(
        val permission: String,
        val reason: String,
        val timestamp: Long,
        val severity: ViolationSeverity
    )
    
    /**
     * Counts are Ints recomputed from cached states, except permissionViolations, which is the
     * cumulative counter converted with toInt.
     */
    data class PermissionStatus(
        val isPermissionManagementEnabled: Boolean,
        val totalPermissions: Int,
        val grantedPermissions: Int,
        val deniedPermissions: Int,
        val criticalPermissionsDenied: Int,
        val permissionViolations: Int,
        val permissionStates: Map<String, PermissionState>
    )
    
    /**
     * Cumulative Long counters plus the current sizes of the two permission sets and the config
     * map.
     */
    data class PermissionStats(
        val totalPermissionRequests: Long,
        val grantedPermissions: Long,
        val deniedPermissions: Long,
        val permissionViolations: Long,
        val criticalPermissionsCount: Int,
        val optionalPermissionsCount: Int,
        val permissionConfigsCount: Int
    )
    
    /**
     * Assigned by prefix match on the permission name; OTHER covers any name that matches no
     * prefix.
     */
    enum class PermissionCategory {
        NETWORK, STORAGE, CAMERA, AUDIO, LOCATION, CONTACTS, PHONE, SMS, NOTIFICATIONS, OTHER
    }
    
    /**
     * Only MEDIUM and HIGH are assigned by the violation recorder.
     */
    enum class ViolationSeverity {
        LOW, MEDIUM, HIGH, CRITICAL
    }
}
