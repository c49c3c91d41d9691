/*
 * Covers the login screen of MainActivity and the global state it leaves behind: the user in
 * UsuarioGlobal, cached credentials, and the loans and holidays the app preloads at start. The
 * stub is started once for the class. Each test gets a fresh activity from the rule, but objects
 * such as UsuarioGlobal outlive it, which is why the wrong-clave test clears the user first. The
 * last two tests catch the menu's entry animation on a frozen compose clock and check the
 * activity's uncaught-exception handling.
 */
package com.example.trancredit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginAndBlankFieldsGiveMessage() {
        // Only the email is filled in; a blank clave is enough for the message, which is asserted
        // without waiting.
        compose.onNodeWithText("Email").performTextInput("ana@correo.example")
        compose.onNodeWithText("Ingresar").performClick()
        compose.onNodeWithText("Ingrese email y clave").assertExists()
    }

    @Test
    fun loginReachesMenuAndLogoutReturnsToLogin() {
        compose.ingresar("ana@correo.example", "ana123")
        compose.esperarTexto("Hola, Ana")
        assertEquals("ana@correo.example", UsuarioGlobal.getUsuarioActual()?.email)
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.esperarTexto("Ingresar")
        assertNull(UsuarioGlobal.getUsuarioActual())
        // Logging out also drops the cached credentials for that email.
        assertNull(CredencialesCache.get("ana@correo.example"))
    }

    @Test
    fun wrongClaveIsRefused() {
        UsuarioGlobal.setUsuario(null)
        compose.ingresar("ana@correo.example", "otra")
        compose.esperarTexto("Email o clave incorrectos")
        assertNull(UsuarioGlobal.getUsuarioActual())
    }

    @Test
    fun startPreloadsLoansAndHolidays() {
        // Waits on app state rather than on the screen, since both caches fill from the stub
        // without any login.
        compose.waitUntil(10_000) { PrestamosCache.get() != null && FeriadosManager.getDiasFeriados().isNotEmpty() }
        // The cached loans carry the same ids, in the same order, as the sheet rows.
        assertEquals(stub.rows("prestamos").map { it.getString("id") }, PrestamosCache.get()!!.map { it.id })
        assertEquals(stub.rows("feriados").size, FeriadosManager.getDiasFeriados().size)
    }

    @Test
    fun menuSlidesInWhenReturnedTo() {
        compose.ingresar("ana@correo.example", "ana123")
        compose.esperarTexto("Hola, Ana")
        compose.waitForIdle()
        val enReposo = compose.onNodeWithText("Hola, Ana", substring = true).fetchSemanticsNode().positionInRoot.y
        compose.onNodeWithText("Calculadora").performClick()
        compose.esperarTexto("Calcular")
        // With auto-advance off, time only moves through advanceTimeBy, so the menu can be caught
        // 150 ms into its animation after going back.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.mainClock.advanceTimeBy(150)
        // The menu enters from above, so part way through it is still higher than at rest.
        assertTrue(compose.onNodeWithText("Hola, Ana", substring = true).fetchSemanticsNode().positionInRoot.y < enReposo)
        // Turned back on so the rule's teardown does not run on a frozen clock.
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun uncaughtExceptionGoesOnToThePreviousHandler() {
        val antes = Thread.getDefaultUncaughtExceptionHandler()
        val recibidas = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> recibidas.add(e) }
        try {
            // The activity is recreated after the recording handler is set, so any handler it
            // installs finds that one as the previous handler; the error must reach the list
            // exactly once.
            compose.activityRule.scenario.recreate()
            val error = RuntimeException("sin capturar")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), error)
            assertEquals(listOf(error), recibidas)
        } finally {
            // Restores the JVM-wide handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(antes)
        }
    }

    companion object {
        lateinit var stub: stubs.AppsScriptStub

        @JvmStatic
        @BeforeClass
        fun startStub() {
            stub = TestStub.start()
        }
    }
}
