/*
 * Drives the loans screen through MainActivity against a stub started once for the class, and
 * reads the stub's rows to confirm what the screen wrote. Each test logs in, opens the loans tab,
 * and checks either the lists by state or a write: a payment, its undo, a refused update,
 * transfers and advances. The loans cache is shared between tests and emptied after each one.
 */
package com.example.trancredit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrestamosTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the greeting before tapping the tab, then for the Activos prefix, which shows
     * whatever the count is.
     */
    private fun abrirPrestamos(email: String, clave: String) {
        compose.ingresar(email, clave)
        compose.esperarTexto("Hola,")
        compose.onNodeWithText("Préstamos").performClick()
        compose.esperarTexto("Activos (")
    }

    /**
     * Reads the payment counter from the stub's loan row with this id; first throws when no row
     * matches.
     */
    private fun contadorEnHoja(id: String) = stub.rows("prestamos").first { it.getString("id") == id }.getInt("contadorPagos")

    @After
    fun limpiarCaches() {
        // One test prepends an extra loan to this cache, so clearing it keeps that loan out of
        // later tests.
        PrestamosCache.clear()
    }

    @Test
    fun adminSeesEveryLoanApartByState() {
        abrirPrestamos("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Activos (4)")
        compose.esperarTexto("Finalizados (1)")
        compose.esperarTexto("Juan Pérez")
        compose.onNodeWithText("Finalizados (1)").performClick()
        compose.esperarTexto("Pagos: 30 de 30")
    }

    @Test
    fun plainUserSeesOnlyTheLoansOfHerCuil() {
        abrirPrestamos("ana@correo.example", "ana123")
        compose.esperarTexto("Activos (1)")
        compose.esperarTexto("Finalizados (1)")
        compose.esperarTexto("Ana López")
    }

    @Test
    fun paymentRaisesTheSheetCounterAndUndoLowersIt() {
        abrirPrestamos("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Ana López")
        compose.onNodeWithText("Ana López").performClick()
        compose.esperarTexto("Pagos: 8 de 20")
        compose.onNodeWithText("Registrar pago").performScrollTo().performClick()
        // Checked without waiting: the screen shows 9 before the stub row changes. The wait below
        // then gives the write up to 10 s to reach 9.
        compose.onNodeWithText("Pagos: 9 de 20").assertExists()
        compose.waitUntil(10_000) { contadorEnHoja("1") == 9 }
        compose.onNodeWithText("Deshacer pago").performScrollTo().performClick()
        compose.onNodeWithText("Pagos: 8 de 20").assertExists()
        compose.waitUntil(10_000) { contadorEnHoja("1") == 8 }
        assertEquals(8, PrestamosCache.get()!!.first { it.id == "1" }.contadorPagos)
    }

    @Test
    fun refusedUpdatePutsTheCounterBack() {
        // The cache must be filled before the test prepends to it. The copy keeps loan 1's figures
        // but takes id 99, which no stub row has, so the payment update is refused.
        compose.waitUntil(10_000) { PrestamosCache.get() != null }
        val fuera = PrestamosCache.get()!!.first { it.id == "1" }
            .copy(id = "99", clienteNombre = "Rosa", clienteApellido = "Sin Hoja")
        PrestamosCache.put(listOf(fuera) + PrestamosCache.get()!!)
        abrirPrestamos("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Rosa Sin Hoja")
        compose.onNodeWithText("Rosa Sin Hoja").performClick()
        compose.esperarTexto("Pagos: 8 de 20")
        compose.onNodeWithText("Registrar pago").performScrollTo().performClick()
        compose.onNodeWithText("Pagos: 9 de 20").assertExists()
        // After the refusal, the screen and the cache must both fall back from 9 to 8.
        compose.esperarTexto("No se pudo guardar el pago")
        compose.onNodeWithText("Pagos: 8 de 20").assertExists()
        assertEquals(8, PrestamosCache.get()!!.first { it.id == "99" }.contadorPagos)
    }

    @Test
    fun transferAndAdvanceAreListedAndReachTheSheet() {
        abrirPrestamos("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Ana López")
        compose.onNodeWithText("Ana López").performClick()
        compose.esperarTexto("02/12/2026 · $600")
        compose.esperarTexto("05/12/2026 · $1000")

        compose.onNodeWithText("Monto de la transferencia").performScrollTo().performTextInput("750")
        compose.onNodeWithText("Agregar transferencia").performScrollTo().performClick()
        compose.esperarTexto("$750")
        compose.waitUntil(10_000) { stub.rows("transferencias").any { it.optString("monto") == "750" } }
        val transferencia = stub.rows("transferencias").first { it.optString("monto") == "750" }
        // The new row must carry the loan's id, the logged-in user, and today's date formatted as
        // dd/MM/yyyy.
        assertEquals("1", transferencia.getString("prestamoId"))
        assertEquals("admin1@usuarios.example", transferencia.getString("usuario"))
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), transferencia.getString("fecha"))

        compose.onNodeWithText("Monto del adelanto").performScrollTo().performTextInput("1200")
        compose.onNodeWithText("Agregar adelanto").performScrollTo().performClick()
        compose.esperarTexto("$1200")
        compose.waitUntil(10_000) { stub.rows("adelantos").any { it.optString("monto") == "1200" && it.optString("prestamoId") == "1" } }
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
