/*
 * Calls each UI and debug singleton directly, without launching a screen, and pins the values it
 * returns. These objects keep state between calls, so each test initializes the object it uses
 * before anything else. Order within a test matters: the tablet check depends on updateScreenInfo
 * re-reading qualifiers that were changed after initialize, and the last debug check depends on
 * re-initializing with false.
 */
package com.example.trancredit

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ResponsiveDesignManager, UIComponentsManager, DebugManager, TestManager and IntegrationTestManager. */
@RunWith(RobolectricTestRunner::class)
class UiDebugObjectsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun responsiveDesignManagerSizesAPhoneAndATablet() {
        // 411×731 dp is a phone-sized screen, and the test expects a font size of 16 for it.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp")
        ResponsiveDesignManager.initialize(context, true)
        assertTrue(ResponsiveDesignManager.isPhone())
        assertEquals(16f, ResponsiveDesignManager.getCurrentLayoutConfig()!!.fontSize)
        // The new 800 dp width counts only after updateScreenInfo reads the configuration again,
        // and the icon size expected for a tablet is 36.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
        ResponsiveDesignManager.updateScreenInfo(context)
        assertTrue(ResponsiveDesignManager.isTablet())
        assertEquals(36f, ResponsiveDesignManager.getCurrentLayoutConfig()!!.iconSize)
    }

    @Test
    fun uiComponentsManagerBuildsAnAccessibleButton() {
        UIComponentsManager.initialize(context, true)
        var pulsado = false
        // The lambda must run on performClick, and the button is expected to be labelled with its
        // component id, enhanced_button.
        val boton = UIComponentsManager.createEnhancedButton(context, "Guardar") { pulsado = true }
        boton.performClick()
        assertTrue(pulsado)
        assertEquals("Componente enhanced_button", boton.contentDescription)
        // Once that id is disabled, the next button is expected to come without a content
        // description.
        UIComponentsManager.setComponentEnabled("enhanced_button", false)
        assertEquals(null, UIComponentsManager.createEnhancedButton(context, "Otro") {}.contentDescription)
    }

    @Test
    fun debugManagerKeepsPerformanceAndErrorRecords() {
        DebugManager.initialize(context, true)
        DebugManager.logPerformance("cargar_prestamos", 120)
        DebugManager.logError(IllegalStateException("sin datos"), "PrestamosScreen")
        // Metrics are a nested map keyed by operation name. A count of 1 after a single log
        // assumes no earlier cargar_prestamos record in this JVM.
        assertEquals(1, DebugManager.getPerformanceMetrics()["cargar_prestamos"]!!["count"])
        assertEquals("PrestamosScreen", DebugManager.getErrorHistory().last().context)
        assertTrue(DebugManager.exportLogs().contains("cargar_prestamos"))
        DebugManager.initialize(context, false)
        // Re-initializing with false switches export to a fixed notice instead of the logs.
        assertEquals("Debug mode no está habilitado", DebugManager.exportLogs())
    }

    @Test
    fun testManagerRunsItsSuites() = runTest {
        TestManager.initialize(true)
        val resultados = TestManager.runAllTests()
        // Six suites are expected, keyed by name, and the report's total must agree with that
        // count.
        assertEquals(6, resultados.size)
        assertTrue(resultados["ValidationManager"]!!.success)
        assertEquals(2, TestManager.runPerformanceTests().size)
        assertTrue(TestManager.generateTestReport().contains("Total de tests: 6"))
    }

    @Test
    fun integrationTestManagerRunsItsSuites() = runTest {
        IntegrationTestManager.initialize(true)
        val resultados = IntegrationTestManager.runAllIntegrationTests(context)
        // The integration suites receive the application context, and six results are expected
        // here as well.
        assertEquals(6, resultados.size)
        assertTrue(resultados["ValidationIntegration"]!!.success)
        assertFalse(IntegrationTestManager.generateIntegrationReport().isEmpty())
    }
}
