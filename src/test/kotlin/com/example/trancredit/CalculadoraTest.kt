/*
 * Drives the calculator screen and the interest lookup behind it, using the stub that startStub
 * starts once for the class. The UI test logs in, opens the calculator, and enters an amount and a
 * day count taken from the first seeded interest row. It then checks the shown total and
 * installment against values recomputed from that same row. The other two tests call
 * obtenerInteresPorDias and Interes directly, with no screen involved.
 */
package com.example.trancredit

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculadoraTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls the semantics tree for up to 10 seconds until some node has exactly this text, failing
     * the test on timeout; it is the sync point after every click that starts loading.
     */
    private fun esperarTexto(texto: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun quotesCuotaAndTotalFromTheInterestTable() {
        compose.ingresar("ana@correo.example", "ana123")
        esperarTexto("Calculadora")
        compose.onNodeWithText("Calculadora").performClick()
        esperarTexto("Calcular")

        // The seeded row 1-20 días; monto "150.000" reads as 150000.
        val fila = stub.rows("intereses").first()
        val dias = fila.getInt("diasMax")
        // The rate is applied as a fraction, so a row with porcentaje 0.2 gives 150000 + 30000 =
        // 180000, and with 20 days a cuota of 180000 / 20 = 9000.00.
        val total = 150000 + 150000 * fila.getDouble("porcentaje")
        compose.onNodeWithText("Monto").performTextInput("150.000")
        compose.onNodeWithText("Días").performTextInput("$dias")
        compose.onNodeWithText("Calcular").performClick()
        // The total only appears once the calculation finishes, so the test waits on it first;
        // cuota is then checked as total divided by days, to two decimals.
        esperarTexto("Total: $" + String.format("%.2f", total))
        compose.onNodeWithText("Cuota: $" + String.format("%.2f", total / dias)).assertExists()

        // Past the last row: both are cleared.
        compose.onNodeWithText("Días").performTextReplacement("${stub.rows("intereses").maxOf { it.getInt("diasMax") } + 1}")
        // The day count just typed is the largest diasMax plus one, so no row covers it; waiting
        // for the bare labels by exact text proves the old figures are gone.
        compose.onNodeWithText("Calcular").performClick()
        esperarTexto("Total: ")
        compose.onNodeWithText("Cuota: ").assertExists()

        // Going back lands on the menu, recognised by its logout entry.
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Cerrar sesión")
    }

    @Test
    fun bothEndsOfEveryRangeTakeThatRowsRate() = runBlocking {
        for (fila in stub.rows("intereses")) {
            // A delta of 0.0 demands the exact stored double, and !! fails the test if either
            // boundary day finds no rate.
            assertEquals(fila.getDouble("porcentaje"), obtenerInteresPorDias(fila.getInt("diasMin"))!!, 0.0)
            assertEquals(fila.getDouble("porcentaje"), obtenerInteresPorDias(fila.getInt("diasMax"))!!, 0.0)
        }
        // Zero days matches no row, so the lookup returns null rather than some default rate.
        assertNull(obtenerInteresPorDias(0))
    }

    @Test
    fun ratesShowTheirWholePercent() {
        // The fraction is shown multiplied by 100 with no decimals: 0.29 becomes 29%, and 0.57
        // becomes 57%.
        assertEquals("29%", Interes(1, 20, 0.29).getPorcentajeFormateado())
        assertEquals("57%", Interes(21, 30, 0.57).getPorcentajeFormateado())
    }

    companion object {
        lateinit var stub: stubs.AppsScriptStub

        @JvmStatic
        @BeforeClass
        fun startStub() {
            stub = TestStub.start()
            // Emptied after the stub starts so that rates cached by another test class do not
            // replace the seeded ones.
            InteresesCache.clear()
        }
    }
}
