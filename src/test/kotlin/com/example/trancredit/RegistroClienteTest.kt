/*
 * Fills and submits the client registration form as the admin, then checks the result message, the
 * client search and the stub's client rows. A new client must be stored and found by search. A
 * taken email, a taken CUIL and a connection failure must each be refused without adding a row.
 */
package com.example.trancredit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistroClienteTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun abrirRegistro() {
        compose.ingresar("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Hola, Marta")
        compose.onNodeWithText("Registrar cliente").performClick()
        compose.esperarTexto("Localidad")
    }

    /**
     * Each field is scrolled to and cleared before typing, so a later call overwrites earlier
     * values instead of appending to them.
     */
    private fun completar(vararg campos: Pair<String, String>) = campos.forEach { (etiqueta, valor) ->
        compose.onNodeWithText(etiqueta).performScrollTo().performTextClearance()
        compose.onNodeWithText(etiqueta).performTextInput(valor)
    }

    private fun registrar(mensaje: String) {
        compose.onNodeWithText("Registrar").performScrollTo().performClick()
        compose.esperarTexto(mensaje)
    }

    private val nueva = arrayOf(
        "Nombre" to "Lucía", "Apellido" to "Fernández", "CUIL" to "27666666667", "Mail" to "lucia@correo.example",
        "Celular" to "2478555555", "Dirección" to "Mitre 10", "Localidad" to "Arrecifes", "Clave" to "lucia123"
    )

    @Test
    fun aNewClientIsSentAndListed() {
        abrirRegistro()
        completar(*nueva)
        registrar("Cliente enviado correctamente a Google Sheets")
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.esperarTexto("Clientes")
        compose.onNodeWithText("Clientes").performClick()
        compose.onNodeWithText("Buscar cliente").performTextInput("Fernández")
        compose.esperarTexto("Lucía Fernández")
        // The last stub row is the client just added, and the form's Celular value must land in
        // its telefono column.
        assertEquals("2478555555", stub.rows("clientes").last().optString("telefono"))
    }

    @Test
    fun aTakenEmailOrCuilOrANetworkErrorIsRefused() {
        abrirRegistro()
        val filas = stub.rows("clientes").size
        // Mail appears twice here; the later pair is typed last and wins. The upper-case address
        // must still match a registered one, so the email check ignores letter case.
        completar(*nueva, "Mail" to "ANA@correo.example")
        registrar("Este correo ya se encuentra registrado")
        // The CUIL written with dashes must still match a registered one, so the dashes do not
        // hide a taken CUIL.
        completar("Mail" to "otra@correo.example", "CUIL" to "27-22222222-3")
        registrar("Este correo o CUIL ya se encuentra registrado")
        // Neither refused attempt may add a row.
        assertEquals(filas, stub.rows("clientes").size)

        val base = System.getProperty("trancredit.scriptBase")
        System.setProperty("trancredit.scriptBase", "http://127.0.0.1:1")
        try {
            registrar("Error de conexión")
        } finally {
            System.setProperty("trancredit.scriptBase", base)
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
