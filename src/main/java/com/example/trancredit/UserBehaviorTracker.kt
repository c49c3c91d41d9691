/*
 * Keeps an in-memory record of user sessions, each holding the actions, screen views, feature uses
 * and errors reported while it is open, and forwards every event to AnalyticsManager and
 * DebugManager. All recording depends on isTrackingEnabled, which initialize sets, and each track
 * call attaches to the latest unended session, so trackSessionStart must run first or the events
 * are silently dropped. Each event also updates a keyed aggregate map, and ending a session
 * condenses its lists into a BehaviorPattern. getBehaviorStats and generateBehaviorReport read
 * this state, stopTracking cancels the background scope and clears the flag, and initialize builds
 * a new scope if needed.
 */
package com.example.trancredit

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive

/**
 * Sistema de tracking de comportamiento de usuario para análisis y optimización
 */
object UserBehaviorTracker {
    
    /**
     * Used as the tag for both Logcat and DebugManager entries, so filtering on it catches both.
     */
    private const val TAG = "UserBehaviorTracker"
    /**
     * 600000 ms is 10 minutes, the pause between turns of the background loop in
     * startBehaviorAnalysis.
     */
    private const val BEHAVIOR_ANALYSIS_INTERVAL = 600000L // 10 minutos
    /**
     * Nothing in the shown code reads this cap; behaviorPatterns is kept to no size limit here.
     */
    private const val MAX_BEHAVIOR_PATTERNS = 100
    
    // Estado del tracking
    internal var isTrackingEnabled = false
    
    // Scope para operaciones en background
    private var trackingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Sesiones de usuario
    private val userSessions = mutableListOf<UserSession>()
    
    // Patrones de comportamiento
    private val behaviorPatterns = ConcurrentHashMap<String, BehaviorPattern>()
    
    // Jornadas de usuario (user journeys)
    private val userJourneys = mutableListOf<UserJourney>()
    
    // Métricas de interacción
    private val interactionMetrics = ConcurrentHashMap<String, InteractionMetric>()
    
    // Patrones de uso de funcionalidades
    private val featureUsagePatterns = ConcurrentHashMap<String, FeatureUsagePattern>()
    
    // Patrones de navegación
    private val navigationPatterns = ConcurrentHashMap<String, NavigationPattern>()
    
    // Patrones de error y recuperación
    private val errorPatterns = ConcurrentHashMap<String, ErrorPattern>()
    
    /**
     * Inicializar el tracker de comportamiento
     */
    fun initialize(enableTracking: Boolean = false) {
        // A scope cancelled by stopTracking runs no new launches, so it is made anew.
        if (!trackingScope.isActive) trackingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The flag is set before the loop starts, because the loop in startBehaviorAnalysis exits
        // as soon as it reads false.
        isTrackingEnabled = enableTracking
        
        // Each call with true launches another background loop, so calling initialize(true) twice
        // leaves two loops running in the same scope.
        if (isTrackingEnabled) {
            Log.d(TAG, "👤 UserBehaviorTracker inicializado en modo TRACKING")
            startBehaviorAnalysis()
        } else {
            // In this mode every track call returns at once, so no sessions, analytics events or
            // patterns are produced.
            Log.d(TAG, "👤 UserBehaviorTracker inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Registrar inicio de sesión de usuario
     */
    fun trackSessionStart(
        sessionType: SessionType = SessionType.ACTIVE
    ) {
        // The guard comes before any allocation, so a disabled tracker creates no session and
        // sends nothing to AnalyticsManager.
        if (!isTrackingEnabled) return
        
        try {
            // A random UUID makes each session id unique, which findCurrentSession and the
            // behaviorPatterns map depend on when they look a session up by id.
            val sessionId = UUID.randomUUID().toString()
            val startTime = System.currentTimeMillis()
            
            val session = UserSession(
                sessionId = sessionId,
                startTime = startTime,
                endTime = null,
                sessionType = sessionType,
                userActions = mutableListOf(),
                screenViews = mutableListOf(),
                featureUsage = mutableListOf(),
                errors = mutableListOf()
            )
            
            // The same lock on userSessions is taken by findCurrentSession and getBehaviorStats,
            // so adding and trimming never overlap a lookup.
            synchronized(userSessions) {
                userSessions.add(session)
                // Example: when the 51st session is added the size becomes 51, which is over 50,
                // so the oldest session at index 0 is dropped and 50 remain.
                if (userSessions.size > 50) { // Mantener solo las últimas 50 sesiones
                    // Only the session list is trimmed; a dropped session's BehaviorPattern stays
                    // in behaviorPatterns, because that map is keyed by session id and nothing
                    // here removes its entries.
                    userSessions.removeAt(0)
                }
            }
            
            // Trackear evento en AnalyticsManager
            AnalyticsManager.trackEvent(
                eventName = "session_start",
                parameters = mapOf(
                    "session_type" to sessionType.name,
                    "session_id" to sessionId
                )
            )
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Sesión de usuario iniciada: $sessionId"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando inicio de sesión: ${e.message}", e)
            // The failure is reported to DebugManager as well as Logcat, and it is not rethrown,
            // so the caller never sees a failed start.
            DebugManager.logError(e, TAG, mapOf("operation" to "trackSessionStart"))
        }
    }
    
    /**
     * Registrar fin de sesión de usuario
     */
    fun trackSessionEnd(
        sessionId: String? = null,
        reason: SessionEndReason = SessionEndReason.USER_INITIATED
    ) {
        // The same flag guard is used here, so a session left open when tracking stops keeps
        // endTime null and is never analyzed.
        if (!isTrackingEnabled) return
        
        try {
            // With a null id this picks the most recent unended session; with an id it matches any
            // session, ended or not, so ending an already ended session again overwrites its
            // endTime and reruns the analysis.
            val session = findCurrentSession(sessionId)
            // If no session matches, for example it was trimmed out of the 50-session list, the
            // call does nothing and sends no event.
            session?.let {
                it.endTime = System.currentTimeMillis()
                // endReason stays null on sessions that were never ended; only this call sets it.
                it.endReason = reason
                
                // endTime was set on the line before, so the fallback to the current time is never
                // taken here and duration is the end time minus startTime.
                val duration = (it.endTime ?: System.currentTimeMillis()) - it.startTime
                
                // Trackear evento en AnalyticsManager
                AnalyticsManager.trackEvent(
                    eventName = "session_end",
                    parameters = mapOf(
                        "session_id" to it.sessionId,
                        "duration" to duration,
                        "reason" to reason.name,
                        "actions_count" to it.userActions.size,
                        "screen_views_count" to it.screenViews.size,
                        "feature_usage_count" to it.featureUsage.size,
                        "errors_count" to it.errors.size
                    )
                )
                
                // Analizar comportamiento de la sesión
                analyzeSessionBehavior(it)
                
                // Analysis runs before this log line, so the BehaviorPattern is already stored
                // when the message appears.
                DebugManager.log(
                    DebugManager.LogLevel.DEBUG,
                    TAG,
                    "Sesión de usuario finalizada: ${it.sessionId} (duración: ${duration}ms)"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando fin de sesión: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("operation" to "trackSessionEnd"))
        }
    }
    
    /**
     * Registrar acción de usuario
     */
    fun trackUserAction(
        actionType: UserActionType,
        target: String,
        context: Map<String, Any?> = emptyMap()
    ) {
        // Every track call below has the same shape: check the flag, find the open session, append
        // under that list's own lock, update an aggregate, then forward to AnalyticsManager.
        if (!isTrackingEnabled) return
        
        try {
            // No id is passed, so the action goes to the newest open session; if an older session
            // is still open, it receives nothing.
            val session = findCurrentSession()
            // Without an open session the action is dropped without a log entry or analytics
            // event.
            session?.let {
                val action = UserAction(
                    actionType = actionType,
                    target = target,
                    timestamp = System.currentTimeMillis(),
                    context = context,
                    sessionId = it.sessionId
                )
                
                // The lock is the list itself, so appends from different threads to the same
                // session cannot interleave, while other sessions are not blocked.
                synchronized(it.userActions) {
                    it.userActions.add(action)
                }
                
                // Actualizar métricas de interacción
                updateInteractionMetrics(actionType, target)
                
                // Trackear evento en AnalyticsManager
                AnalyticsManager.trackEvent(
                    eventName = "user_action",
                    parameters = mapOf(
                        "action_type" to actionType.name,
                        "target" to target,
                        "session_id" to it.sessionId
                    ) + context as Map<String, Any>
                )
                
                DebugManager.log(
                    DebugManager.LogLevel.DEBUG,
                    TAG,
                    "Acción de usuario registrada: ${actionType.name} -> $target"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando acción de usuario: ${e.message}", e)
            // The error map carries the action and target rather than an operation name, so the
            // failed event can be told apart in DebugManager.
            DebugManager.logError(e, TAG, mapOf("action" to actionType.name, "target" to target))
        }
    }
    
    /**
     * Registrar vista de pantalla
     */
    fun trackScreenView(
        screenName: String,
        viewDuration: Long = 0L
    ) {
        // A screen view is recorded only while tracking is on and a session is open, like the
        // other events.
        if (!isTrackingEnabled) return
        
        try {
            val session = findCurrentSession()
            session?.let {
                // viewDuration defaults to 0, so callers that omit it pull down avgScreenTime in
                // the session analysis.
                val screenView = ScreenView(
                    screenName = screenName,
                    timestamp = System.currentTimeMillis(),
                    duration = viewDuration,
                    sessionId = it.sessionId
                )
                
                synchronized(it.screenViews) {
                    it.screenViews.add(screenView)
                }
                
                // Actualizar patrones de navegación
                updateNavigationPatterns(screenName)
                
                // Trackear evento en AnalyticsManager
                AnalyticsManager.trackScreenView(screenName, viewDuration)
                
                DebugManager.log(
                    DebugManager.LogLevel.DEBUG,
                    TAG,
                    "Vista de pantalla registrada: $screenName (duración: ${viewDuration}ms)"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando vista de pantalla: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("screen" to screenName))
        }
    }
    
    /**
     * Registrar uso de funcionalidad
     */
    fun trackFeatureUsage(
        featureName: String,
        usageDuration: Long,
        success: Boolean,
        context: Map<String, Any?> = emptyMap()
    ) {
        // usageDuration has no default here, unlike viewDuration, so each caller must give a
        // duration in milliseconds.
        if (!isTrackingEnabled) return
        
        try {
            val session = findCurrentSession()
            session?.let {
                val featureUsage = FeatureUsage(
                    featureName = featureName,
                    timestamp = System.currentTimeMillis(),
                    duration = usageDuration,
                    success = success,
                    context = context,
                    sessionId = it.sessionId
                )
                
                // The session's featureUsage list is appended under its own lock, separate from
                // the userActions and screenViews locks.
                synchronized(it.featureUsage) {
                    it.featureUsage.add(featureUsage)
                }
                
                // Actualizar patrones de uso de funcionalidades
                updateFeatureUsagePatterns(featureName, usageDuration, success)
                
                // Trackear evento en AnalyticsManager
                AnalyticsManager.trackFeatureUsage(featureName, usageDuration, success)
                
                DebugManager.log(
                    DebugManager.LogLevel.DEBUG,
                    TAG,
                    "Uso de funcionalidad registrado: $featureName (duración: ${usageDuration}ms, éxito: $success)"
                )
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando uso de funcionalidad: ${e.message}", e)
            DebugManager.logError(e, TAG, mapOf("feature" to featureName))
        }
    }
    
    /**
     * Registrar error de usuario
     */
    fun trackUserError(
        errorType: String,
        errorMessage: String,
        context: Map<String, Any?> = emptyMap()
    ) {
        // Errors are attached to the open session like actions, and they count toward that
        // session's errorRate when it ends.
        if (!isTrackingEnabled) return
        
        try {
            val session = findCurrentSession()
            session?.let {
                val error = UserError(
                    errorType = errorType,
                    errorMessage = errorMessage,
                    timestamp = System.currentTimeMillis(),
                    context = context,
                    sessionId = it.sessionId
                )
                
                synchronized(it.errors) {
                    it.errors.add(error)
                }
                
                // Actualizar patrones de error
                updateErrorPatterns(errorType, errorMessage)
                
                // Trackear evento en AnalyticsManager
                AnalyticsManager.trackError(errorType, errorMessage, TAG)
                
                DebugManager.log(
                    DebugManager.LogLevel.WARNING,
                    TAG,
                    "Error de usuario registrado: $errorType - $errorMessage"
                )
            }
            
        } catch (e: Exception) {
            // A failure here is only written to Logcat; unlike the other track calls, it is not
            // forwarded to DebugManager.
            Log.e(TAG, "Error registrando error de usuario: ${e.message}", e)
        }
    }
    
    /**
     * Analizar comportamiento de la sesión
     */
    private fun analyzeSessionBehavior(session: UserSession) {
        try {
            // Reached only from trackSessionEnd, which has already set endTime, so the duration is
            // the session's full length.
            val sessionDuration = (session.endTime ?: System.currentTimeMillis()) - session.startTime
            
            // Calcular métricas de comportamiento
            val actionIntensity = session.userActions.size.toDouble() / (sessionDuration / 60000.0) // acciones por minuto
            // Dividing by the duration in minutes gives a rate per minute: 12 actions over 180000
            // ms is 12 / 3.0 = 4.0. A zero duration gives Infinity, or NaN when the count is also
            // zero, because Double division does not throw.
            val screenIntensity = session.screenViews.size.toDouble() / (sessionDuration / 60000.0) // pantallas por minuto
            
            // Análisis de patrones de navegación
            val navigationPattern = analyzeNavigationPattern(session.screenViews)
            
            // Análisis de patrones de uso de funcionalidades
            val featurePattern = analyzeFeaturePattern(session.featureUsage)
            
            // Crear patrón de comportamiento
            val behaviorPattern = BehaviorPattern(
                sessionId = session.sessionId,
                sessionDuration = sessionDuration,
                actionIntensity = actionIntensity,
                screenIntensity = screenIntensity,
                navigationPattern = navigationPattern,
                featurePattern = featurePattern,
                errorRate = if (session.userActions.isNotEmpty()) {
                    // Errors are set against actions: 2 errors and 8 actions give 0.25, shown in
                    // the report as 25.00%. A session with errors but no actions gets 0.0.
                    session.errors.size.toDouble() / session.userActions.size
                } else 0.0,
                timestamp = System.currentTimeMillis()
            )
            
            // Storing by session id means that re-ending the same session replaces its pattern
            // instead of adding a second one.
            behaviorPatterns[session.sessionId] = behaviorPattern
            
            DebugManager.log(
                DebugManager.LogLevel.DEBUG,
                TAG,
                "Patrón de comportamiento analizado para sesión: ${session.sessionId}"
            )
            
        } catch (e: Exception) {
            // The exception is caught here, so a failed analysis still lets trackSessionEnd finish
            // its log line and leaves no pattern for the session.
            Log.e(TAG, "Error analizando comportamiento de sesión: ${e.message}", e)
        }
    }
    
    /**
     * Analizar patrones de navegación
     */
    private fun analyzeNavigationPattern(screenViews: List<ScreenView>): NavigationPattern {
        // The order of screenViews is kept, so screenSequence reflects the order in which screens
        // were tracked.
        val screenSequence = screenViews.map { it.screenName }
        val uniqueScreens = screenSequence.distinct().size
        val totalScreens = screenSequence.size
        // average() on an empty list returns NaN, so a session with no screen views reports NaN as
        // its average screen time.
        val avgScreenTime = screenViews.map { it.duration }.average()
        // On a tie, maxByOrNull keeps the first group found, and groupBy keeps first-seen order,
        // so the earliest-visited screen among the tied wins. An empty session gives "".
        val mostVisitedScreen = screenSequence.groupBy { it }.maxByOrNull { it.value.size }?.key ?: ""
        
        return NavigationPattern(
            totalScreens = totalScreens,
            uniqueScreens = uniqueScreens,
            avgScreenTime = avgScreenTime,
            screenSequence = screenSequence,
            mostVisitedScreen = mostVisitedScreen
        )
    }
    
    /**
     * Analizar patrones de uso de funcionalidades
     */
    private fun analyzeFeaturePattern(featureUsage: List<FeatureUsage>): FeaturePattern {
        val totalFeatures = featureUsage.size
        val uniqueFeatures = featureUsage.map { it.featureName }.distinct().size
        // The check avoids dividing by zero: 3 successes out of 4 uses give 0.75, and no uses give
        // 0.0.
        val successRate = if (totalFeatures > 0) {
            featureUsage.count { it.success }.toDouble() / totalFeatures
        } else 0.0
        // As with screen time, no feature uses make this average NaN, because no guard is applied.
        val avgUsageTime = featureUsage.map { it.duration }.average()
        // Ties resolve to the feature first used in the session; with no uses, mostUsedFeature is
        // "".
        val mostUsedFeature = featureUsage.groupBy { it.featureName }.maxByOrNull { it.value.size }?.key ?: ""
        
        return FeaturePattern(
            totalFeatures = totalFeatures,
            uniqueFeatures = uniqueFeatures,
            successRate = successRate,
            avgUsageTime = avgUsageTime,
            mostUsedFeature = mostUsedFeature
        )
    }
    
    /**
     * Actualizar métricas de interacción
     */
    private fun updateInteractionMetrics(actionType: UserActionType, target: String) {
        // The key joins the enum name and the target, so CLICK on "pay_button" is stored under
        // "CLICK_pay_button".
        val key = "${actionType.name}_$target"
        // getOrPut on a ConcurrentHashMap may run the initializer more than once under contention,
        // but only one instance ends up in the map and is returned.
        val metric = interactionMetrics.getOrPut(key) {
            InteractionMetric(
                actionType = actionType,
                target = target,
                count = 0,
                totalTime = 0L,
                avgTime = 0.0,
                lastUsed = 0L
            )
        }
        
        // The metric object is the lock, so concurrent updates to the same key keep count and
        // lastUsed consistent.
        synchronized(metric) {
            metric.count++
            metric.lastUsed = System.currentTimeMillis()
            // totalTime is not changed anywhere in this object, so avgTime stays 0.0 / count =
            // 0.0.
            metric.avgTime = metric.totalTime.toDouble() / metric.count
        }
    }
    
    /**
     * Actualizar patrones de navegación
     */
    private fun updateNavigationPatterns(screenName: String) {
        // Here NavigationPattern serves as a per-screen counter: mostVisitedScreen holds the
        // screen name itself, and only totalScreens changes.
        val pattern = navigationPatterns.getOrPut(screenName) {
            // The other fields keep their zero or empty starting values, which is why the report
            // shows 0 unique screens and 0.00 ms for these entries.
            NavigationPattern(
                totalScreens = 0,
                uniqueScreens = 0,
                avgScreenTime = 0.0,
                screenSequence = emptyList(),
                mostVisitedScreen = screenName
            )
        }
        
        // Actualizar patrón (solo se incrementa el total de pantallas)
        navigationPatterns[screenName] = pattern.copy(
            totalScreens = pattern.totalScreens + 1
        )
    }
    
    /**
     * Actualizar patrones de uso de funcionalidades
     */
    private fun updateFeatureUsagePatterns(featureName: String, duration: Long, success: Boolean) {
        // One pattern per feature name is reused across sessions; the counters below change it in
        // place rather than copying it.
        val pattern = featureUsagePatterns.getOrPut(featureName) {
            FeatureUsagePattern(
                featureName = featureName,
                usageCount = 0,
                successCount = 0,
                failureCount = 0,
                totalDuration = 0L,
                avgDuration = 0.0,
                lastUsed = 0L
            )
        }
        
        pattern.usageCount++
        pattern.totalDuration += duration
        // The average is recomputed from the running total: durations of 100 and 300 ms give 400 /
        // 2 = 200.0.
        pattern.avgDuration = pattern.totalDuration.toDouble() / pattern.usageCount
        pattern.lastUsed = System.currentTimeMillis()
        
        // successCount plus failureCount always equals usageCount, because each call increments
        // exactly one of them.
        if (success) {
            pattern.successCount++
        } else {
            pattern.failureCount++
        }
    }
    
    /**
     * Actualizar patrones de error
     */
    private fun updateErrorPatterns(errorType: String, errorMessage: String) {
        // The first error of a type creates an entry with an empty message list; later errors of
        // that type reuse it.
        val pattern = errorPatterns.getOrPut(errorType) {
            ErrorPattern(
                errorType = errorType,
                count = 0,
                lastOccurred = 0L,
                commonMessages = mutableListOf()
            )
        }
        
        pattern.count++
        pattern.lastOccurred = System.currentTimeMillis()
        
        val commonMessages = pattern.commonMessages
        // Only new message text is appended, so a repeated message neither moves nor duplicates
        // its entry.
        if (!commonMessages.contains(errorMessage)) {
            commonMessages.add(errorMessage)
            // The list holds at most 10 distinct messages: adding an 11th drops the one at index
            // 0, which is the oldest kept.
            if (commonMessages.size > 10) {
                commonMessages.removeAt(0)
            }
        }
    }
    
    /**
     * Encontrar sesión actual
     */
    private fun findCurrentSession(sessionId: String? = null): UserSession? {
        // The lookup shares the session-list lock with trackSessionStart, so it never sees the
        // list half trimmed.
        synchronized(userSessions) {
            return if (sessionId != null) {
                // find returns the first match, and ids are random UUIDs, so at most one session
                // can match.
                userSessions.find { it.sessionId == sessionId }
            } else {
                // findLast scans from the end, where trackSessionStart appends, so the newest open
                // session is chosen.
                userSessions.findLast { it.endTime == null }
            }
        }
    }
    
    /**
     * Iniciar análisis de comportamiento en background
     */
    private fun startBehaviorAnalysis() {
        // The loop runs on Dispatchers.IO inside the scope that stopTracking cancels.
        trackingScope.launch {
            // Ciclo periódico mientras el tracking siga habilitado
            while (isTrackingEnabled) {
                // delay can be cancelled, so cancelling the scope ends the loop at once instead of
                // after the full 10 minutes; otherwise the flag is checked again after each pause.
                delay(BEHAVIOR_ANALYSIS_INTERVAL)
            }
        }
    }
    
    /**
     * Obtener estadísticas de comportamiento
     */
    fun getBehaviorStats(): BehaviorStats {
        // userSessions is shared with the track* calls, so it is read under its lock.
        synchronized(userSessions) {
            // Counts cover only the up to 50 sessions still in the list, so trimmed sessions drop
            // out of these totals.
            val totalSessions = userSessions.size
            // A session counts as active while its endTime is null, which is the same test
            // findCurrentSession uses.
            val activeSessions = userSessions.count { it.endTime == null }
            val avgSessionDuration = if (totalSessions > 0) {
                // If sessions exist but none has ended, the filtered list is empty and average()
                // gives NaN instead of 0.0.
                userSessions.filter { it.endTime != null }
                    .map { it.endTime!! - it.startTime }
                    .average()
            } else 0.0
        
            // The totals read each session's lists without taking their own locks, only the lock
            // on the session list.
            val totalActions = userSessions.sumOf { it.userActions.size }
            val totalScreenViews = userSessions.sumOf { it.screenViews.size }
            val totalFeatureUsage = userSessions.sumOf { it.featureUsage.size }
            val totalErrors = userSessions.sumOf { it.errors.size }
        
            // uniqueBehaviorPatterns counts every analyzed session ever stored, so it can exceed
            // totalSessions once the list has been trimmed.
            return BehaviorStats(
                totalSessions = totalSessions,
                activeSessions = activeSessions,
                avgSessionDuration = avgSessionDuration,
                totalActions = totalActions,
                totalScreenViews = totalScreenViews,
                totalFeatureUsage = totalFeatureUsage,
                totalErrors = totalErrors,
                uniqueBehaviorPatterns = behaviorPatterns.size,
                trackingEnabled = isTrackingEnabled
            )
        }
    }
    
    /**
     * Generar reporte de comportamiento
     */
    fun generateBehaviorReport(): String {
        // Stats are taken under the session lock, while the four maps below are copied separately,
        // so figures from the two sources can differ slightly when tracking is active.
        val stats = getBehaviorStats()
        // ConcurrentHashMap does not keep values in insertion order, so "recent" here means
        // whatever order the map iterates in.
        val recentPatterns = behaviorPatterns.values.toList()
        val recentNavigation = navigationPatterns.values.toList()
        val recentFeatures = featureUsagePatterns.values.toList()
        val recentErrors = errorPatterns.values.toList()
        
        return buildString {
            appendLine("=== REPORTE DE COMPORTAMIENTO DE USUARIO ===")
            // Date() prints the current time in the device's default time zone.
            appendLine("Fecha: ${java.util.Date()}")
            appendLine("Tracking habilitado: ${stats.trackingEnabled}")
            appendLine("")
            
            appendLine("--- ESTADÍSTICAS GENERALES ---")
            appendLine("Total de sesiones: ${stats.totalSessions}")
            appendLine("Sesiones activas: ${stats.activeSessions}")
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            appendLine("Duración promedio de sesión: ${String.format("%.2f", stats.avgSessionDuration)}ms")
            appendLine("Total de acciones: ${stats.totalActions}")
            appendLine("Total de vistas de pantalla: ${stats.totalScreenViews}")
            appendLine("Total de uso de funcionalidades: ${stats.totalFeatureUsage}")
            appendLine("Total de errores: ${stats.totalErrors}")
            appendLine("")
            
            if (recentPatterns.isNotEmpty()) {
                appendLine("--- PATRONES DE COMPORTAMIENTO ---")
                // takeLast(10) follows the map's iteration order, not pattern timestamps, so the
                // ten sessions shown are not chosen by time.
                recentPatterns.takeLast(10).forEach { pattern ->
                    appendLine("Sesión ${pattern.sessionId}:")
                    appendLine("  Duración: ${pattern.sessionDuration}ms")
                    appendLine("  Intensidad de acciones: ${String.format("%.2f", pattern.actionIntensity)}/min")
                    appendLine("  Intensidad de pantallas: ${String.format("%.2f", pattern.screenIntensity)}/min")
                    appendLine("  Tasa de error: ${String.format("%.2f", pattern.errorRate * 100)}%")
                    appendLine("")
                }
            }
            
            if (recentNavigation.isNotEmpty()) {
                appendLine("--- PATRONES DE NAVEGACIÓN ---")
                // These are the per-screen counters from updateNavigationPatterns, so the screen
                // name appears on the heading line and the ten most-viewed screens are listed.
                recentNavigation.sortedByDescending { it.totalScreens }.take(10).forEach { pattern ->
                    appendLine("${pattern.mostVisitedScreen}:")
                    appendLine("  Total de pantallas: ${pattern.totalScreens}")
                    appendLine("  Pantallas únicas: ${pattern.uniqueScreens}")
                    appendLine("  Tiempo promedio: ${String.format("%.2f", pattern.avgScreenTime)}ms")
                    appendLine("")
                }
            }
            
            if (recentFeatures.isNotEmpty()) {
                appendLine("--- PATRONES DE FUNCIONALIDADES ---")
                // Sorted by usageCount, so the ten most-used features are listed; ties keep the
                // order they had in the copied list.
                recentFeatures.sortedByDescending { it.usageCount }.take(10).forEach { pattern ->
                    appendLine("${pattern.featureName}:")
                    appendLine("  Uso total: ${pattern.usageCount}")
                    appendLine("  Éxitos: ${pattern.successCount}")
                    appendLine("  Fallos: ${pattern.failureCount}")
                    appendLine("  Tiempo promedio: ${String.format("%.2f", pattern.avgDuration)}ms")
                    appendLine("")
                }
            }
            
            if (recentErrors.isNotEmpty()) {
                appendLine("--- PATRONES DE ERRORES ---")
                // Error types are ranked by occurrences, and only the number of kept messages is
                // printed, never the text.
                recentErrors.sortedByDescending { it.count }.take(10).forEach { pattern ->
                    appendLine("${pattern.errorType}:")
                    appendLine("  Ocurrencias: ${pattern.count}")
                    // lastOccurred is epoch milliseconds set by updateErrorPatterns, so it is
                    // never 0 for an entry that exists.
                    appendLine("  Última ocurrencia: ${java.util.Date(pattern.lastOccurred)}")
                    appendLine("  Mensajes comunes: ${pattern.commonMessages.size}")
                    appendLine("")
                }
            }
        }
    }
    
    /**
     * Detener tracking de comportamiento
     */
    fun stopTracking() {
        // The scope is cancelled before the flag is cleared, so the loop stops even while it is
        // waiting in its delay; initialize must then build a new scope before launching again.
        trackingScope.cancel()
        // Sessions and aggregates are left in place, so stats and reports still work after
        // stopping and show trackingEnabled as false.
        isTrackingEnabled = false
        Log.d(TAG, "👤 Tracking de comportamiento detenido")
    }
    
    // Clases de datos para análisis de comportamiento
    data class UserSession(
        val sessionId: String,
        val startTime: Long,
        var endTime: Long?,
        val sessionType: SessionType,
        val userActions: MutableList<UserAction>,
        val screenViews: MutableList<ScreenView>,
        val featureUsage: MutableList<FeatureUsage>,
        val errors: MutableList<UserError>,
        var endReason: SessionEndReason? = null
    )
    
    /**
     * One entry per tracked action, stored in the session's userActions; context is kept exactly
     * as the caller gave it.
     */
    data class UserAction(
        val actionType: UserActionType,
        val target: String,
        val timestamp: Long,
        val context: Map<String, Any?>,
        val sessionId: String
    )
    
    /**
     * duration is the caller's viewDuration in milliseconds, or 0 when the caller did not give
     * one.
     */
    data class ScreenView(
        val screenName: String,
        val timestamp: Long,
        val duration: Long,
        val sessionId: String
    )
    
    /**
     * success feeds both the session's successRate and the cross-session success and failure
     * counters.
     */
    data class FeatureUsage(
        val featureName: String,
        val timestamp: Long,
        val duration: Long,
        val success: Boolean,
        val context: Map<String, Any?>,
        val sessionId: String
    )
    
    /**
     * Kept per session and counted in errorRate; the message also goes into the ErrorPattern for
     * its type.
     */
    data class UserError(
        val errorType: String,
        val errorMessage: String,
        val timestamp: Long,
        val context: Map<String, Any?>,
        val sessionId: String
    )
    
    /**
     * Built once per ended session by analyzeSessionBehavior; the intensity fields are per minute
     * and errorRate is a ratio between 0 and any positive value, not capped at 1.
     */
    data class BehaviorPattern(
        val sessionId: String,
        val sessionDuration: Long,
        val actionIntensity: Double,
        val screenIntensity: Double,
        val navigationPattern: NavigationPattern,
        val featurePattern: FeaturePattern,
        val errorRate: Double,
        val timestamp: Long
    )
    
    /**
     * Holds either a whole session's navigation summary or a single screen's counter from
     * updateNavigationPatterns, with mostVisitedScreen as the screen name in the latter case.
     */
    data class NavigationPattern(
        val totalScreens: Int,
        val uniqueScreens: Int,
        val avgScreenTime: Double,
        val screenSequence: List<String>,
        val mostVisitedScreen: String
    )
    
    /**
     * Per-session summary; successRate is a fraction from 0.0 to 1.0, and the averages are in
     * milliseconds.
     */
    data class FeaturePattern(
        val totalFeatures: Int,
        val uniqueFeatures: Int,
        val successRate: Double,
        val avgUsageTime: Double,
        val mostUsedFeature: String
    )
    
    data class UserJourney(
        val journeyId: String,
        val startTime: Long,
        val endTime: Long,
        val steps: List<JourneyStep>,
        val goal: String?,
        val success: Boolean
    )
    
    data class JourneyStep(
        val stepName: String,
        val timestamp: Long,
        val duration: Long,
        val success: Boolean
    )
    
    /**
     * Mutable fields are changed in place under a lock on the instance, so the map never needs
     * re-putting.
     */
    data class InteractionMetric(
        val actionType: UserActionType,
        val target: String,
        var count: Int,
        var totalTime: Long,
        var avgTime: Double,
        var lastUsed: Long
    )
    
    /**
     * Mutable in place; usageCount equals successCount plus failureCount, and avgDuration is
     * totalDuration divided by usageCount.
     */
    data class FeatureUsagePattern(
        val featureName: String,
        var usageCount: Int,
        var successCount: Int,
        var failureCount: Int,
        var totalDuration: Long,
        var avgDuration: Double,
        var lastUsed: Long
    )
    
    /**
     * commonMessages is changed in place and capped at 10 distinct texts by updateErrorPatterns.
     */
    data class ErrorPattern(
        val errorType: String,
        var count: Int,
        var lastOccurred: Long,
        val commonMessages: MutableList<String>
    )
    
    /**
     * A snapshot built by getBehaviorStats; avgSessionDuration counts only ended sessions and can
     * be NaN.
     */
    data class BehaviorStats(
        val totalSessions: Int,
        val activeSessions: Int,
        val avgSessionDuration: Double,
        val totalActions: Int,
        val totalScreenViews: Int,
        val totalFeatureUsage: Int,
        val totalErrors: Int,
        val uniqueBehaviorPatterns: Int,
        val trackingEnabled: Boolean
    )
    
    // Enums
    enum class SessionType {
        ACTIVE, BACKGROUND, PASSIVE
    }
    
    /**
     * Stored on the session and sent as "reason" in the session_end event; USER_INITIATED is the
     * default.
     */
    enum class SessionEndReason {
        USER_INITIATED, TIMEOUT, ERROR, SYSTEM_SHUTDOWN
    }
    
    /**
     * The enum name is part of the interactionMetrics key and is sent as "action_type" to
     * AnalyticsManager.
     */
    enum class UserActionType {
        CLICK, SWIPE, TAP, LONG_PRESS, SCROLL, ZOOM, INPUT, SELECT, NAVIGATE, SEARCH, FILTER, SORT
    }
}
