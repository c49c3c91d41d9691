/*
 * Keeps one shared registry of named insight, prediction and recommendation configurations, and
 * builds Insight and Prediction records for those names on request or on a timer. initialize must
 * run first with enableInsights true: it fills the three config maps and starts the background
 * loop, and until then generateInsight and generatePrediction return failure results. A request
 * looks up its name in a config map, then dispatches on the name to a generator on the IO
 * dispatcher that builds the record from fixed literals. The record is then appended to a per-name
 * cache list, counted in the atomic counters and reported as an analytics event. The timer loop,
 * getInsightsStats, configureInsights and shutdown all read and write the same object-level
 * fields.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Insights Manager para TranCredit
 * 
 * Gestiona insights, predicciones y configuraciones de recomendaciones
 */
object InsightsManager {
    
    /**
     * Shared log tag for every Log call and DebugManager.log call in this object, so all of its
     * output can be filtered under one name.
     */
    private const val TAG = "InsightsManager"
    
    // Configuración
    internal var isInsightsEnabled = false
    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its other children. It is
     * a var because shutdown cancels it for good, and initialize builds a new scope when it finds
     * this one inactive.
     */
    private var insightsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuraciones de insights
    private val insightConfigs = ConcurrentHashMap<String, InsightConfig>()
    /**
     * Keyed by prediction name, and each key equals its config's name field.
     * generateAllPredictions walks the values and passes config.name back into generatePrediction,
     * which looks the name up here again.
     */
    private val predictionConfigs = ConcurrentHashMap<String, PredictionConfig>()
    /**
     * Filled by setupRecommendations. In this object its size is read only by getInsightsStats, as
     * recommendationsCount.
     */
    private val recommendationConfigs = ConcurrentHashMap<String, RecommendationConfig>()
    
    // Cache de insights y predicciones
    private val insights = ConcurrentHashMap<String, MutableList<Insight>>()
    /**
     * Each key holds a Collections.synchronizedList created lazily by getOrPut on first use. Every
     * successful generatePrediction appends one entry, and nothing in this object removes entries,
     * so each timer round adds one record per enabled name.
     */
    private val predictions = ConcurrentHashMap<String, MutableList<Prediction>>()
    private val recommendations = ConcurrentHashMap<String, MutableList<Recommendation>>()
    
    // Contadores y estadísticas
    private val totalInsights = AtomicLong(0)
    /**
     * Incremented once per successful generatePrediction, after the record has been stored in the
     * cache list. AtomicLong lets the timer loop and direct callers increment it concurrently.
     */
    private val totalPredictions = AtomicLong(0)
    /**
     * Reported by getInsightsStats. No method shown here increments it, so it reads 0 unless
     * changed from elsewhere.
     */
    private val totalRecommendations = AtomicLong(0)
    /**
     * Shared failure counter: the catch blocks of both generateInsight and generatePrediction add
     * to it, so it cannot tell insight failures from prediction failures.
     */
    private val insightsErrors = AtomicLong(0)
    
    // Configuración de insights
    private val isRealTimeEnabled = AtomicBoolean(false)
    /**
     * Read at the top of every timer-loop iteration. Once the loop sees false, the coroutine ends,
     * and setting the flag back to true does not restart it; only another startAutoGeneration
     * call, through initialize, does.
     */
    internal val isAutoGenerationEnabled = AtomicBoolean(true)
    /**
     * Milliseconds; 300_000 ms = 300 s = 5 minutes. The loop reads it at each delay, so a change
     * made by configureInsights applies from the next wait, not to a wait already in progress.
     */
    internal var generationInterval = 300_000L // 5 minutos
    /**
     * Written by configureInsights. Each Prediction takes its horizon from its own
     * PredictionConfig.horizon, not from this field.
     */
    private var predictionHorizon = 30L // 30 días
    
    /**
     * Configuración de insight
     */
    data class InsightConfig(
        val name: String,
        val title: String,
        val category: InsightCategory,
        val type: InsightType,
        val isEnabled: Boolean,
        val description: String
    )
    
    /**
     * Configuración de predicción
     */
    data class PredictionConfig(
        val name: String,
        val title: String,
        val category: PredictionCategory,
        val type: PredictionType,
        val horizon: Long,
        val isEnabled: Boolean,
        val description: String
    )
    
    /**
     * Configuración de recomendación
     */
    data class RecommendationConfig(
        val name: String,
        val title: String,
        val category: RecommendationCategory,
        val type: RecommendationType,
        val priority: RecommendationPriority,
        val isEnabled: Boolean,
        val description: String
    )
    
    /**
     * Categorías de insights
     */
    enum class InsightCategory {
        BUSINESS,       // Negocio
        SYSTEM,         // Sistema
        USER,           // Usuario
        PERFORMANCE     // Performance
    }
    
    /**
     * Tipos de insights
     */
    enum class InsightType {
        TREND,          // Tendencia
        PATTERN,        // Patrón
        BEHAVIOR,       // Comportamiento
        OPTIMIZATION,   // Optimización
        PERFORMANCE,    // Performance
        ANALYSIS,       // Análisis
        ENGAGEMENT,     // Engagement
        RETENTION       // Retención
    }
    
    /**
     * Categorías de predicciones
     */
    enum class PredictionCategory {
        BUSINESS,       // Negocio
        SYSTEM,         // Sistema
        USER,           // Usuario
        PERFORMANCE     // Performance
    }
    
    /**
     * Tipos de predicciones
     */
    enum class PredictionType {
        DEMAND,         // Demanda
        FORECAST,       // Pronóstico
        CHURN,          // Abandono
        REVENUE,        // Ingresos
        LOAD,           // Carga
        ERROR,          // Error
        ACTIVITY        // Actividad
    }
    
    /**
     * Categorías de recomendaciones
     */
    enum class RecommendationCategory {
        BUSINESS,       // Negocio
        SYSTEM,         // Sistema
        USER,           // Usuario
        PERFORMANCE     // Performance
    }
    
    /**
     * Tipos de recomendaciones
     */
    enum class RecommendationType {
        OPTIMIZATION,   // Optimización
        STRATEGY,       // Estrategia
        RETENTION,      // Retención
        GROWTH,         // Crecimiento
        PREVENTION,     // Prevención
        EXPERIENCE,     // Experiencia
        ENGAGEMENT      // Engagement
    }
    
    /**
     * Prioridades de recomendaciones
     */
    enum class RecommendationPriority {
        /**
         * Declared in ascending urgency, so ordinal and compareTo rank LOW below MEDIUM below HIGH
         * below CRITICAL. Reordering the entries would change any such comparison.
         */
        LOW,            // Baja
        MEDIUM,         // Media
        HIGH,           // Alta
        CRITICAL        // Crítica
    }
    
    /**
     * Insight generado
     */
    data class Insight(
        val name: String,
        val title: String,
        val category: InsightCategory,
        val type: InsightType,
        val summary: String,
        val details: String,
        val confidence: Double,
        val impact: InsightImpact,
        val recommendations: List<String>,
        val timestamp: Long
    )
    
    /**
     * Impacto del insight
     */
    enum class InsightImpact {
        /**
         * Same ascending order as RecommendationPriority, so an impact can be compared by ordinal,
         * with LOW lowest and CRITICAL highest.
         */
        LOW,            // Bajo
        MEDIUM,         // Medio
        HIGH,           // Alto
        CRITICAL        // Crítico
    }
    
    /**
     * Predicción
     */
    data class Prediction(
        val name: String,
        val title: String,
        val category: PredictionCategory,
        val type: PredictionType,
        val value: Double,
        val unit: String,
        val horizon: Long,
        val confidence: Double,
        val details: String,
        val timestamp: Long
    )
    
    /**
     * Recomendación
     */
    data class Recommendation(
        val name: String,
        val title: String,
        val category: RecommendationCategory,
        val type: RecommendationType,
        val priority: RecommendationPriority,
        val description: String,
        val impact: String,
        val effort: String,
        val timestamp: Long
    )
    
    /**
     * Resultado de generación de insight
     */
    data class InsightResult(
        val success: Boolean,
        val insightId: String,
        val insight: Insight? = null,
        val error: String? = null
    )
    
    /**
     * Resultado de predicción
     */
    data class PredictionResult(
        val success: Boolean,
        val predictionId: String,
        val prediction: Prediction? = null,
        val error: String? = null
    )
    
    /**
     * Estadísticas de insights
     */
    data class InsightsStats(
        val isInsightsEnabled: Boolean,
        val totalInsights: Long,
        val totalPredictions: Long,
        val totalRecommendations: Long,
        val insightsErrors: Long,
        val insightsCount: Int,
        val predictionsCount: Int,
        val recommendationsCount: Int,
        val isRealTimeEnabled: Boolean,
        val isAutoGenerationEnabled: Boolean
    )
    
    /**
     * Inicializa el manager de insights
     */
    fun initialize(context: Context, enableInsights: Boolean = false) {
        /**
         * Stored before the branch because generateInsight and generatePrediction test this flag
         * first. With false, every request fails with "Insights disabled", and the config maps
         * keep whatever an earlier initialize put there.
         */
        this.isInsightsEnabled = enableInsights
        
        /**
         * Order matters: the configs must be in place before the loop starts. Otherwise the first
         * round would find empty maps and generate nothing.
         */
        if (isInsightsEnabled) {
            // Each setup call writes fixed keys with plain map assignment, so calling initialize
            // again overwrites the same entries instead of duplicating them.
            setupInsights()
            setupPredictions()
            setupRecommendations()
            // After shutdown the scope's job is cancelled, so isActive is false and a fresh scope
            // with a new SupervisorJob replaces it. Launching into the cancelled scope would give
            // a coroutine that is cancelled at once and never runs the loop.
            if (!insightsScope.isActive) insightsScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            // Every call launches its own loop coroutine. Two initialize calls on the same live
            // scope therefore give two loops that both run each interval.
            startAutoGeneration()
            Log.d(TAG, "🔮 InsightsManager inicializado")
        } else {
            // Only logs. No configs are loaded and no loop starts, so getInsightsStats reports
            // zero counts unless an earlier enabled initialize already filled the maps.
            Log.d(TAG, "🔮 InsightsManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura insights predefinidos
     */
    private fun setupInsights() {
        // Insights de negocio
        insightConfigs["loan_trend_insight"] = InsightConfig(
            "loan_trend_insight",
            "Insight de Tendencia de Préstamos",
            InsightCategory.BUSINESS,
            InsightType.TREND,
            true,
            "Analiza tendencias en préstamos"
        )
        
        // Every key set in this method must match a branch in performInsightGeneration and in its
        // specific generator. A key with no matching branch still succeeds, but it gets the
        // createDefaultInsight placeholder.
        insightConfigs["payment_pattern_insight"] = InsightConfig(
            "payment_pattern_insight",
            "Insight de Patrón de Pagos",
            InsightCategory.BUSINESS,
            InsightType.PATTERN,
            true,
            "Identifica patrones en pagos"
        )
        
        insightConfigs["client_behavior_insight"] = InsightConfig(
            "client_behavior_insight",
            "Insight de Comportamiento del Cliente",
            InsightCategory.BUSINESS,
            InsightType.BEHAVIOR,
            true,
            "Analiza comportamiento del cliente"
        )
        
        insightConfigs["revenue_optimization_insight"] = InsightConfig(
            "revenue_optimization_insight",
            "Insight de Optimización de Ingresos",
            InsightCategory.BUSINESS,
            InsightType.OPTIMIZATION,
            true,
            "Identifica oportunidades de optimización de ingresos"
        )
        
        // Insights del sistema
        insightConfigs["performance_insight"] = InsightConfig(
            "performance_insight",
            "Insight de Performance",
            InsightCategory.SYSTEM,
            InsightType.PERFORMANCE,
            true,
            "Analiza performance del sistema"
        )
        
        insightConfigs["error_analysis_insight"] = InsightConfig(
            "error_analysis_insight",
            "Insight de Análisis de Errores",
            InsightCategory.SYSTEM,
            InsightType.ANALYSIS,
            true,
            "Analiza patrones de errores"
        )
        
        // Insights del usuario
        insightConfigs["user_engagement_insight"] = InsightConfig(
            "user_engagement_insight",
            "Insight de Engagement del Usuario",
            InsightCategory.USER,
            InsightType.ENGAGEMENT,
            true,
            "Analiza engagement del usuario"
        )
        
        insightConfigs["user_retention_insight"] = InsightConfig(
            "user_retention_insight",
            "Insight de Retención del Usuario",
            InsightCategory.USER,
            InsightType.RETENTION,
            true,
            "Analiza retención del usuario"
        )
    }
    
    /**
     * Configura predicciones predefinidas
     */
    private fun setupPredictions() {
        // Predicciones de negocio
        predictionConfigs["loan_demand_prediction"] = PredictionConfig(
            "loan_demand_prediction",
            "Predicción de Demanda de Préstamos",
            PredictionCategory.BUSINESS,
            PredictionType.DEMAND,
            30L,
            true,
            "Predice la demanda futura de préstamos"
        )
        
        // Horizon is the fourth constructor argument and is copied unchanged into every Prediction
        // built for this name. The values used here are 30, 90, 7 and 14, matching the day-based
        // wording in the generators' details texts.
        predictionConfigs["payment_forecast"] = PredictionConfig(
            "payment_forecast",
            "Pronóstico de Pagos",
            PredictionCategory.BUSINESS,
            PredictionType.FORECAST,
            30L,
            true,
            "Pronostica pagos futuros"
        )
        
        // The churn and revenue configs use a 90 horizon, so their predictions carry horizon 90,
        // while the system configs below use 7.
        predictionConfigs["client_churn_prediction"] = PredictionConfig(
            "client_churn_prediction",
            "Predicción de Abandono de Clientes",
            PredictionCategory.BUSINESS,
            PredictionType.CHURN,
            90L,
            true,
            "Predice clientes en riesgo de abandono"
        )
        
        predictionConfigs["revenue_forecast"] = PredictionConfig(
            "revenue_forecast",
            "Pronóstico de Ingresos",
            PredictionCategory.BUSINESS,
            PredictionType.REVENUE,
            90L,
            true,
            "Pronostica ingresos futuros"
        )
        
        // Predicciones del sistema
        predictionConfigs["system_load_prediction"] = PredictionConfig(
            "system_load_prediction",
            "Predicción de Carga del Sistema",
            PredictionCategory.SYSTEM,
            PredictionType.LOAD,
            7L,
            true,
            "Predice la carga futura del sistema"
        )
        
        predictionConfigs["error_prediction"] = PredictionConfig(
            "error_prediction",
            "Predicción de Errores",
            PredictionCategory.SYSTEM,
            PredictionType.ERROR,
            7L,
            true,
            "Predice posibles errores del sistema"
        )
        
        // Predicciones del usuario
        predictionConfigs["user_activity_prediction"] = PredictionConfig(
            "user_activity_prediction",
            "Predicción de Actividad del Usuario",
            PredictionCategory.USER,
            PredictionType.ACTIVITY,
            14L,
            true,
            "Predice actividad futura del usuario"
        )
    }
    
    /**
     * Configura recomendaciones predefinidas
     */
    private fun setupRecommendations() {
        // Recomendaciones de negocio
        recommendationConfigs["loan_optimization"] = RecommendationConfig(
            "loan_optimization",
            "Optimización de Préstamos",
            RecommendationCategory.BUSINESS,
            RecommendationType.OPTIMIZATION,
            RecommendationPriority.HIGH,
            true,
            "Recomendaciones para optimizar préstamos"
        )
        
        // Recommendation configs are registered only. No method in this object builds
        // Recommendation records from them or fills the recommendations cache.
        recommendationConfigs["payment_strategy"] = RecommendationConfig(
            "payment_strategy",
            "Estrategia de Pagos",
            RecommendationCategory.BUSINESS,
            RecommendationType.STRATEGY,
            RecommendationPriority.MEDIUM,
            true,
            "Recomendaciones para estrategia de pagos"
        )
        
        recommendationConfigs["client_retention"] = RecommendationConfig(
            "client_retention",
            "Retención de Clientes",
            RecommendationCategory.BUSINESS,
            RecommendationType.RETENTION,
            RecommendationPriority.HIGH,
            true,
            "Recomendaciones para retener clientes"
        )
        
        recommendationConfigs["revenue_growth"] = RecommendationConfig(
            "revenue_growth",
            "Crecimiento de Ingresos",
            RecommendationCategory.BUSINESS,
            RecommendationType.GROWTH,
            RecommendationPriority.HIGH,
            true,
            "Recomendaciones para crecimiento de ingresos"
        )
        
        // Recomendaciones del sistema
        recommendationConfigs["performance_optimization"] = RecommendationConfig(
            "performance_optimization",
            "Optimización de Performance",
            RecommendationCategory.SYSTEM,
            RecommendationType.OPTIMIZATION,
            RecommendationPriority.MEDIUM,
            true,
            "Recomendaciones para optimizar performance"
        )
        
        recommendationConfigs["error_prevention"] = RecommendationConfig(
            "error_prevention",
            "Prevención de Errores",
            RecommendationCategory.SYSTEM,
            RecommendationType.PREVENTION,
            RecommendationPriority.HIGH,
            true,
            "Recomendaciones para prevenir errores"
        )
        
        // Recomendaciones del usuario
        recommendationConfigs["user_experience"] = RecommendationConfig(
            "user_experience",
            "Experiencia del Usuario",
            RecommendationCategory.USER,
            RecommendationType.EXPERIENCE,
            RecommendationPriority.MEDIUM,
            true,
            "Recomendaciones para mejorar experiencia del usuario"
        )
        
        recommendationConfigs["user_engagement"] = RecommendationConfig(
            "user_engagement",
            "Engagement del Usuario",
            RecommendationCategory.USER,
            RecommendationType.ENGAGEMENT,
            RecommendationPriority.MEDIUM,
            true,
            "Recomendaciones para mejorar engagement"
        )
    }
    
    /**
     * Genera un insight
     */
    suspend fun generateInsight(
        insightName: String,
        parameters: Map<String, Any?> = emptyMap()
    ): InsightResult {
        // Checked before the config lookup, so while disabled even a known name fails, with an
        // empty insightId and this fixed message.
        if (!isInsightsEnabled) {
            return InsightResult(false, "", null, "Insights disabled")
        }
        
        val config = insightConfigs[insightName]
        // An unknown name and a config with isEnabled false give the same failure, and nothing is
        // counted as an error, because the try block is never entered.
        if (config == null || !config.isEnabled) {
            return InsightResult(false, "", null, "Insight not found or disabled: $insightName")
        }
        
        // Everything from id creation to the analytics call is inside the try, so any Exception
        // from those steps becomes a failure result instead of propagating to the caller.
        return try {
            // The id goes only into the InsightResult. The stored Insight does not carry it, so
            // the cached record cannot be matched back to this id.
            val insightId = generateInsightId()
            // Taken before generation, so the event timestamp can be slightly earlier than
            // insight.timestamp, which the generator reads separately.
            val timestamp = System.currentTimeMillis()
            
            // Generar insight
            val insight = performInsightGeneration(insightName, config, parameters)
            
            // Almacenar insight
            insights.getOrPut(insightName) { Collections.synchronizedList(mutableListOf()) }.add(insight)
            
            // Actualizar estadísticas
            totalInsights.incrementAndGet()
            
            // Log del insight
            AnalyticsManager.trackEvent("insight_generated", mapOf(
                "insight_name" to insightName,
                "category" to config.category.toString(),
                "type" to config.type.toString(),
                "timestamp" to timestamp
            ))
            
            // Reached only if trackEvent returns normally. If it throws, the catch runs after the
            // insight was already cached and counted, so one call can raise both totalInsights and
            // insightsErrors and still report failure.
            InsightResult(true, insightId, insight, null)
            
        } catch (e: Exception) {
            // Logs the message together with the exception, so the stack trace reaches logcat
            // while the caller gets only the message text.
            Log.e(TAG, "Error generando insight $insightName: ${e.message}", e)
            insightsErrors.incrementAndGet()
            
            // Failure results always have an empty insightId and no insight. The error string is
            // prefixed, for example "Insight generation failed: " followed by e.message, which may
            // print as null.
            InsightResult(false, "", null, "Insight generation failed: ${e.message}")
        }
    }
    
    /**
     * Realiza la generación del insight
     */
    private suspend fun performInsightGeneration(
        insightName: String,
        config: InsightConfig,
        parameters: Map<String, Any?>
    ): Insight {
        // Moves the generator call onto the IO dispatcher, suspending the caller until the Insight
        // is built, so callers on any dispatcher get the same behaviour.
        return withContext(Dispatchers.IO) {
            // Dispatch is by exact name string. Each branch's generator checks the name again, so
            // a record is built in both places only when the key matches; anything else falls
            // through to createDefaultInsight.
            when (insightName) {
                "loan_trend_insight" -> generateTrendInsight(insightName, config, parameters)
                "payment_pattern_insight" -> generatePatternInsight(insightName, config, parameters)
                "client_behavior_insight" -> generateBehaviorInsight(insightName, config, parameters)
                "revenue_optimization_insight" -> generateOptimizationInsight(insightName, config, parameters)
                "performance_insight" -> generatePerformanceInsight(insightName, config, parameters)
                "error_analysis_insight" -> generateAnalysisInsight(insightName, config, parameters)
                "user_engagement_insight" -> generateEngagementInsight(insightName, config, parameters)
                "user_retention_insight" -> generateRetentionInsight(insightName, config, parameters)
                else -> createDefaultInsight(insightName, config)
            }
        }
    }
    
    /**
     * Genera insight de tendencia
     */
    internal fun generateTrendInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Builds the record only from config and fixed literals; the parameters map is not
        // consulted. Confidence is on a 0–100 scale here, for example 85.0 rather than 0.85.
        return when (insightName) {
            "loan_trend_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Los préstamos han aumentado un 15% en el último mes",
                details = "La tendencia muestra un crecimiento constante en la demanda de préstamos",
                confidence = 85.0,
                impact = InsightImpact.MEDIUM,
                recommendations = listOf("Considerar aumentar la capacidad de préstamos", "Optimizar el proceso de aprobación"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de patrón
     */
    internal fun generatePatternInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Any other name passed in gets the default insight, so calling this generator directly
        // with a mismatched name still returns a record instead of failing. This record carries
        // impact HIGH and confidence 92.0.
        return when (insightName) {
            "payment_pattern_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Los pagos se concentran en los primeros 15 días del mes",
                details = "El 70% de los pagos se realizan en la primera quincena",
                confidence = 92.0,
                impact = InsightImpact.HIGH,
                recommendations = listOf("Optimizar la gestión de flujo de caja", "Considerar incentivos para pagos tempranos"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de comportamiento
     */
    internal fun generateBehaviorInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Title, category and type always come from the config passed in. If a caller pairs this
        // name with another config, the record mixes that config's metadata with these fixed
        // texts.
        return when (insightName) {
            "client_behavior_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Los clientes premium tienen mayor tasa de pago puntual",
                details = "El 95% de los clientes premium pagan a tiempo vs 78% de clientes estándar",
                confidence = 88.0,
                impact = InsightImpact.HIGH,
                recommendations = listOf("Desarrollar programa de clientes premium", "Mejorar servicios para clientes estándar"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de optimización
     */
    internal fun generateOptimizationInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Returns the lowest confidence of the named generators, 75.0, which equals the default
        // insight's confidence. Confidence alone therefore cannot tell this record from a
        // placeholder.
        return when (insightName) {
            "revenue_optimization_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Oportunidad de aumentar ingresos en 12%",
                details = "Optimizando tasas de interés y términos de pago",
                confidence = 75.0,
                impact = InsightImpact.HIGH,
                recommendations = listOf("Ajustar tasas de interés según perfil de riesgo", "Implementar planes de pago flexibles"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de performance
     */
    internal fun generatePerformanceInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Of the named generators, this one and the trend, analysis and engagement generators
        // report MEDIUM impact; the pattern, behavior, optimization and retention generators
        // report HIGH.
        return when (insightName) {
            "performance_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Performance del sistema estable con mejoras en respuesta",
                details = "Tiempo de respuesta promedio reducido en 20%",
                confidence = 90.0,
                impact = InsightImpact.MEDIUM,
                recommendations = listOf("Continuar monitoreo de performance", "Implementar optimizaciones adicionales"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de análisis
     */
    internal fun generateAnalysisInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // The percentages in the details text (60, 25 and 15) add up to 100. They are fixed text
        // and are not derived from stored data.
        return when (insightName) {
            "error_analysis_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Errores principalmente relacionados con validación de datos",
                details = "El 60% de los errores son de validación, 25% de red, 15% otros",
                confidence = 85.0,
                impact = InsightImpact.MEDIUM,
                recommendations = listOf("Mejorar validación de datos de entrada", "Implementar retry automático para errores de red"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de engagement
     */
    internal fun generateEngagementInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Reads the clock on every call, so two records for this name differ only in timestamp.
        // The cache list holds them in insertion order.
        return when (insightName) {
            "user_engagement_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Engagement del usuario aumentó 25% con nuevas funcionalidades",
                details = "Tiempo promedio de sesión aumentó de 8 a 10 minutos",
                confidence = 82.0,
                impact = InsightImpact.MEDIUM,
                recommendations = listOf("Continuar desarrollando funcionalidades útiles", "Implementar gamificación"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Genera insight de retención
     */
    internal fun generateRetentionInsight(insightName: String, config: InsightConfig, parameters: Map<String, Any?>): Insight {
        // Last named insight generator. Its name is the final explicit branch in
        // performInsightGeneration before the else fallback.
        return when (insightName) {
            "user_retention_insight" -> Insight(
                name = insightName,
                title = config.title,
                category = config.category,
                type = config.type,
                summary = "Tasa de retención mejoró a 85% en el último trimestre",
                details = "Mejora del 12% comparado con el trimestre anterior",
                confidence = 88.0,
                impact = InsightImpact.HIGH,
                recommendations = listOf("Mantener estrategias actuales", "Implementar programa de fidelización"),
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultInsight(insightName, config)
        }
    }
    
    /**
     * Crea un insight por defecto
     */
    private fun createDefaultInsight(insightName: String, config: InsightConfig): Insight {
        // Fallback for names with no specific branch. It still uses the caller's config for title,
        // category and type, so the record is labelled correctly even though its text is generic.
        return Insight(
            name = insightName,
            title = config.title,
            category = config.category,
            type = config.type,
            summary = "Insight generado automáticamente",
            details = "Análisis detallado del insight",
            confidence = 75.0,
            impact = InsightImpact.MEDIUM,
            recommendations = listOf("Recomendación general"),
            timestamp = System.currentTimeMillis()
        )
    }
    
    /**
     * Genera una predicción
     */
    suspend fun generatePrediction(
        predictionName: String,
        parameters: Map<String, Any?> = emptyMap()
    ): PredictionResult {
        // Mirrors generateInsight: the global flag is checked first, and disabled requests return
        // an empty predictionId without touching any counter.
        if (!isInsightsEnabled) {
            return PredictionResult(false, "", null, "Insights disabled")
        }
        
        val config = predictionConfigs[predictionName]
        // A missing name and a disabled config share one message. Neither path increments
        // insightsErrors, because both return before the try block.
        if (config == null || !config.isEnabled) {
            return PredictionResult(false, "", null, "Prediction not found or disabled: $predictionName")
        }
        
        // Same sequence as generateInsight: build the id, generate, append to the per-name list,
        // increment totalPredictions, then track the event. The order decides what has already
        // happened if a later step throws.
        return try {
            val predictionId = generatePredictionId()
            val timestamp = System.currentTimeMillis()
            
            // Generar predicción
            val prediction = performPredictionGeneration(predictionName, config, parameters)
            
            // Almacenar predicción
            predictions.getOrPut(predictionName) { Collections.synchronizedList(mutableListOf()) }.add(prediction)
            
            // Actualizar estadísticas
            totalPredictions.incrementAndGet()
            
            // Log de la predicción
            AnalyticsManager.trackEvent("prediction_generated", mapOf(
                "prediction_name" to predictionName,
                "category" to config.category.toString(),
                "type" to config.type.toString(),
                "timestamp" to timestamp
            ))
            
            // Success requires every earlier step, including trackEvent, to complete. Otherwise
            // the catch below counts an error even if the prediction was already cached.
            PredictionResult(true, predictionId, prediction, null)
            
        } catch (e: Exception) {
            // Both failure paths, insight and prediction, feed the same insightsErrors counter.
            // Only this log message and the returned error string tell them apart.
            Log.e(TAG, "Error generando predicción $predictionName: ${e.message}", e)
            insightsErrors.incrementAndGet()
            
            // As with insights, a failed result carries no prediction and an empty id. The caller
            // must check success before reading prediction.
            PredictionResult(false, "", null, "Prediction generation failed: ${e.message}")
        }
    }
    
    /**
     * Realiza la generación de la predicción
     */
    private suspend fun performPredictionGeneration(
        predictionName: String,
        config: PredictionConfig,
        parameters: Map<String, Any?>
    ): Prediction {
        // Runs the generator on the IO dispatcher, so it can be called from any coroutine context.
        return withContext(Dispatchers.IO) {
            // The keys here must stay in step with setupPredictions and with each generator's own
            // when branch. A new key added only to setupPredictions gets the default prediction
            // with value 100.0.
            when (predictionName) {
                "loan_demand_prediction" -> generateDemandPrediction(predictionName, config, parameters)
                "payment_forecast" -> generateForecastPrediction(predictionName, config, parameters)
                "client_churn_prediction" -> generateChurnPrediction(predictionName, config, parameters)
                "revenue_forecast" -> generateRevenuePrediction(predictionName, config, parameters)
                "system_load_prediction" -> generateLoadPrediction(predictionName, config, parameters)
                "error_prediction" -> generateErrorPrediction(predictionName, config, parameters)
                "user_activity_prediction" -> generateActivityPrediction(predictionName, config, parameters)
                else -> createDefaultPrediction(predictionName, config)
            }
        }
    }
    
    /**
     * Genera predicción de demanda
     */
    internal fun generateDemandPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Value and unit come from fixed literals, for example 175.0 with unit "préstamos".
        // Horizon is copied from config, giving 30 for the registered config.
        return when (predictionName) {
            "loan_demand_prediction" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 175.0,
                unit = "préstamos",
                horizon = config.horizon,
                confidence = 82.0,
                details = "Se espera un aumento del 17% en la demanda de préstamos",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de pronóstico
     */
    internal fun generateForecastPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Value 2100000.0 with unit "ARS". The details text gives the same figure with thousand
        // separators, so changing one without the other makes them disagree.
        return when (predictionName) {
            "payment_forecast" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 2100000.0,
                unit = "ARS",
                horizon = config.horizon,
                confidence = 85.0,
                details = "Se pronostica recibir $2,100,000 en pagos el próximo mes",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de abandono
     */
    internal fun generateChurnPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Value 8.0 matches the count of 8 in the details text. Its horizon is 90, taken from the
        // registered config.
        return when (predictionName) {
            "client_churn_prediction" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 8.0,
                unit = "clientes",
                horizon = config.horizon,
                confidence = 78.0,
                details = "Se identifican 8 clientes en riesgo de abandono",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de ingresos
     */
    internal fun generateRevenuePrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Revenue uses horizon 90 from its config and a fixed value of 2500000.0 in unit "ARS".
        return when (predictionName) {
            "revenue_forecast" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 2500000.0,
                unit = "ARS",
                horizon = config.horizon,
                confidence = 80.0,
                details = "Se pronostica generar $2,500,000 en ingresos el próximo trimestre",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de carga
     */
    internal fun generateLoadPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Value 75.0 in unit "%" means 75 percent. Horizon 7 comes from the config, matching "la
        // próxima semana" in the details text.
        return when (predictionName) {
            "system_load_prediction" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 75.0,
                unit = "%",
                horizon = config.horizon,
                confidence = 85.0,
                details = "Se espera una carga del sistema del 75% la próxima semana",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de errores
     */
    internal fun generateErrorPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Value 3.0 with unit "errores" and confidence 70.0, the lowest confidence among the named
        // prediction generators.
        return when (predictionName) {
            "error_prediction" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 3.0,
                unit = "errores",
                horizon = config.horizon,
                confidence = 70.0,
                details = "Se predicen 3 errores críticos la próxima semana",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Genera predicción de actividad
     */
    internal fun generateActivityPrediction(predictionName: String, config: PredictionConfig, parameters: Map<String, Any?>): Prediction {
        // Horizon 14 from the config matches the two-week wording of the details text. The value
        // is fixed at 35.0 users.
        return when (predictionName) {
            "user_activity_prediction" -> Prediction(
                name = predictionName,
                title = config.title,
                category = config.category,
                type = config.type,
                value = 35.0,
                unit = "usuarios",
                horizon = config.horizon,
                confidence = 88.0,
                details = "Se esperan 35 usuarios activos en las próximas 2 semanas",
                timestamp = System.currentTimeMillis()
            )
            else -> createDefaultPrediction(predictionName, config)
        }
    }
    
    /**
     * Crea una predicción por defecto
     */
    private fun createDefaultPrediction(predictionName: String, config: PredictionConfig): Prediction {
        // Fallback for names with no specific branch: value 100.0 in unit "unidades", confidence
        // 75.0, and horizon still taken from the caller's config.
        return Prediction(
            name = predictionName,
            title = config.title,
            category = config.category,
            type = config.type,
            value = 100.0,
            unit = "unidades",
            horizon = config.horizon,
            confidence = 75.0,
            details = "Predicción generada automáticamente",
            timestamp = System.currentTimeMillis()
        )
    }
    
    /**
     * Inicia la generación automática
     */
    private fun startAutoGeneration() {
        // Runs on the IO-backed scope, so shutdown's cancel ends it. Because the scope uses a
        // SupervisorJob, an exception here ends only this loop, not the scope.
        insightsScope.launch {
            // The flag is tested only here. If it is turned off during the delay, one more round
            // still runs after the wait before the loop exits.
            while (isAutoGenerationEnabled.get()) {
                // The first round runs one full interval after startAutoGeneration, not
                // immediately; with the default 300_000 that is 5 minutes after initialize. delay
                // is also where cancellation usually takes effect.
                delay(generationInterval)
                
                // Generar insights automáticamente
                generateAllInsights()
                
                // Generar predicciones automáticamente
                generateAllPredictions()
            }
        }
    }
    
    /**
     * Genera todos los insights
     */
    internal suspend fun generateAllInsights() {
        // generateInsight already catches its own exceptions, so this catch mainly guards the
        // filter, the iteration and the DebugManager call.
        try {
            // Iterates a filtered copy of the current values, so configs added or replaced
            // meanwhile may or may not be included in this round. Each generateInsight call is
            // awaited in turn, not in parallel.
            insightConfigs.values.filter { it.isEnabled }.forEach { config ->
                generateInsight(config.name)
            }
            
            // Logged after every pass, even when some generateInsight calls returned failure
            // results, because those results are not inspected.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Insights generados automáticamente")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error generando insights: ${e.message}", e)
        }
    }
    
    /**
     * Genera todas las predicciones
     */
    internal suspend fun generateAllPredictions() {
        try {
            // Same pattern as generateAllInsights. generatePrediction rechecks isInsightsEnabled
            // and each config's isEnabled, so this filter does not by itself decide what is
            // generated.
            predictionConfigs.values.filter { it.isEnabled }.forEach { config ->
                generatePrediction(config.name)
            }
            
            // Reached even if the map is empty or every prediction failed. It only marks that the
            // pass finished.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Predicciones generadas automáticamente")
            
        } catch (e: Exception) {
            // Catches failures outside the individual generatePrediction calls, so one bad round
            // does not end the timer loop.
            Log.e(TAG, "Error generando predicciones: ${e.message}", e)
        }
    }
    
    /**
     * Genera ID único para insight
     */
    private fun generateInsightId(): String {
        // Format is "insight_", the current epoch milliseconds, "_", then a number from 1000 to
        // 9999 inclusive, which is 9000 possible suffixes. Uniqueness is not checked, so two ids
        // made in the same millisecond can match.
        return "insight_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Genera ID único para predicción
     */
    private fun generatePredictionId(): String {
        // Same scheme as generateInsightId with a "prediction_" prefix, so insight and prediction
        // ids never collide with each other.
        return "prediction_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
    
    /**
     * Obtiene estadísticas de insights
     */
    fun getInsightsStats(): InsightsStats {
        // The three Count fields are config-map sizes, not numbers of generated records. After an
        // enabled initialize they read 8 insights, 7 predictions and 8 recommendations; the totals
        // come from the atomic counters.
        return InsightsStats(
            isInsightsEnabled = isInsightsEnabled,
            totalInsights = totalInsights.get(),
            totalPredictions = totalPredictions.get(),
            totalRecommendations = totalRecommendations.get(),
            insightsErrors = insightsErrors.get(),
            insightsCount = insightConfigs.size,
            predictionsCount = predictionConfigs.size,
            recommendationsCount = recommendationConfigs.size,
            isRealTimeEnabled = isRealTimeEnabled.get(),
            isAutoGenerationEnabled = isAutoGenerationEnabled.get()
        )
    }
    
    /**
     * Configura insights
     */
    fun configureInsights(
        realTimeEnabled: Boolean = false,
        autoGenerationEnabled: Boolean = true,
        generationInterval: Long = 5 * 60 * 1000L,
        predictionHorizon: Long = 30L
    ) {
        // Stored only. In this object the real-time flag is read back solely by getInsightsStats.
        isRealTimeEnabled.set(realTimeEnabled)
        // Setting false stops a running loop at its next check. Setting true does not restart a
        // loop that has already ended; that needs initialize.
        isAutoGenerationEnabled.set(autoGenerationEnabled)
        // Actualizar intervalo de generación
        this.generationInterval = generationInterval
        // Actualizar horizonte de predicción
        this.predictionHorizon = predictionHorizon
        
        // The new values are logged through DebugManager only after all four fields have been
        // written.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración de insights actualizada")
    }
    
    /**
     * Limpia recursos del manager
     */
    fun shutdown() {
        // Cancels the scope's job, which ends the timer loop. Configs, caches, counters and
        // isInsightsEnabled are left as they are, so direct generate calls still work and a later
        // initialize recreates the scope.
        insightsScope.cancel()
        
        // Logged right after cancel returns. Coroutines of the scope may still be finishing their
        // cancellation at this point.
        Log.d(TAG, "🔮 InsightsManager detenido")
    }
}
