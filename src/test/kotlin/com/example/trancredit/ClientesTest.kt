/*
 * Runs the admin's client flow through MainActivity: searching, opening a client's loans and loan
 * detail, and adding a loan through a dialog with a date picker. The new loan is checked twice, on
 * screen and in the stub's prestamos rows, so the test covers what the app writes and not only
 * what it shows. The stub is started once per class, so a loan added here stays in its rows for
 * the class's other test.
 */
package com.example.trancredit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun adminSearchesAClientSeesItsLoansAndAddsOne() {
        compose.ingresar("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Hola, Marta")
        compose.onNodeWithText("Clientes").performClick()
        compose.esperarTexto("Juan Pérez")
        compose.onNodeWithText("Buscar cliente").performTextInput("lópez")
        // The search text is lower case yet matches a capitalised, accented surname, so filtering
        // ignores case; the wait is for a non-matching client to leave the list.
        compose.waitUntil(10_000) { !compose.hayTexto("Juan Pérez") }
        compose.onNodeWithText("Ana López").performClick()
        compose.esperarTexto("• Monto: $10000 | Cuota: $600")
        compose.onNodeWithText("Ver Detalle del Préstamo").performScrollTo().performClick()
        compose.esperarTexto("Información del Cliente")
        // Several nodes carry the text Cerrar while the detail is open, so the last matching node
        // is clicked to close the dialog.
        compose.onAllNodesWithText("Cerrar").onLast().performClick()
        compose.waitUntil(10_000) { !compose.hayTexto("Información del Cliente") }

        compose.onNodeWithText("Agregar Préstamo").performScrollTo().performClick()
        compose.esperarTexto("Fecha de Préstamo*")
        compose.onNodeWithText("Monto").performTextInput("20000")
        compose.onNodeWithText("Días").performTextInput("20")
        compose.onNodeWithContentDescription("Seleccionar fecha de préstamo").performScrollTo().performClick()
        // Picks day 15 of the month the picker opens on; the expected date below assumes that
        // month is the current one.
        compose.onNodeWithText("15").performClick()
        compose.onNodeWithText("Aceptar").performClick()
        val hoy = LocalDate.now()
        // Builds dd/MM/yyyy with a zero-padded month, so month 3 gives 15/03/ followed by the
        // year.
        val fecha = "15/%02d/%d".format(hoy.monthValue, hoy.year)
        compose.esperarTexto(fecha)
        compose.onNodeWithText("Guardar").performClick()

        compose.esperarTexto("• Monto: $20000")
        // last() takes the saved loan to be the final sheet row. Its figures follow total = 20000
        // × 1.2 = 24000.00 and cuota = 24000.00 / 20 = 1200.00.
        val nuevo = stub.rows("prestamos").last()
        // 20 días take the 20 % row of the interest table
        assertEquals(listOf("27222222223", "20000", "1200.00", "24000.00", "20", fecha, "Activo"),
            listOf("clienteCuil", "monto", "cuota", "total", "dias", "fechaInicio", "estado").map { nuevo.optString(it) })
    }

    @Test
    fun adminSeesTheClientsClaveMasked() {
        compose.ingresar("admin1@usuarios.example", "admin123")
        compose.esperarTexto("Hola, Marta")
        compose.onNodeWithText("Clientes").performClick()
        compose.esperarTexto("Ana López")
        compose.onNodeWithText("Ana López").performClick()
        compose.esperarTexto("Clave: ")
        // The stored clave appears to the admin only as four asterisks.
        compose.onNodeWithText("Clave: ****").assertExists()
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
