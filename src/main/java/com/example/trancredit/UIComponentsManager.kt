/*
 * Keeps an in-memory catalog of named widget kinds, six by default, with a settings record per
 * name, and uses them to decorate Android views with accessibility flags, property animations,
 * hardware layers, and margins and padding from ResponsiveDesignManager. initialize must run first
 * with true, because it sets the flag that registerComponent checks before filling the registry
 * and the settings map. Each decorating method acts only when the flag is on and the name is
 * registered and enabled; all but the responsive one also require their own setting to be true.
 * The three createEnhanced factories call these methods in a fixed order. Registration, each
 * applied enhancement and each created view bump a named counter that is forwarded to
 * AnalyticsManager, and the stats, recommendations and report read the same three maps.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Gestor de componentes UI mejorados
 * Implementa componentes reutilizables con accesibilidad y performance optimizada
 */
object UIComponentsManager {

    private const val TAG = "UIComponentsManager"
    /**
     * Master switch, written only by initialize; registerComponent, setComponentEnabled and the
     * four apply methods return early while it is false, but lookups, stats, reports and metric
     * counting ignore it.
     */
    private var isUIComponentsEnabled = false
    /**
     * Main-thread scope with a SupervisorJob, so one failed child would not cancel its siblings;
     * in this object only shutdown uses it, by cancelling it.
     */
    private var componentsScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Keyed by short ids such as enhanced_button, not by UIComponent.name; the same ids key
     * componentConfigs, and a put with an existing id replaces the entry.
     */
    private val componentRegistry = ConcurrentHashMap<String, UIComponent>()
    /**
     * One counter per metric name, set to 1 on the first recordComponentMetric call for that name.
     */
    private val componentMetrics = ConcurrentHashMap<String, Int>()
    /**
     * Holds the flags the apply methods test; only setupDefaultComponentConfigs fills it, so a
     * component registered later under a new id has no entry and every config-gated apply method
     * skips it.
     */
    private val componentConfigs = ConcurrentHashMap<String, ComponentConfig>()

    /**
     * Category label; the report prints it by its enum name.
     */
    enum class ComponentType {
        BUTTON, INPUT, CARD, LIST, LOADING, DIALOG, NAVIGATION, LAYOUT
    }

    /**
     * Each value maps to exactly one private animation helper in applyAnimations.
     */
    enum class AnimationType {
        FADE_IN, FADE_OUT, SLIDE_IN, SCALE_IN, PULSE, SHAKE, BOUNCE
    }

    /**
     * Immutable entry; setComponentEnabled swaps in a copy rather than mutating, so a reference
     * obtained earlier from getComponent keeps its old isEnabled.
     */
    data class UIComponent(
        val name: String,
        val type: ComponentType,
        val description: String,
        val features: List<String>,
        val isEnabled: Boolean = true
    )

    /**
     * animationsEnabled, accessibilityEnabled and performanceOptimized each gate one apply method;
     * no flag gates the responsive config.
     */
    data class ComponentConfig(
        val componentName: String,
        val animationsEnabled: Boolean,
        val accessibilityEnabled: Boolean,
        val performanceOptimized: Boolean,
        val customizations: Map<String, Any>
    )

    data class UIComponentRecommendation(
        val type: UIComponentRecommendationType,
        val title: String,
        val description: String,
        val action: String,
        val priority: UIComponentPriority
    )

    enum class UIComponentRecommendationType {
        FEATURE, OPTIMIZATION, ACCESSIBILITY, PERFORMANCE
    }

    enum class UIComponentPriority {
        HIGH, MEDIUM, LOW
    }

    /**
     * Snapshot built by getUIComponentStats; disabledComponents is derived as total minus enabled
     * rather than counted separately.
     */
    data class UIComponentStats(
        val isUIComponentsEnabled: Boolean,
        val totalComponents: Int,
        val enabledComponents: Int,
        val disabledComponents: Int,
        val componentConfigsCount: Int,
        val metricsCount: Int
    )

    /**
     * Inicializa el gestor de componentes UI mejorados
     */
    fun initialize(context: Context, enableUIComponents: Boolean = false) {
        /**
         * The flag must be set before the calls below, because registerComponent returns
         * immediately while it is false and the defaults would never be stored.
         */
        this.isUIComponentsEnabled = enableUIComponents

        /**
         * With false nothing is registered and nothing is cleared, so entries from an earlier
         * enabled call stay in both maps.
         */
        if (isUIComponentsEnabled) {
            // Registrar componentes básicos
            registerDefaultComponents()

            // Configurar componentes por defecto
            setupDefaultComponentConfigs()

            Log.d(TAG, "🎨 UIComponentsManager inicializado")
        } else {
            Log.d(TAG, "🎨 UIComponentsManager inicializado en modo PRODUCTION")
        }
    }

    /**
     * Registra componentes por defecto
     */
    private fun registerDefaultComponents() {
        // Each call also bumps component_registered, so after initialize(…, true) on empty maps
        // that counter reads 6.
        registerComponent("enhanced_button", UIComponent(
            name = "Enhanced Button",
            type = ComponentType.BUTTON,
            description = "Botón con animaciones y estados mejorados",
            features = listOf("animations", "states", "accessibility"),
            isEnabled = true
        ))

        registerComponent("enhanced_input", UIComponent(
            name = "Enhanced Input",
            type = ComponentType.INPUT,
            description = "Campo de entrada con validación y feedback visual",
            features = listOf("validation", "feedback", "accessibility"),
            isEnabled = true
        ))

        registerComponent("enhanced_card", UIComponent(
            name = "Enhanced Card",
            type = ComponentType.CARD,
            description = "Tarjeta con animaciones y estados interactivos",
            features = listOf("animations", "interactions", "accessibility"),
            isEnabled = true
        ))

        registerComponent("enhanced_list", UIComponent(
            name = "Enhanced List",
            type = ComponentType.LIST,
            description = "Lista con animaciones de entrada y salida",
            features = listOf("animations", "performance", "accessibility"),
            isEnabled = true
        ))

        registerComponent("enhanced_loading", UIComponent(
            name = "Enhanced Loading",
            type = ComponentType.LOADING,
            description = "Indicador de carga con animaciones suaves",
            features = listOf("animations", "customizable", "accessibility"),
            isEnabled = true
        ))

        registerComponent("enhanced_dialog", UIComponent(
            name = "Enhanced Dialog",
            type = ComponentType.DIALOG,
            description = "Diálogo con animaciones y accesibilidad mejorada",
            features = listOf("animations", "accessibility", "keyboard_navigation"),
            isEnabled = true
        ))
    }

    /**
     * Configura configuraciones por defecto para componentes
     */
    private fun setupDefaultComponentConfigs() {
        // Written straight to the map with no flag check; the six keys match the registry ids
        // above, which lets isComponentEnabled and the config lookups refer to the same component.
        componentConfigs["enhanced_button"] = ComponentConfig(
            componentName = "enhanced_button",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "ripple_effect" to true,
                "elevation" to true,
                "state_animations" to true
            )
        )

        componentConfigs["enhanced_input"] = ComponentConfig(
            componentName = "enhanced_input",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "floating_label" to true,
                "error_indicators" to true,
                "auto_validation" to true
            )
        )

        componentConfigs["enhanced_card"] = ComponentConfig(
            componentName = "enhanced_card",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "hover_effects" to true,
                "click_animations" to true,
                "elevation_shadows" to true
            )
        )

        componentConfigs["enhanced_list"] = ComponentConfig(
            componentName = "enhanced_list",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "item_animations" to true,
                "scroll_indicators" to true,
                "pull_to_refresh" to true
            )
        )

        componentConfigs["enhanced_loading"] = ComponentConfig(
            componentName = "enhanced_loading",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "custom_animations" to true,
                "progress_text" to true,
                "cancellable" to true
            )
        )

        componentConfigs["enhanced_dialog"] = ComponentConfig(
            componentName = "enhanced_dialog",
            animationsEnabled = true,
            accessibilityEnabled = true,
            performanceOptimized = true,
            customizations = mapOf(
                "backdrop_blur" to true,
                "slide_animations" to true,
                "keyboard_handling" to true
            )
        )
    }

    /**
     * Registra un componente UI
     */
    fun registerComponent(name: String, component: UIComponent) {
        // Ignored before initialize(…, true), so nothing can be registered while the switch is
        // off.
        if (!isUIComponentsEnabled) return

        componentRegistry[name] = component

        // Counted only for accepted registrations, since the early return comes first.
        recordComponentMetric("component_registered")
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Componente registrado: $name")
    }

    /**
     * Obtiene un componente por nombre
     */
    fun getComponent(name: String): UIComponent? {
        // Null for unknown ids; works whether or not the manager is enabled.
        return componentRegistry[name]
    }

    /**
     * Verifica si un componente está habilitado
     */
    fun isComponentEnabled(name: String): Boolean {
        // Unknown ids count as disabled, which is why every apply method does nothing for names
        // never registered.
        return componentRegistry[name]?.isEnabled ?: false
    }

    /**
     * Habilita/deshabilita un componente
     */
    fun setComponentEnabled(name: String, enabled: Boolean) {
        if (!isUIComponentsEnabled) return

        val component = componentRegistry[name]
        // Only registered ids are touched; an unknown id produces no change, no analytics event
        // and no log.
        if (component != null) {
            componentRegistry[name] = component.copy(isEnabled = enabled)

            // Tracked even when enabled equals the current value, since no comparison is made.
            AnalyticsManager.trackEvent("component_toggled", mapOf(
                "component_name" to name,
                "enabled" to enabled
            ))

            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Componente $name ${if (enabled) "habilitado" else "deshabilitado"}")
        }
    }

    /**
     * Aplica mejoras de accesibilidad a una vista
     */
    fun applyAccessibilityEnhancements(view: View, componentName: String) {
        // Two gates in order, the global flag and then the registry's isEnabled for this id; the
        // config flag below is a third.
        if (!isUIComponentsEnabled || !isComponentEnabled(componentName)) return

        try {
            val config = componentConfigs[componentName]
            // A missing config gives null, and null == true is false, so nothing changes; when it
            // passes, an existing contentDescription is kept and only a null one gets the
            // placeholder "Componente <id>".
            if (config?.accessibilityEnabled == true) {
                // Configurar accesibilidad básica
                view.contentDescription = view.contentDescription ?: "Componente $componentName"

                // Configurar navegación por teclado
                view.isFocusable = true
                view.isClickable = true

                // Configurar accesibilidad para lectores de pantalla
                view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

                // Counted only when the config flag let the changes through.
                recordComponentMetric("accessibility_applied")
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Mejoras de accesibilidad aplicadas a $componentName")
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so the caller never sees a failure and the
            // metric after the failing step is not recorded.
            Log.e(TAG, "Error aplicando mejoras de accesibilidad: ${e.message}", e)
        }
    }

    /**
     * Aplica animaciones a una vista
     */
    fun applyAnimations(view: View, componentName: String, animationType: AnimationType) {
        if (!isUIComponentsEnabled || !isComponentEnabled(componentName)) return

        try {
            val config = componentConfigs[componentName]
            // The when covers every AnimationType, so each value runs exactly one helper.
            if (config?.animationsEnabled == true) {
                when (animationType) {
                    AnimationType.FADE_IN -> {
                        applyFadeInAnimation(view)
                    }
                    AnimationType.FADE_OUT -> {
                        applyFadeOutAnimation(view)
                    }
                    AnimationType.SLIDE_IN -> {
                        applySlideInAnimation(view)
                    }
                    AnimationType.SCALE_IN -> {
                        applyScaleInAnimation(view)
                    }
                    AnimationType.PULSE -> {
                        applyPulseAnimation(view)
                    }
                    AnimationType.SHAKE -> {
                        applyShakeAnimation(view)
                    }
                    AnimationType.BOUNCE -> {
                        applyBounceAnimation(view)
                    }
                }

                // Recorded once per call as soon as the animation starts, not when it ends, since
                // start() returns immediately.
                recordComponentMetric("animation_applied")
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Animación $animationType aplicada a $componentName")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error aplicando animación: ${e.message}", e)
        }
    }

    /**
     * Aplica animación fade in
     */
    private fun applyFadeInAnimation(view: View) {
        // Alpha is forced to 0 first so the fade always runs from invisible to opaque over 300 ms,
        // whatever the view's alpha was.
        view.alpha = 0f
        view.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }

    /**
     * Aplica animación fade out
     */
    private fun applyFadeOutAnimation(view: View) {
        // No start value is set, so it fades from the current alpha; a view already at 0.5 still
        // takes the full 300 ms to reach 0.
        view.animate()
            .alpha(0f)
            .setDuration(300)
            .start()
    }

    /**
     * Aplica animación slide in
     */
    private fun applySlideInAnimation(view: View) {
        // Starts one full width to the left; a view not yet laid out has width 0, so it starts in
        // place and does not move.
        view.translationX = -view.width.toFloat()
        view.animate()
            .translationX(0f)
            .setDuration(300)
            .start()
    }

    /**
     * Aplica animación scale in
     */
    private fun applyScaleInAnimation(view: View) {
        // Both axes are set to 0 first so the view grows from nothing to full size around its
        // pivot.
        view.scaleX = 0f
        view.scaleY = 0f
        view.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300)
            .start()
    }

    /**
     * Aplica animación pulse
     */
    private fun applyPulseAnimation(view: View) {
        // Two 150 ms steps chained by withEndAction: up to 1.1x, then back to 1x, 300 ms in all.
        view.animate()
            .scaleX(1.1f)
            .scaleY(1.1f)
            .setDuration(150)
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(150)
                    .start()
            }
            .start()
    }

    /**
     * Aplica animación shake
     */
    private fun applyShakeAnimation(view: View) {
        // Offsets are relative to the translation at call time, so a view already shifted shakes
        // around that point and ends back on it.
        val originalX = view.translationX
        // Four 50 ms steps, each started from the previous end action: +10, -10, +5, then back to
        // the original, 200 ms in total.
        view.animate()
            .translationX(originalX + 10f)
            .setDuration(50)
            .withEndAction {
                view.animate()
                    .translationX(originalX - 10f)
                    .setDuration(50)
                    .withEndAction {
                        view.animate()
                            .translationX(originalX + 5f)
                            .setDuration(50)
                            .withEndAction {
                                view.animate()
                                    .translationX(originalX)
                                    .setDuration(50)
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()
    }

    /**
     * Aplica animación bounce
     */
    private fun applyBounceAnimation(view: View) {
        // Four chained steps: 1.2x for 200 ms, 0.9x for 200 ms, 1.05x for 100 ms, then 1x for 100
        // ms, 600 ms in total, ending at normal size.
        view.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(200)
            .withEndAction {
                view.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(200)
                    .withEndAction {
                        view.animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(100)
                            .withEndAction {
                                view.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100)
                                    .start()
                            }
                            .start()
                    }
                    .start()
            }
            .start()
    }

    /**
     * Aplica optimizaciones de performance a una vista
     */
    fun optimizePerformance(view: View, componentName: String) {
        if (!isUIComponentsEnabled || !isComponentEnabled(componentName)) return

        try {
            val config = componentConfigs[componentName]
            // With the flag set, the view gets a hardware layer with no custom Paint and a
            // high-quality drawing cache.
            if (config?.performanceOptimized == true) {
                // Configurar hardware acceleration
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                // Configurar cache de drawing
                view.isDrawingCacheEnabled = true
                view.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

                // Configurar cache de drawing para listas
                if (view is ListView) {
                    view.isDrawingCacheEnabled = true
                }

                recordComponentMetric("performance_optimized")
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Optimizaciones de performance aplicadas a $componentName")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error optimizando performance: ${e.message}", e)
        }
    }

    /**
     * Aplica configuración responsiva a una vista
     */
    fun applyResponsiveConfig(view: View, componentName: String) {
        // Unlike the other apply methods it checks no ComponentConfig flag, only the global switch
        // and the registry.
        if (!isUIComponentsEnabled || !isComponentEnabled(componentName)) return

        try {
            // A null result from ResponsiveDesignManager leaves the view unchanged and records
            // nothing.
            val responsiveConfig = ResponsiveDesignManager.getCurrentLayoutConfig()

            // Aplicar configuración responsiva básica
            if (responsiveConfig != null) {
                // Ajustar márgenes
                val layoutParams = view.layoutParams
                // Margins change only when the view already has MarginLayoutParams; a view built
                // in code and not yet added to a parent has null layoutParams, so only padding is
                // applied.
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    // The same margin goes on all four sides in pixels; toInt() drops any
                    // fraction, so a margin of 12.8 becomes 12.
                    layoutParams.setMargins(
                        responsiveConfig.margin.toInt(),
                        responsiveConfig.margin.toInt(),
                        responsiveConfig.margin.toInt(),
                        responsiveConfig.margin.toInt()
                    )
                }

                // Ajustar padding
                view.setPadding(
                    responsiveConfig.padding.toInt(),
                    responsiveConfig.padding.toInt(),
                    responsiveConfig.padding.toInt(),
                    responsiveConfig.padding.toInt()
                )

                recordComponentMetric("responsive_config_applied")
                DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuración responsiva aplicada a $componentName")
            }
        } catch (e: Exception) {
            // Errors from the config lookup or the view calls are logged and swallowed, as in the
            // other apply methods.
            Log.e(TAG, "Error aplicando configuración responsiva: ${e.message}", e)
        }
    }

    /**
     * Crea un botón mejorado
     */
    fun createEnhancedButton(context: Context, text: String, onClick: () -> Unit): Button {
        // The button is built and returned in every case; the enhancements, the click listener and
        // the metric do not depend on each other.
        val button = Button(context).apply {
            this.text = text
        }

        // Repeats the guards each apply method checks itself, so with the switch off none of the
        // four calls is made.
        if (isUIComponentsEnabled && isComponentEnabled("enhanced_button")) {
            // Aplicar mejoras
            applyAccessibilityEnhancements(button, "enhanced_button")
            applyAnimations(button, "enhanced_button", AnimationType.FADE_IN)
            optimizePerformance(button, "enhanced_button")
            applyResponsiveConfig(button, "enhanced_button")
        }

        // Set outside the gate so the callback works even when enhancements are off.
        button.setOnClickListener { onClick() }

        // Counted on every call, with the switch on or off, because recordComponentMetric has no
        // flag check.
        recordComponentMetric("enhanced_button_created")
        return button
    }

    /**
     * Crea un input mejorado
     */
    fun createEnhancedInput(context: Context, hint: String): EditText {
        // Same pattern as the button, but with no listener and a slide-in animation.
        val input = EditText(context).apply {
            this.hint = hint
        }

        if (isUIComponentsEnabled && isComponentEnabled("enhanced_input")) {
            // Aplicar mejoras
            applyAccessibilityEnhancements(input, "enhanced_input")
            applyAnimations(input, "enhanced_input", AnimationType.SLIDE_IN)
            optimizePerformance(input, "enhanced_input")
            applyResponsiveConfig(input, "enhanced_input")
        }

        recordComponentMetric("enhanced_input_created")
        return input
    }

    /**
     * Crea una tarjeta mejorada
     */
    fun createEnhancedCard(context: Context): LinearLayout {
        // Returned empty, as a vertical LinearLayout with no children.
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        if (isUIComponentsEnabled && isComponentEnabled("enhanced_card")) {
            // Aplicar mejoras
            applyAccessibilityEnhancements(card, "enhanced_card")
            // SCALE_IN zeroes the scale first, so the card grows from nothing when the animation
            // plays.
            applyAnimations(card, "enhanced_card", AnimationType.SCALE_IN)
            optimizePerformance(card, "enhanced_card")
            applyResponsiveConfig(card, "enhanced_card")
        }

        recordComponentMetric("enhanced_card_created")
        return card
    }

    /**
     * Obtiene recomendaciones de componentes UI
     */
    fun getUIComponentRecommendations(): List<UIComponentRecommendation> {
        // Built fresh on each call from current state; an empty list means the switch is on and
        // every registered component is enabled.
        val recommendations = mutableListOf<UIComponentRecommendation>()

        if (!isUIComponentsEnabled) {
            recommendations.add(UIComponentRecommendation(
                type = UIComponentRecommendationType.FEATURE,
                title = "Habilitar Componentes UI Mejorados",
                description = "Los componentes UI mejorados están deshabilitados",
                action = "Habilitar UIComponentsManager en modo desarrollo",
                priority = UIComponentPriority.MEDIUM
            ))
        }

        // Verificar componentes deshabilitados
        val disabledComponents = componentRegistry.filter { !it.value.isEnabled }
        // Counts only registry entries whose isEnabled is false; with two such ids the description
        // reads "2 componentes están deshabilitados".
        if (disabledComponents.isNotEmpty()) {
            recommendations.add(UIComponentRecommendation(
                type = UIComponentRecommendationType.OPTIMIZATION,
                title = "Componentes Deshabilitados",
                description = "${disabledComponents.size} componentes están deshabilitados",
                action = "Revisar y habilitar componentes necesarios",
                priority = UIComponentPriority.LOW
            ))
        }

        return recommendations
    }

    /**
     * Registra métricas de componentes UI
     */
    private fun recordComponentMetric(metricName: String) {
        // A missing count is read as 0, so the first call stores 1 and the second stores 2.
        componentMetrics[metricName] = (componentMetrics[metricName] ?: 0) + 1

        // The event carries the updated count read back from the map, for example 3 on the third
        // call for the same name.
        AnalyticsManager.trackEvent("ui_component_metric", mapOf(
            "metric_name" to metricName,
            "count" to (componentMetrics[metricName] ?: 0)
        ))
    }

    /**
     * Obtiene estadísticas de componentes UI
     */
    fun getUIComponentStats(): UIComponentStats {
        // One pass counts enabled entries; six registered with one toggled off gives 6 total, 5
        // enabled and 1 disabled.
        val enabledComponents = componentRegistry.values.count { it.isEnabled }

        // metricsCount is the number of distinct metric names, not the sum of their counts.
        return UIComponentStats(
            isUIComponentsEnabled = isUIComponentsEnabled,
            totalComponents = componentRegistry.size,
            enabledComponents = enabledComponents,
            disabledComponents = componentRegistry.size - enabledComponents,
            componentConfigsCount = componentConfigs.size,
            metricsCount = componentMetrics.size
        )
    }

    /**
     * Genera reporte de componentes UI
     */
    fun generateUIComponentReport(): String {
        // Stats and recommendations are taken before the text is built, while the sections below
        // read the maps directly at that moment.
        val stats = getUIComponentStats()
        val recommendations = getUIComponentRecommendations()

        return buildString {
            appendLine("=== REPORTE DE COMPONENTES UI ===")
            // The date line holds raw epoch milliseconds, not a formatted date.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Componentes UI habilitados: ${stats.isUIComponentsEnabled}")
            appendLine("Total de componentes: ${stats.totalComponents}")
            appendLine("Componentes habilitados: ${stats.enabledComponents}")
            appendLine("Componentes deshabilitados: ${stats.disabledComponents}")
            appendLine("Configuraciones de componentes: ${stats.componentConfigsCount}")
            appendLine("Métricas registradas: ${stats.metricsCount}")
            appendLine()

            appendLine("--- COMPONENTES REGISTRADOS ---")
            // ConcurrentHashMap iteration order is unspecified, so components here and metrics
            // below may not appear in registration order.
            componentRegistry.forEach { (name, component) ->
                appendLine("$name: ${component.name} (${component.type.name})")
                appendLine("  Descripción: ${component.description}")
                appendLine("  Habilitado: ${component.isEnabled}")
                appendLine("  Características: ${component.features.joinToString(", ")}")
                appendLine()
            }

            appendLine("--- RECOMENDACIONES ---")
            recommendations.forEach { rec ->
                appendLine("${rec.priority}: ${rec.title}")
                appendLine("  ${rec.description}")
                appendLine("  Acción: ${rec.action}")
                appendLine()
            }

            appendLine("--- MÉTRICAS ---")
            componentMetrics.forEach { (metric, count) ->
                appendLine("$metric: $count")
            }
        }
    }

    /**
     * Limpia recursos
     */
    fun shutdown() {
        // Only the coroutine scope is cancelled; the flag, registry, configs and counters keep
        // their values.
        componentsScope.cancel()
        Log.d(TAG, "🎨 UIComponentsManager detenido")
    }
}
