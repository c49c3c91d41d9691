/*
 * Reads the default display's metrics, sorts the screen into one of four size buckets, and serves
 * layout presets and scale factors for each size and orientation from one process-wide object.
 * Calling initialize with the flag set captures the screen once and fills eight presets keyed
 * "size_orientation". It also starts a coroutine on the main dispatcher that reads the resources
 * configuration about once a second and refreshes the screen info when the orientation changes.
 * The query, scaling, recommendation, stats and report methods all read the shared
 * currentScreenInfo and currentOrientation. shutdown cancels the scope, and a later initialize
 * rebuilds it.
 */
package com.example.trancredit

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Responsive Design Manager
 *
 * Este singleton proporciona:
 * - Detección de tamaño de pantalla
 * - Configuraciones responsivas
 * - Layout adaptativo
 * - Orientación dinámica
 * - Métricas de diseño responsivo
 * - Optimización por dispositivo
 * - Gestión de densidad de píxeles
 */
object ResponsiveDesignManager {

    /**
     * Tag shared by the Android Log calls and the DebugManager calls below.
     */
    private const val TAG = "ResponsiveDesignManager"

    // Configuración de responsive design
    private var isResponsiveDesignEnabled = false
    /**
     * A var so initialize can replace it once shutdown has cancelled it. With the Main dispatcher,
     * the polling loop and the updateScreenInfo calls it makes run on the main thread.
     */
    private var designScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Información de pantalla
    private var currentScreenInfo: ScreenInfo? = null
    /**
     * Starts as portrait whatever the device is doing. The first ScreenInfo built in initialize
     * therefore records portrait. If the device is really in landscape, the first poll sees the
     * difference and rebuilds the info.
     */
    private var currentOrientation = Configuration.ORIENTATION_PORTRAIT

    // Configuraciones responsivas
    private val screenConfigs = ConcurrentHashMap<String, ScreenConfig>()
    /**
     * Keyed by the lowercase ScreenSize name plus "_portrait" or "_landscape". It stays empty
     * unless initialize runs with the flag set. Repeated enabled calls overwrite the same eight
     * keys instead of adding more.
     */
    private val layoutConfigs = ConcurrentHashMap<String, LayoutConfig>()
    /**
     * Per-name counters raised by recordResponsiveMetric; their number is reported as metricsCount
     * and each entry is printed in the report.
     */
    private val responsiveMetrics = ConcurrentHashMap<String, Int>()

    /**
     * Inicializar el gestor de diseño responsivo
     */
    fun initialize(context: Context, enableResponsiveDesign: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!designScope.isActive) designScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        // getCurrentLayoutConfig checks this flag. A later call with false returns null from it
        // even if presets and screen info from an earlier enabled call are still held.
        isResponsiveDesignEnabled = enableResponsiveDesign

        // The disabled branch loads no presets and starts no monitor, but it also does not stop a
        // monitor or clear presets left by an earlier enabled call.
        if (isResponsiveDesignEnabled) {
            // Configurar información de pantalla inicial
            updateScreenInfo(context)

            // Configurar layouts por defecto
            setupDefaultLayoutConfigs()

            // Iniciar monitoreo de orientación
            startOrientationMonitoring(context)

            Log.d(TAG, "📱 ResponsiveDesignManager inicializado")
        } else {
            Log.d(TAG, "📱 ResponsiveDesignManager inicializado en modo PRODUCTION")
        }
    }

    /**
     * Actualizar información de pantalla
     */
    internal fun updateScreenInfo(context: Context) {
        // Any exception is logged and swallowed. If it comes before the assignment below, the
        // previous currentScreenInfo stays. If analytics throws after the assignment, the new info
        // is already stored.
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            // getMetrics fills the DisplayMetrics object in place; the fields are read from it
            // afterwards.
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            val density = displayMetrics.density
            val widthPx = displayMetrics.widthPixels
            val heightPx = displayMetrics.heightPixels
            // Converts pixels to dp by dividing by the density. For example, 1080 px at density
            // 2.625 gives about 411.4 dp.
            val widthDp = widthPx / density
            val heightDp = heightPx / density

            // The orientation comes from currentOrientation, not from the display metrics. That
            // field must therefore be updated before this method is called for a new orientation.
            currentScreenInfo = ScreenInfo(
                widthPx = widthPx,
                heightPx = heightPx,
                widthDp = widthDp,
                heightDp = heightDp,
                density = density,
                densityDpi = displayMetrics.densityDpi,
                screenSize = getScreenSize(widthDp, heightDp),
                orientation = currentOrientation
            )

            // Registrar métricas de pantalla
            AnalyticsManager.trackEvent("screen_info_updated", mapOf(
                "width_px" to widthPx,
                "height_px" to heightPx,
                "width_dp" to widthDp,
                "height_dp" to heightDp,
                "density" to density,
                "density_dpi" to displayMetrics.densityDpi,
                "screen_size" to getScreenSize(widthDp, heightDp).name,
                "orientation" to if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
            ))

            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG,
                "Información de pantalla actualizada: ${widthDp}x${heightDp}dp, ${getScreenSize(widthDp, heightDp).name}")

        } catch (e: Exception) {
            // Failures only reach the log; callers get no signal and keep the old state.
            Log.e(TAG, "Error actualizando información de pantalla: ${e.message}", e)
        }
    }

    /**
     * Obtener tamaño de pantalla
     */
    private fun getScreenSize(widthDp: Float, heightDp: Float): ScreenSize {
        // The longer side is checked against the larger bound and the shorter side against the
        // smaller one. For example, 411x731 dp becomes NORMAL and 600x960 dp becomes LARGE.
        val minDimension = minOf(widthDp, heightDp)
        // Using min and max makes the bucket independent of orientation. A 731x411 dp landscape
        // screen gets the same result as 411x731.
        val maxDimension = maxOf(widthDp, heightDp)

        // Buckets are tried from largest to smallest, and both bounds must hold. For example,
        // 1000x500 dp fails XLARGE because 500 < 720, but passes LARGE because 1000 >= 600 and 500
        // >= 480.
        return when {
            maxDimension >= 960 && minDimension >= 720 -> ScreenSize.XLARGE
            maxDimension >= 600 && minDimension >= 480 -> ScreenSize.LARGE
            // Anything failing this bound is SMALL. For example, 320x460 dp has a longer side of
            // 460 < 470, so it is SMALL even though the shorter side reaches 320.
            maxDimension >= 470 && minDimension >= 320 -> ScreenSize.NORMAL
            else -> ScreenSize.SMALL
        }
    }

    /**
     * Configurar layouts por defecto
     */
    private fun setupDefaultLayoutConfigs() {
        // Configuración para teléfonos pequeños
        layoutConfigs["small_portrait"] = LayoutConfig(
            screenSize = ScreenSize.SMALL,
            orientation = Configuration.ORIENTATION_PORTRAIT,
            columns = 1,
            itemSpacing = 8f,
            padding = 16f,
            margin = 8f,
            fontSize = 14f,
            iconSize = 24f,
            buttonHeight = 48f,
            listItemHeight = 56f
        )

        // Each landscape preset has one more column than the portrait preset of the same size, and
        // slightly smaller spacing, padding, margin, font, icon and heights. Here it is 2 columns
        // against 1, and 6 against 8 dp spacing.
        layoutConfigs["small_landscape"] = LayoutConfig(
            screenSize = ScreenSize.SMALL,
            orientation = Configuration.ORIENTATION_LANDSCAPE,
            columns = 2,
            itemSpacing = 6f,
            padding = 12f,
            margin = 6f,
            fontSize = 13f,
            iconSize = 22f,
            buttonHeight = 44f,
            listItemHeight = 52f
        )

        // Configuración para teléfonos normales
        layoutConfigs["normal_portrait"] = LayoutConfig(
            screenSize = ScreenSize.NORMAL,
            orientation = Configuration.ORIENTATION_PORTRAIT,
            columns = 1,
            itemSpacing = 12f,
            padding = 20f,
            margin = 10f,
            fontSize = 16f,
            iconSize = 28f,
            buttonHeight = 52f,
            listItemHeight = 64f
        )

        // The portrait presets grow with size, from 1 column and 14 sp text on SMALL up to 3
        // columns and 20 sp on XLARGE.
        layoutConfigs["normal_landscape"] = LayoutConfig(
            screenSize = ScreenSize.NORMAL,
            orientation = Configuration.ORIENTATION_LANDSCAPE,
            columns = 2,
            itemSpacing = 10f,
            padding = 16f,
            margin = 8f,
            fontSize = 15f,
            iconSize = 26f,
            buttonHeight = 48f,
            listItemHeight = 60f
        )

        // Configuración para tablets
        layoutConfigs["large_portrait"] = LayoutConfig(
            screenSize = ScreenSize.LARGE,
            orientation = Configuration.ORIENTATION_PORTRAIT,
            columns = 2,
            itemSpacing = 16f,
            padding = 24f,
            margin = 12f,
            fontSize = 18f,
            iconSize = 32f,
            buttonHeight = 56f,
            listItemHeight = 72f
        )

        // The key strings must match the format built in getCurrentLayoutConfig and
        // getLayoutConfig, or lookups return null.
        layoutConfigs["large_landscape"] = LayoutConfig(
            screenSize = ScreenSize.LARGE,
            orientation = Configuration.ORIENTATION_LANDSCAPE,
            columns = 3,
            itemSpacing = 14f,
            padding = 20f,
            margin = 10f,
            fontSize = 17f,
            iconSize = 30f,
            buttonHeight = 54f,
            listItemHeight = 68f
        )

        // Configuración para tablets grandes
        layoutConfigs["xlarge_portrait"] = LayoutConfig(
            screenSize = ScreenSize.XLARGE,
            orientation = Configuration.ORIENTATION_PORTRAIT,
            columns = 3,
            itemSpacing = 20f,
            padding = 32f,
            margin = 16f,
            fontSize = 20f,
            iconSize = 36f,
            buttonHeight = 64f,
            listItemHeight = 80f
        )

        // The widest preset has 4 columns. After this call the map holds eight entries, which is
        // what layoutConfigsCount reports.
        layoutConfigs["xlarge_landscape"] = LayoutConfig(
            screenSize = ScreenSize.XLARGE,
            orientation = Configuration.ORIENTATION_LANDSCAPE,
            columns = 4,
            itemSpacing = 18f,
            padding = 28f,
            margin = 14f,
            fontSize = 19f,
            iconSize = 34f,
            buttonHeight = 62f,
            listItemHeight = 78f
        )
    }

    /**
     * Iniciar monitoreo de orientación
     */
    private fun startOrientationMonitoring(context: Context) {
        // The loop holds the context passed to initialize and keeps running until shutdown cancels
        // designScope.
        designScope.launch {
            while (isActive) {
                try {
                    // Reads the orientation from the resources configuration, so a change is seen
                    // only when this context's resources reflect it.
                    val newOrientation = context.resources.configuration.orientation

                    // Screen info is rebuilt only on a change, not on every tick.
                    if (newOrientation != currentOrientation) {
                        // Assigned before updateScreenInfo, so the rebuilt ScreenInfo and its
                        // analytics event carry the new orientation.
                        currentOrientation = newOrientation
                        updateScreenInfo(context)

                        // Registrar cambio de orientación
                        AnalyticsManager.trackEvent("orientation_changed", mapOf(
                            "new_orientation" to if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
                            "screen_size" to (currentScreenInfo?.screenSize?.name ?: "unknown")
                        ))

                        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Orientación cambiada a: ${if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"}")
                    }

                    // A rotation can therefore take up to about one second to show in
                    // currentOrientation and currentScreenInfo.
                    delay(1000) // Verificar cada segundo

                } catch (e: Exception) {
                    Log.e(TAG, "Error monitoreando orientación: ${e.message}", e)
                    // A cancellation during delay(1000) is caught here too. This delay then throws
                    // again at once because the job is cancelled, so the coroutine still ends.
                    delay(5000) // Esperar más tiempo si hay error
                }
            }
        }
    }

    /**
     * Obtener configuración de layout actual
     */
    fun getCurrentLayoutConfig(): LayoutConfig? {
        // Returns null until an enabled initialize has stored screen info, and whenever the flag
        // is off.
        if (!isResponsiveDesignEnabled || currentScreenInfo == null) {
            return null
        }

        val screenSize = currentScreenInfo!!.screenSize
        val orientation = currentOrientation
        // For example, LARGE in landscape gives "large_landscape". Any orientation value other
        // than landscape, including undefined, maps to the portrait preset.
        val configKey = "${screenSize.name.lowercase()}_${if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"}"

        return layoutConfigs[configKey]
    }

    /**
     * Obtener configuración de layout por tamaño y orientación
     */
    fun getLayoutConfig(screenSize: ScreenSize, orientation: Int): LayoutConfig? {
        // Does not check the enabled flag; it returns null only when the presets were never
        // loaded.
        val configKey = "${screenSize.name.lowercase()}_${if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"}"
        return layoutConfigs[configKey]
    }

    /**
     * Calcular dimensiones responsivas
     */
    fun calculateResponsiveDimensions(baseWidth: Float, baseHeight: Float, screenSize: ScreenSize? = null): ResponsiveDimensions {
        // The size comes from the argument first, then the current screen, then NORMAL as a last
        // default.
        val targetScreenSize = screenSize ?: currentScreenInfo?.screenSize ?: ScreenSize.NORMAL
        // The preset only acts as a gate: without loaded presets the base values come back
        // unscaled. The preset's own numbers and the orientation do not affect the result.
        val config = getLayoutConfig(targetScreenSize, currentOrientation)

        if (config == null) {
            return ResponsiveDimensions(baseWidth, baseHeight)
        }

        // Calcular factor de escala basado en el tamaño de pantalla
        val scaleFactor = when (targetScreenSize) {
            // For example, a base of 100x50 on LARGE becomes 120x60, and on SMALL becomes 80x40.
            ScreenSize.SMALL -> 0.8f
            ScreenSize.NORMAL -> 1.0f
            ScreenSize.LARGE -> 1.2f
            ScreenSize.XLARGE -> 1.4f
        }

        return ResponsiveDimensions(
            width = baseWidth * scaleFactor,
            height = baseHeight * scaleFactor
        )
    }

    /**
     * Calcular espaciado responsivo
     */
    fun calculateResponsiveSpacing(baseSpacing: Float, screenSize: ScreenSize? = null): Float {
        // Unlike calculateResponsiveDimensions, nothing here depends on loaded presets, so scaling
        // applies even when the manager is disabled. For example, a base of 16 on XLARGE becomes
        // 22.4.
        val targetScreenSize = screenSize ?: currentScreenInfo?.screenSize ?: ScreenSize.NORMAL

        val scaleFactor = when (targetScreenSize) {
            ScreenSize.SMALL -> 0.8f
            ScreenSize.NORMAL -> 1.0f
            ScreenSize.LARGE -> 1.2f
            ScreenSize.XLARGE -> 1.4f
        }

        return baseSpacing * scaleFactor
    }

    /**
     * Calcular tamaño de fuente responsivo
     */
    fun calculateResponsiveFontSize(baseFontSize: Float, screenSize: ScreenSize? = null): Float {
        val targetScreenSize = screenSize ?: currentScreenInfo?.screenSize ?: ScreenSize.NORMAL

        // Font factors span a narrower range than spacing. For example, 14 sp on SMALL becomes
        // 12.6, and on XLARGE 16.8.
        val scaleFactor = when (targetScreenSize) {
            ScreenSize.SMALL -> 0.9f
            ScreenSize.NORMAL -> 1.0f
            ScreenSize.LARGE -> 1.1f
            ScreenSize.XLARGE -> 1.2f
        }

        return baseFontSize * scaleFactor
    }

    /**
     * Verificar si es una tablet
     */
    fun isTablet(): Boolean {
        // With no screen info the value is null, so isTablet and isPhone both return false.
        return currentScreenInfo?.screenSize in listOf(ScreenSize.LARGE, ScreenSize.XLARGE)
    }

    /**
     * Verificar si es un teléfono
     */
    fun isPhone(): Boolean {
        return currentScreenInfo?.screenSize in listOf(ScreenSize.SMALL, ScreenSize.NORMAL)
    }

    /**
     * Verificar si está en landscape
     */
    fun isLandscape(): Boolean {
        // An orientation other than landscape or portrait, such as undefined, makes isLandscape
        // and isPortrait both false.
        return currentOrientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Verificar si está en portrait
     */
    fun isPortrait(): Boolean {
        return currentOrientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Obtener recomendaciones de optimización
     */
    fun getResponsiveDesignRecommendations(): List<ResponsiveDesignRecommendation> {
        val recommendations = mutableListOf<ResponsiveDesignRecommendation>()

        // No screen info means no recommendations; the empty list is returned as is.
        if (currentScreenInfo == null) {
            return recommendations
        }

        val screenSize = currentScreenInfo!!.screenSize
        val orientation = currentOrientation

        // Recomendaciones basadas en el tamaño de pantalla
        when {
            // Only the first matching branch runs, so at most one recommendation is returned.
            // SMALL landscape lands here, XLARGE portrait on the next branch, and LARGE or XLARGE
            // landscape on the last.
            screenSize == ScreenSize.SMALL && orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                recommendations.add(ResponsiveDesignRecommendation(
                    type = ResponsiveDesignRecommendationType.LAYOUT,
                    title = "Optimizar Layout para Pantalla Pequeña",
                    description = "Considera usar menos columnas y espaciado reducido en landscape",
                    action = "Usar 1 columna y espaciado de 6dp",
                    priority = ResponsiveDesignPriority.MEDIUM
                ))
            }
            screenSize == ScreenSize.XLARGE && orientation == Configuration.ORIENTATION_PORTRAIT -> {
                recommendations.add(ResponsiveDesignRecommendation(
                    type = ResponsiveDesignRecommendationType.LAYOUT,
                    title = "Aprovechar Pantalla Grande",
                    description = "Puedes usar más columnas y espaciado generoso en tablets",
                    action = "Usar 3 columnas y espaciado de 20dp",
                    priority = ResponsiveDesignPriority.LOW
                ))
            }
            // Recomendaciones generales
            isTablet() && isLandscape() -> {
                // isTablet covers LARGE and XLARGE, and this branch needs landscape. XLARGE
                // portrait has already been taken by the branch above.
                recommendations.add(ResponsiveDesignRecommendation(
                    type = ResponsiveDesignRecommendationType.NAVIGATION,
                    title = "Optimizar Navegación para Tablet Landscape",
                    description = "Considera usar navegación lateral o tabs para mejor uso del espacio",
                    action = "Implementar navegación lateral",
                    priority = ResponsiveDesignPriority.MEDIUM
                ))
            }
        }

        return recommendations
    }

    /**
     * Registrar métrica de diseño responsivo
     */
    private fun recordResponsiveMetric(metricName: String) {
        // A name not seen before counts from 0, so the first call stores 1, and the event sends
        // that stored count.
        val currentCount = responsiveMetrics[metricName] ?: 0
        responsiveMetrics[metricName] = currentCount + 1

        // Registrar en analytics
        AnalyticsManager.trackEvent("responsive_design_metric", mapOf(
            "metric_name" to metricName,
            "count" to (responsiveMetrics[metricName] ?: 0)
        ))
    }

    /**
     * Obtener estadísticas del gestor responsivo
     */
    fun getResponsiveDesignStats(): ResponsiveDesignStats {
        // A snapshot built from the current fields. Any orientation other than landscape is
        // reported as the string "portrait".
        return ResponsiveDesignStats(
            isResponsiveDesignEnabled = isResponsiveDesignEnabled,
            currentScreenSize = currentScreenInfo?.screenSize?.name ?: "unknown",
            currentOrientation = if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            isTablet = isTablet(),
            isPhone = isPhone(),
            isLandscape = isLandscape(),
            isPortrait = isPortrait(),
            layoutConfigsCount = layoutConfigs.size,
            metricsCount = responsiveMetrics.size
        )
    }

    /**
     * Generar reporte de diseño responsivo
     */
    fun generateResponsiveDesignReport(): String {
        // Gathers stats, recommendations and the current preset first, then formats them as plain
        // text.
        val stats = getResponsiveDesignStats()
        val recommendations = getResponsiveDesignRecommendations()
        val currentConfig = getCurrentLayoutConfig()

        return buildString {
            appendLine("=== REPORTE DE DISEÑO RESPONSIVO ===")
            // Written as raw epoch milliseconds, not as a formatted date.
            appendLine("Fecha: ${System.currentTimeMillis()}")
            appendLine("Diseño responsivo habilitado: ${stats.isResponsiveDesignEnabled}")
            appendLine("Tamaño de pantalla actual: ${stats.currentScreenSize}")
            appendLine("Orientación actual: ${stats.currentOrientation}")
            appendLine("Es tablet: ${stats.isTablet}")
            appendLine("Es phone: ${stats.isPhone}")
            appendLine("Configuraciones de layout: ${stats.layoutConfigsCount}")
            appendLine("Métricas registradas: ${stats.metricsCount}")
            appendLine()

            // The preset section appears only when the manager is enabled and screen info exists.
            if (currentConfig != null) {
                appendLine("--- CONFIGURACIÓN ACTUAL ---")
                appendLine("Columnas: ${currentConfig.columns}")
                appendLine("Espaciado de items: ${currentConfig.itemSpacing}dp")
                appendLine("Padding: ${currentConfig.padding}dp")
                appendLine("Margen: ${currentConfig.margin}dp")
                appendLine("Tamaño de fuente: ${currentConfig.fontSize}sp")
                appendLine("Tamaño de icono: ${currentConfig.iconSize}dp")
                appendLine("Altura de botón: ${currentConfig.buttonHeight}dp")
                appendLine("Altura de item de lista: ${currentConfig.listItemHeight}dp")
                appendLine()
            }

            appendLine("--- RECOMENDACIONES ---")
            for (recommendation in recommendations) {
                appendLine("${recommendation.priority}: ${recommendation.title}")
                appendLine("  ${recommendation.description}")
                appendLine("  Acción: ${recommendation.action}")
                appendLine()
            }

            appendLine("--- MÉTRICAS ---")
            // Iteration order over the ConcurrentHashMap is not specified, so the metric lines may
            // appear in any order.
            for ((metricName, count) in responsiveMetrics) {
                appendLine("$metricName: $count")
            }
        }
    }

    /**
     * Apagar el gestor de diseño responsivo
     */
    fun shutdown() {
        // Only the polling coroutine stops. The flag, screen info and presets are kept, so queries
        // keep returning the last values after shutdown.
        designScope.cancel()
        Log.d(TAG, "📱 ResponsiveDesignManager detenido")
    }

    // Clases de datos responsivas

    data class ScreenInfo(
        val widthPx: Int,
        val heightPx: Int,
        val widthDp: Float,
        val heightDp: Float,
        val density: Float,
        val densityDpi: Int,
        val screenSize: ScreenSize,
        val orientation: Int
    )

    data class ScreenConfig(
        val screenSize: ScreenSize,
        val orientation: Int,
        val density: Float,
        val widthDp: Float,
        val heightDp: Float
    )

    /**
     * orientation holds a Configuration.ORIENTATION_* constant. The report prints the numeric
     * fields with dp, and the font size with sp.
     */
    data class LayoutConfig(
        val screenSize: ScreenSize,
        val orientation: Int,
        val columns: Int,
        val itemSpacing: Float,
        val padding: Float,
        val margin: Float,
        val fontSize: Float,
        val iconSize: Float,
        val buttonHeight: Float,
        val listItemHeight: Float
    )

    /**
     * Width and height after scaling, or the unchanged base values when no preset is loaded.
     */
    data class ResponsiveDimensions(
        val width: Float,
        val height: Float
    )

    data class ResponsiveDesignRecommendation(
        val type: ResponsiveDesignRecommendationType,
        val title: String,
        val description: String,
        val action: String,
        val priority: ResponsiveDesignPriority
    )

    /**
     * String fields carry the size name or "unknown", and "landscape" or "portrait"; the counts
     * are map sizes taken when the stats are built.
     */
    data class ResponsiveDesignStats(
        val isResponsiveDesignEnabled: Boolean,
        val currentScreenSize: String,
        val currentOrientation: String,
        val isTablet: Boolean,
        val isPhone: Boolean,
        val isLandscape: Boolean,
        val isPortrait: Boolean,
        val layoutConfigsCount: Int,
        val metricsCount: Int
    )

    // Enums responsivas

    enum class ScreenSize {
        // Declared from smallest to largest, matching the threshold order in getScreenSize. The
        // lowercase name is the first half of each preset key.
        SMALL, NORMAL, LARGE, XLARGE
    }

    enum class ResponsiveDesignRecommendationType {
        /**
         * getResponsiveDesignRecommendations produces LAYOUT for the two size cases and NAVIGATION
         * for tablet landscape.
         */
        LAYOUT, NAVIGATION, TYPOGRAPHY, SPACING
    }

    enum class ResponsiveDesignPriority {
        /**
         * The report prints the priority by name. The SMALL landscape and tablet landscape advice
         * use MEDIUM, and XLARGE portrait uses LOW.
         */
        HIGH, MEDIUM, LOW
    }
}
