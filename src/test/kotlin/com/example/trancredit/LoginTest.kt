package com.example.trancredit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
        compose.waitUntil(10_000) { PrestamosCache.get() != null && FeriadosManager.getDiasFeriados().isNotEmpty() }
        assertEquals(stub.rows("prestamos").map { it.getString("id") }, PrestamosCache.get()!!.map { it.id })
        assertEquals(stub.rows("feriados").size, FeriadosManager.getDiasFeriados().size)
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
