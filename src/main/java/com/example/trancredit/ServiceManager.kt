/*
 * Keeps one process-wide registry of five service classes, each under a short key such as
 * "sync_service", and starts, stops, binds and unbinds them through a Context. For each key it
 * tracks the last known status, shared atomic counters and a set of lifecycle callbacks.
 * initialize must run with management enabled before anything works: it fills the config,
 * dependency and callback maps, and every public start, stop, bind, unbind and restart call
 * returns false, or an empty map, while management is off. Start and bind first require each
 * dependency key to be RUNNING or BOUND in serviceStates, so dependents succeed only after their
 * dependencies went through this object. Status, stats and the text report all read the same
 * shared maps and counters.
 */
package com.example.trancredit

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * Gestor centralizado de servicios
 */
object ServiceManager {
    
    private const val TAG = "ServiceManager"
    
    // Configuración
    private var isServiceManagementEnabled = false
    /**
     * Main-dispatcher scope with a SupervisorJob, so a failing child would not cancel its
     * siblings. Only initialize replaces it, and only shutdown cancels it.
     */
    private var serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Estados de servicios
    private val serviceStates = ConcurrentHashMap<String, ServiceState>()
    /**
     * Holds the connection from the last successful bindService call for each key. unbindService
     * reads only this map, so a key missing here cannot be unbound through this object.
     */
    private val serviceConnections = ConcurrentHashMap<String, ServiceConnection>()
    /**
     * Written together with serviceConnections on bind and removed with it on unbind, so the two
     * maps keep the same keys; it adds the bind timestamp.
     */
    private val serviceBindings = ConcurrentHashMap<String, ServiceBinding>()
    
    // Métricas
    private val totalServiceStarts = AtomicLong(0)
    /**
     * These counters only increase; nothing here resets them. Each one is incremented only after
     * the platform call returns without throwing.
     */
    private val totalServiceStops = AtomicLong(0)
    private val totalServiceBindings = AtomicLong(0)
    private val totalServiceUnbindings = AtomicLong(0)
    /**
     * Incremented in the catch block of start, stop, bind, unbind and restart. Refusals that
     * return false without throwing, such as a missing or disabled config, unmet dependencies or a
     * false bind result, are not counted.
     */
    private val serviceErrors = AtomicLong(0)
    
    // Configuración de servicios
    private val serviceConfigs = ConcurrentHashMap<String, ServiceConfig>()
    /**
     * Maps a key to the keys that must be RUNNING or BOUND before it can start or bind. A key with
     * no entry has no requirement.
     */
    private val serviceDependencies = ConcurrentHashMap<String, List<String>>()
    /**
     * One callback set per key. sync_service gets the set that logs through DebugManager and sends
     * analytics events; the other keys get log-only sets.
     */
    private val serviceLifecycleCallbacks = ConcurrentHashMap<String, ServiceLifecycleCallback>()
    
    // Configuración de inicio automático
    private val isAutoStartEnabled = AtomicBoolean(false)
    /**
     * Written by configureServices; getServiceStats reports this flag together with
     * isAutoStartEnabled.
     */
    private val isAutoRestartEnabled = AtomicBoolean(false)
    /**
     * Written by configureServices together with restartDelay, which is in milliseconds.
     */
    private var maxRestartAttempts = 3
    private var restartDelay = 5000L // 5 segundos
    
    // Datos de estado de servicio
    data class ServiceState(
        val serviceName: String,
        val status: ServiceStatus,
        val startTime: Long,
        val lastUpdateTime: Long,
        val restartCount: Int,
        val errorCount: Int
    )
    
    // Enum de estado de servicio
    enum class ServiceStatus {
        /**
         * getServiceStatus returns this for a key that was never passed to updateServiceState, and
         * it is the seed status of a freshly created ServiceState.
         */
        UNKNOWN,
        RUNNING,
        STOPPED,
        BOUND,
        UNBOUND,
        ERROR
    }
    
    // Datos de vinculación de servicio
    data class ServiceBinding(
        val serviceName: String,
        val connection: ServiceConnection,
        val bindTime: Long
    )
    
    // Callback de ciclo de vida de servicio
    data class ServiceLifecycleCallback(
        val serviceName: String,
        val onStart: ((String) -> Unit)? = null,
        val onStop: ((String) -> Unit)? = null,
        val onBind: ((String) -> Unit)? = null,
        val onUnbind: ((String) -> Unit)? = null,
        val onError: ((String, String?) -> Unit)? = null
    )
    
    // Configuración de servicio
    data class ServiceConfig(
        val name: String,
        val className: String,
        val isEnabled: Boolean,
        val isBound: Boolean,
        val autoStart: Boolean,
        val restartOnCrash: Boolean,
        val description: String
    )
    
    /**
     * Inicializar el gestor de servicios
     */
    fun initialize(context: Context, enableServiceManagement: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!serviceScope.isActive) serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        /**
         * Stored before the branch, so a later call with false switches every operation off again,
         * while the maps filled by an earlier enabled call stay in place.
         */
        this.isServiceManagementEnabled = enableServiceManagement
        
        if (isServiceManagementEnabled) {
            // Running initialize again writes the same five keys with their default configs, which
            // undoes any change made through setServiceEnabled.
            setupServices()
            setupServiceDependencies()
            // Must run after setupServices, because it walks serviceConfigs.keys to give default
            // callbacks to every key that has none yet.
            setupLifecycleCallbacks()
            
            Log.d(TAG, "⚙️ ServiceManager inicializado")
        } else {
            // The disabled path only logs; it fills no map, so every lookup later finds nothing.
            Log.d(TAG, "⚙️ ServiceManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configurar servicios
     */
    private fun setupServices() {
        // Servicio de sincronización
        serviceConfigs["sync_service"] = ServiceConfig(
            name = "SyncService",
            className = "com.example.trancredit.SyncService",
            isEnabled = true,
            isBound = false,
            autoStart = false,
            restartOnCrash = true,
            description = "Servicio de sincronización con Google Sheets"
        )
        
        // Servicio de respaldo
        serviceConfigs["backup_service"] = ServiceConfig(
            name = "BackupService",
            className = "com.example.trancredit.BackupService",
            isEnabled = true,
            isBound = false,
            autoStart = false,
            restartOnCrash = true,
            description = "Servicio de respaldo automático"
        )
        
        // Servicio de notificaciones
        serviceConfigs["notification_service"] = ServiceConfig(
            name = "NotificationService",
            className = "com.example.trancredit.NotificationService",
            isEnabled = true,
            isBound = false,
            autoStart = true,
            restartOnCrash = true,
            description = "Servicio de notificaciones push"
        )
        
        // Servicio de monitoreo
        serviceConfigs["monitoring_service"] = ServiceConfig(
            name = "MonitoringService",
            className = "com.example.trancredit.MonitoringService",
            isEnabled = false,
            isBound = false,
            autoStart = false,
            restartOnCrash = false,
            description = "Servicio de monitoreo del sistema"
        )
        
        // Servicio de limpieza
        serviceConfigs["cleanup_service"] = ServiceConfig(
            name = "CleanupService",
            className = "com.example.trancredit.CleanupService",
            isEnabled = true,
            isBound = false,
            autoStart = false,
            restartOnCrash = false,
            description = "Servicio de limpieza de datos temporales"
        )
    }
    
    /**
     * Configurar dependencias de servicios
     */
    private fun setupServiceDependencies() {
        // Servicio de sincronización depende de notificaciones
        serviceDependencies["sync_service"] = mutableListOf("notification_service")
        
        // Servicio de respaldo depende de sincronización
        serviceDependencies["backup_service"] = mutableListOf("sync_service")
        
        // Servicio de monitoreo depende de todos los demás
        serviceDependencies["monitoring_service"] = mutableListOf(
            "sync_service", "backup_service", "notification_service", "cleanup_service"
        )
        
        // Servicio de limpieza no tiene dependencias
        serviceDependencies["cleanup_service"] = mutableListOf()
    }
    
    /**
     * Configurar callbacks de ciclo de vida
     */
    private fun setupLifecycleCallbacks() {
        // Callback para sincronización
        serviceLifecycleCallbacks["sync_service"] = ServiceLifecycleCallback(
            serviceName = "sync_service",
            onStart = { serviceName -> 
                DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName iniciado")
                AnalyticsManager.trackEvent("service_started", mapOf(
                    "service_name" to serviceName,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onStop = { serviceName -> 
                DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName detenido")
                AnalyticsManager.trackEvent("service_stopped", mapOf(
                    "service_name" to serviceName,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onBind = { serviceName -> 
                DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName vinculado")
                AnalyticsManager.trackEvent("service_bound", mapOf(
                    "service_name" to serviceName,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onUnbind = { serviceName -> 
                DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName desvinculado")
                AnalyticsManager.trackEvent("service_unbound", mapOf(
                    "service_name" to serviceName,
                    "timestamp" to System.currentTimeMillis()
                ))
            },
            onError = { serviceName, error -> 
                DebugManager.log(DebugManager.LogLevel.ERROR, "ServiceManager", "Error en servicio $serviceName: $error")
                AnalyticsManager.trackEvent("service_error", mapOf(
                    "service_name" to serviceName,
                    "error" to (error as Any),
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        )
        
        // Configurar callbacks similares para otros servicios
        serviceConfigs.keys.forEach { serviceKey ->
            if (!serviceLifecycleCallbacks.containsKey(serviceKey)) {
                // Only keys without a callback get this log-only set, so the analytics set for
                // sync_service is kept. On a first initialize, four of the five keys receive it;
                // on a repeat call, every key already has a set and none is replaced.
                serviceLifecycleCallbacks[serviceKey] = ServiceLifecycleCallback(
                    serviceName = serviceKey,
                    onStart = { serviceName -> Log.d(TAG, "Servicio $serviceName iniciado") },
                    onStop = { serviceName -> Log.d(TAG, "Servicio $serviceName detenido") },
                    onBind = { serviceName -> Log.d(TAG, "Servicio $serviceName vinculado") },
                    onUnbind = { serviceName -> Log.d(TAG, "Servicio $serviceName desvinculado") },
                    onError = { serviceName, error -> Log.e(TAG, "Error en servicio $serviceName: $error") }
                )
            }
        }
    }
    
    /**
     * Iniciar servicio
     */
    fun startService(context: Context, serviceName: String): Boolean {
        // The flag is checked before any lookup, so with management off the call returns false
        // without logging anything.
        if (!isServiceManagementEnabled) return false
        
        // Lookup is by registry key, such as "backup_service", not by config.name, such as
        // "BackupService". Passing the name finds nothing and returns false.
        val config = serviceConfigs[serviceName]
        // A disabled config is refused here, while stopService accepts disabled configs so they
        // can still be stopped.
        if (config == null || !config.isEnabled) {
            Log.w(TAG, "Servicio $serviceName no encontrado o deshabilitado")
            return false
        }
        
        // A return from inside the try skips the catch, so an unmet dependency returns false
        // without counting an error or calling onError.
        return try {
            // Verificar dependencias
            if (!checkServiceDependencies(serviceName)) {
                Log.w(TAG, "Dependencias no satisfechas para servicio $serviceName")
                return false
            }
            
            // Iniciar servicio
            val intent = Intent(context, Class.forName(config.className))
            // Class.forName throws if the class cannot be loaded, and context.startService can
            // throw when the platform refuses the start. Both cases land in the catch below, and
            // serviceStates is left as it was.
            context.startService(intent)
            
            // Actualizar estado
            updateServiceState(serviceName, ServiceStatus.RUNNING)
            // The state is already RUNNING when the counter moves. Each successful start adds one
            // to restartCount and resets startTime in updateServiceState, even for a key that is
            // already RUNNING.
            totalServiceStarts.incrementAndGet()
            
            // Callback de ciclo de vida
            val callback = serviceLifecycleCallbacks[serviceName]
            // The callback runs inside the try, so an exception thrown from it is caught below: an
            // error is counted and onError runs, although the key is already marked RUNNING.
            callback?.onStart?.invoke(serviceName)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName iniciado")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando servicio $serviceName: ${e.message}", e)
            serviceErrors.incrementAndGet()
            
            val callback = serviceLifecycleCallbacks[serviceName]
            // e.message can be null, so a fixed text is passed instead.
            callback?.onError?.invoke(serviceName, e.message ?: "Unknown error")
            
            false
        }
    }
    
    /**
     * Detener servicio
     */
    fun stopService(context: Context, serviceName: String): Boolean {
        if (!isServiceManagementEnabled) return false
        
        val config = serviceConfigs[serviceName]
        // Unlike startService, there is no isEnabled or dependency check. Stopping a dependency
        // leaves the recorded states of its dependents unchanged.
        if (config == null) {
            Log.w(TAG, "Servicio $serviceName no encontrado")
            return false
        }
        
        return try {
            // Detener servicio
            val intent = Intent(context, Class.forName(config.className))
            // The Boolean result of context.stopService is not read; the key is marked STOPPED and
            // counted in either case.
            context.stopService(intent)
            
            // Actualizar estado
            updateServiceState(serviceName, ServiceStatus.STOPPED)
            totalServiceStops.incrementAndGet()
            
            // Callback de ciclo de vida
            val callback = serviceLifecycleCallbacks[serviceName]
            callback?.onStop?.invoke(serviceName)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName detenido")
            // Bindings are left alone: serviceConnections keeps a bound key's connection, so
            // unbindService still works after a stop and then replaces STOPPED with UNBOUND.
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "Error deteniendo servicio $serviceName: ${e.message}", e)
            serviceErrors.incrementAndGet()
            
            val callback = serviceLifecycleCallbacks[serviceName]
            callback?.onError?.invoke(serviceName, e.message ?: "Unknown error")
            
            false
        }
    }
    
    /**
     * Vincular servicio
     */
    fun bindService(context: Context, serviceName: String, connection: ServiceConnection): Boolean {
        if (!isServiceManagementEnabled) return false
        
        val config = serviceConfigs[serviceName]
        // Same config and dependency rules as startService, so a disabled key or an unmet
        // dependency returns false before the platform is asked.
        if (config == null || !config.isEnabled) {
            Log.w(TAG, "Servicio $serviceName no encontrado o deshabilitado")
            return false
        }
        
        return try {
            // Verificar dependencias
            if (!checkServiceDependencies(serviceName)) {
                Log.w(TAG, "Dependencias no satisfechas para servicio $serviceName")
                return false
            }
            
            // Vincular servicio
            val intent = Intent(context, Class.forName(config.className))
            // BIND_AUTO_CREATE lets the platform create the service if it is not running. A false
            // result means the bind failed without an exception; the method then returns false and
            // touches no state, counter or callback.
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            
            // BOUND replaces RUNNING in serviceStates. checkServiceDependencies accepts either
            // status, so a bound key still satisfies its dependents, but getServiceStats counts it
            // as bound and not as running.
            if (bound) {
                // Actualizar estado
                updateServiceState(serviceName, ServiceStatus.BOUND)
                
                // Guardar conexión
                // Binding the same key again replaces both stored entries, so an earlier, other
                // connection is unbound here; unbindService could no longer reach it.
                serviceConnections.put(serviceName, connection)?.takeIf { it !== connection }?.let { context.unbindService(it) }
                // The record is rebuilt on every successful bind, so bindTime is always that of
                // the latest bind for the key.
                serviceBindings[serviceName] = ServiceBinding(
                    serviceName = serviceName,
                    connection = connection,
                    bindTime = System.currentTimeMillis()
                )
                
                totalServiceBindings.incrementAndGet()
                
                // Callback de ciclo de vida
                val callback = serviceLifecycleCallbacks[serviceName]
                callback?.onBind?.invoke(serviceName)
                
                DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName vinculado")
            }
            
            // true only when the platform accepted the bind and the bookkeeping above ran without
            // throwing.
            bound
            
        } catch (e: Exception) {
            Log.e(TAG, "Error vinculando servicio $serviceName: ${e.message}", e)
            serviceErrors.incrementAndGet()
            
            val callback = serviceLifecycleCallbacks[serviceName]
            callback?.onError?.invoke(serviceName, e.message ?: "Unknown error")
            
            false
        }
    }
    
    /**
     * Desvincular servicio
     */
    fun unbindService(context: Context, serviceName: String): Boolean {
        if (!isServiceManagementEnabled) return false
        
        // Only connections stored by bindService in this object are known. A key bound some other
        // way is reported as not bound and returns false.
        val connection = serviceConnections[serviceName]
        if (connection == null) {
            Log.w(TAG, "Servicio $serviceName no está vinculado")
            return false
        }
        
        // If the platform rejects the unbind (it throws IllegalArgumentException for a connection
        // it does not hold), the catch runs before the maps are cleared. The entry and the
        // recorded state then stay as they were.
        return try {
            // Desvincular servicio
            context.unbindService(connection)
            
            // Actualizar estado
            updateServiceState(serviceName, ServiceStatus.UNBOUND)
            
            // Remover conexión
            serviceConnections.remove(serviceName)
            // Removed together with serviceConnections so both maps keep the same keys; a later
            // bind for this key starts with no earlier connection to replace.
            serviceBindings.remove(serviceName)
            
            totalServiceUnbindings.incrementAndGet()
            
            // Callback de ciclo de vida
            val callback = serviceLifecycleCallbacks[serviceName]
            callback?.onUnbind?.invoke(serviceName)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName desvinculado")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "Error desvinculando servicio $serviceName: ${e.message}", e)
            serviceErrors.incrementAndGet()
            
            val callback = serviceLifecycleCallbacks[serviceName]
            callback?.onError?.invoke(serviceName, e.message ?: "Unknown error")
            
            false
        }
    }
    
    /**
     * Verificar dependencias de servicio
     */
    private fun checkServiceDependencies(serviceName: String): Boolean {
        // A key with no dependency entry passes. cleanup_service's empty list passes too, because
        // all on an empty list is true.
        val dependencies = serviceDependencies[serviceName] ?: return true
        
        // Each dependency needs a recorded state of RUNNING or BOUND. A dependency that was never
        // touched has no state, and the null-safe comparison is then false. Example:
        // backup_service needs sync_service, which needs notification_service, so the three must
        // be started or bound in that order.
        return dependencies.all { dependency ->
            val dependencyState = serviceStates[dependency]
            dependencyState?.status == ServiceStatus.RUNNING || 
            dependencyState?.status == ServiceStatus.BOUND
        }
    }
    
    /**
     * Actualizar estado de servicio
     */
    private fun updateServiceState(serviceName: String, status: ServiceStatus) {
        // A first update for a key starts from a zeroed record with status UNKNOWN; the copy below
        // replaces that status at once.
        val currentState = serviceStates[serviceName] ?: ServiceState(
            serviceName = serviceName,
            status = ServiceStatus.UNKNOWN,
            startTime = 0L,
            lastUpdateTime = 0L,
            restartCount = 0,
            errorCount = 0
        )
        
        // Only RUNNING sets startTime and adds to restartCount; any other status keeps both.
        // Trace: a start at t=1000 gives startTime 1000 and restartCount 1; a stop at t=2000 keeps
        // 1000 and 1 with lastUpdateTime 2000; a second start at t=3000 gives 3000 and 2.
        // errorCount is copied unchanged.
        val newState = currentState.copy(
            status = status,
            startTime = if (status == ServiceStatus.RUNNING) System.currentTimeMillis() else currentState.startTime,
            lastUpdateTime = System.currentTimeMillis(),
            restartCount = if (status == ServiceStatus.RUNNING) currentState.restartCount + 1 else currentState.restartCount
        )
        
        serviceStates[serviceName] = newState
    }
    
    /**
     * Iniciar todos los servicios
     */
    fun startAllServices(context: Context): Map<String, Boolean> {
        // With management off the result is an empty map, not a map of false values.
        if (!isServiceManagementEnabled) return mapOf()
        
        val results = mutableMapOf<String, Boolean>()
        // Picks configs that are both enabled and autoStart. With the defaults that is
        // notification_service alone. filterValues returns a new map, so config changes made
        // during the loop do not affect which keys are started.
        val enabledServices = serviceConfigs.filterValues { it.isEnabled && it.autoStart }
        
        // Los servicios se buscan por su clave de registro, no por su nombre
        enabledServices.keys.forEach { serviceKey ->
            val success = startService(context, serviceKey)
            // Holds the startService answer for each key. With the defaults, notification_service
            // has no dependency entry, so a successful run yields {notification_service=true}.
            results[serviceKey] = success
        }
        
        return results
    }
    
    /**
     * Detener todos los servicios
     */
    fun stopAllServices(context: Context): Map<String, Boolean> {
        if (!isServiceManagementEnabled) return mapOf()
        
        val results = mutableMapOf<String, Boolean>()
        
        // Every configured key gets a stop attempt, whether it is disabled or has never started.
        // Map iteration order is not defined, and no dependency order is followed; each success
        // marks the key STOPPED and counts one stop.
        serviceConfigs.keys.forEach { serviceName ->
            val success = stopService(context, serviceName)
            results[serviceName] = success
        }
        
        return results
    }
    
    /**
     * Reiniciar servicio
     */
    fun restartService(context: Context, serviceName: String): Boolean {
        if (!isServiceManagementEnabled) return false
        
        return try {
            // Detener servicio
            stopService(context, serviceName)
            
            // Esperar un momento
            Thread.sleep(1000)
            
            // Iniciar servicio
            startService(context, serviceName)
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Servicio $serviceName reiniciado")
            true
            
        } catch (e: Exception) {
            // startService and stopService catch their own exceptions, so this catch mostly sees
            // an interruption of the sleep; it counts an error but calls no onError callback.
            Log.e(TAG, "Error reiniciando servicio $serviceName: ${e.message}", e)
            serviceErrors.incrementAndGet()
            false
        }
    }
    
    /**
     * Obtener estado de servicio
     */
    fun getServiceStatus(serviceName: String): ServiceStatus {
        val state = serviceStates[serviceName]
        // Any key never passed through updateServiceState, including a key that is not configured,
        // yields UNKNOWN rather than null.
        return state?.status ?: ServiceStatus.UNKNOWN
    }
    
    /**
     * Obtener estadísticas de servicios
     */
    fun getServiceStats(): ServiceStats {
        // These three counts come from serviceStates, so keys never started or bound, and keys in
        // UNBOUND or ERROR, are counted in none of them. With five configs, running + bound +
        // stopped can be less than five.
        val runningServices = serviceStates.values.count { it.status == ServiceStatus.RUNNING }
        val boundServices = serviceStates.values.count { it.status == ServiceStatus.BOUND }
        val stoppedServices = serviceStates.values.count { it.status == ServiceStatus.STOPPED }
        
        // totalServices and enabledServices come from serviceConfigs instead; after a default
        // initialize they are 5 and 4, since only monitoring_service is disabled.
        return ServiceStats(
            isServiceManagementEnabled = isServiceManagementEnabled,
            totalServices = serviceConfigs.size,
            enabledServices = serviceConfigs.values.count { it.isEnabled },
            runningServices = runningServices,
            boundServices = boundServices,
            stoppedServices = stoppedServices,
            totalStarts = totalServiceStarts.get(),
            totalStops = totalServiceStops.get(),
            totalBindings = totalServiceBindings.get(),
            totalUnbindings = totalServiceUnbindings.get(),
            serviceErrors = serviceErrors.get(),
            isAutoStartEnabled = isAutoStartEnabled.get(),
            isAutoRestartEnabled = isAutoRestartEnabled.get()
        )
    }
    
    /**
     * Obtener todos los servicios y su estado
     */
    fun getAllServicesStatus(): Map<String, ServiceState> {
        // toMap returns a separate map, and the ServiceState values are immutable data classes, so
        // callers cannot alter the tracked states through the result.
        return serviceStates.toMap()
    }
    
    /**
     * Habilitar/deshabilitar servicio
     */
    fun setServiceEnabled(serviceName: String, enabled: Boolean) {
        val config = serviceConfigs[serviceName]
        // An unknown key does nothing, with no log and no event. There is no management check, and
        // the change only affects later start and bind calls, not services already running; a
        // later enabled initialize restores the default.
        if (config != null) {
            serviceConfigs[serviceName] = config.copy(isEnabled = enabled)
            
            AnalyticsManager.trackEvent("service_config_changed", mapOf(
                "service_name" to serviceName,
                "enabled" to enabled
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", 
                "Servicio $serviceName ${if (enabled) "habilitado" else "deshabilitado"}")
        }
    }
    
    /**
     * Configurar inicio automático
     */
    fun configureServices(
        autoStartEnabled: Boolean = false,
        autoRestartEnabled: Boolean = false,
        maxRestartAttempts: Int = 3,
        restartDelay: Long = 5000L
    ) {
        // Values are stored as given, with no range checks on the attempts or the delay.
        isAutoStartEnabled.set(autoStartEnabled)
        isAutoRestartEnabled.set(autoRestartEnabled)
        // this. is needed because the parameters shadow the fields of the same name.
        this.maxRestartAttempts = maxRestartAttempts
        this.restartDelay = restartDelay
        
        AnalyticsManager.trackEvent("service_configuration_changed", mapOf(
            "auto_start_enabled" to autoStartEnabled,
            "auto_restart_enabled" to autoRestartEnabled,
            "max_restart_attempts" to maxRestartAttempts,
            "restart_delay" to restartDelay
        ))
        
        DebugManager.log(DebugManager.LogLevel.DEBUG, "ServiceManager", "Configuración de servicios actualizada")
    }
    
    /**
     * Generar reporte de servicios
     */
    fun generateServiceReport(): String {
        // Stats are taken once before the maps are walked, so the summary lines and the per-key
        // sections can disagree if another thread changes state in between.
        val stats = getServiceStats()
        
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE SERVICIOS ===")
        // Prints the raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Gestión de servicios habilitada: ${stats.isServiceManagementEnabled}")
        report.appendLine("Total servicios: ${stats.totalServices}")
        report.appendLine("Servicios habilitados: ${stats.enabledServices}")
        report.appendLine("Servicios ejecutándose: ${stats.runningServices}")
        report.appendLine("Servicios vinculados: ${stats.boundServices}")
        report.appendLine("Servicios detenidos: ${stats.stoppedServices}")
        report.appendLine("Total inicios: ${stats.totalStarts}")
        report.appendLine("Total detenciones: ${stats.totalStops}")
        report.appendLine("Total vinculaciones: ${stats.totalBindings}")
        report.appendLine("Total desvinculaciones: ${stats.totalUnbindings}")
        report.appendLine("Errores de servicios: ${stats.serviceErrors}")
        report.appendLine("Auto-inicio habilitado: ${stats.isAutoStartEnabled}")
        report.appendLine("Auto-reinicio habilitado: ${stats.isAutoRestartEnabled}")
        report.appendLine("")
        
        // Estados de servicios
        report.appendLine("--- ESTADOS DE SERVICIOS ---")
        // Only keys with a recorded state appear here; keys never started, stopped or bound show
        // up only under configurations.
        serviceStates.forEach { (serviceName, state) ->
            report.appendLine("$serviceName: ${state.status}")
            report.appendLine("  Tiempo de inicio: ${state.startTime}")
            report.appendLine("  Última actualización: ${state.lastUpdateTime}")
            report.appendLine("  Reinicios: ${state.restartCount}")
            report.appendLine("  Errores: ${state.errorCount}")
            report.appendLine("")
        }
        
        // Configuraciones de servicios
        report.appendLine("--- CONFIGURACIONES DE SERVICIOS ---")
        serviceConfigs.forEach { (serviceName, config) ->
            report.appendLine("$serviceName: ${if (config.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  Clase: ${config.className}")
            report.appendLine("  Auto-inicio: ${if (config.autoStart) "SÍ" else "NO"}")
            report.appendLine("  Reinicio en crash: ${if (config.restartOnCrash) "SÍ" else "NO"}")
            report.appendLine("  Descripción: ${config.description}")
            report.appendLine("")
        }
        
        // Dependencias de servicios
        report.appendLine("--- DEPENDENCIAS DE SERVICIOS ---")
        // cleanup_service's empty list prints as the key, a colon and nothing more.
        // notification_service has no entry and is not listed at all.
        serviceDependencies.forEach { (serviceName, dependencies) ->
            report.appendLine("$serviceName: ${dependencies.joinToString(", ")}")
        }
        
        return report.toString()
    }
    
    /**
     * Estadísticas de servicios
     */
    data class ServiceStats(
        val isServiceManagementEnabled: Boolean,
        val totalServices: Int,
        val enabledServices: Int,
        val runningServices: Int,
        val boundServices: Int,
        val stoppedServices: Int,
        val totalStarts: Long,
        val totalStops: Long,
        val totalBindings: Long,
        val totalUnbindings: Long,
        val serviceErrors: Long,
        val isAutoStartEnabled: Boolean,
        val isAutoRestartEnabled: Boolean
    )
    
    /**
     * Shutdown del gestor de servicios
     */
    fun shutdown() {
        /**
         * A cancelled scope cannot launch new coroutines.
         */
        serviceScope.cancel()
        
        /**
         * Only the scope is cancelled. The maps, counters, stored connections and the management
         * flag stay as they are, so start and bind calls keep working after shutdown, and
         * initialize builds a new scope.
         */
        Log.d(TAG, "⚙️ ServiceManager detenido")
    }
}
