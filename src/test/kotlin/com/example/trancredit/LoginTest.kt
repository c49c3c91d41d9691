package com.example.trancredit

import androidx.compose.ui.test.hasText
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

    private fun ingresar(email: String, clave: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Clave").performTextInput(clave)
        compose.onNodeWithText("Ingresar").performClick()
    }

    private fun esperarTexto(texto: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnLoginAndBlankFieldsGiveMessage() {
        compose.onNodeWithText("Email").performTextInput("ana@correo.example")
        compose.onNodeWithText("Ingresar").performClick()
        compose.onNodeWithText("Ingrese email y clave").assertExists()
    }

    @Test
    fun loginReachesMenuAndLogoutReturnsToLogin() {
        ingresar("ana@correo.example", "ana123")
        esperarTexto("Hola, Ana")
        assertEquals("ana@correo.example", UsuarioGlobal.getUsuarioActual()?.email)
        compose.onNodeWithText("Cerrar sesión").performClick()
        esperarTexto("Ingresar")
        assertNull(UsuarioGlobal.getUsuarioActual())
        assertNull(CredencialesCache.get("ana@correo.example"))
    }

    @Test
    fun wrongClaveIsRefused() {
        ingresar("ana@correo.example", "otra")
        esperarTexto("Email o clave incorrectos")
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
            PrestamosCache.clear()
            FeriadosManager.limpiarCacheCompleto()
        }
    }
}
