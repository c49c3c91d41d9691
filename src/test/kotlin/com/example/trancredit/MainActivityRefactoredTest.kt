/*
 * Drives MainActivityRefactored screen by screen against the stub started once for the class. The
 * screens covered are login errors and logout, client search, filter and creation, loan payment
 * and state filter, the calculator, and product search and detail. The private helpers wrap the
 * rule: they wait up to 10 seconds for a text to appear or vanish, replace field text by label,
 * and log in as the default admin before opening a menu area. The stub's rows persist across tests
 * in the class, so writes made here, such as a new client or a registered payment, are seen by
 * later tests. One test calls CalculadoraService directly on fresh repositories.
 */
package com.example.trancredit

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import com.example.trancredit.domain.service.CalculadoraService
import stubs.AppsScriptStub

/** The layered app (MainActivityRefactored) against the stand-in: one test per screen. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for every list to show whole, so a row that is missing was filtered out
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityRefactoredTest {

    companion object {
        lateinit var stub: AppsScriptStub

        // The repository reads the stand-in's address when the activity is created
        @BeforeClass @JvmStatic
        fun iniciarStub() {
            stub = TestStub.start()
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivityRefactored>()

    /**
     * With substring false a node's whole text must match; substring true accepts a part, which
     * suits messages that have more text around them.
     */
    private fun esperar(texto: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node holds exactly this text, which proves that a filter removed a row.
     */
    private fun esperarQueFalte(texto: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty() }

    /**
     * Replacement rather than input, so a field filled earlier in the same test is overwritten
     * instead of appended to.
     */
    private fun escribir(campo: String, valor: String) = rule.onNodeWithText(campo).performTextReplacement(valor)

    /**
     * The defaults are the admin account; a test overrides only the part it wants wrong.
     */
    private fun ingresar(email: String = "admin1@usuarios.example", clave: String = "admin123") {
        escribir("Email", email)
        escribir("Clave", clave)
        rule.onNodeWithText("Ingresar").performClick()
    }

    private fun abrir(area: String) {
        ingresar()
        // Waits for the menu, recognised by its logout entry, before clicking an area in it.
        esperar("Cerrar sesión")
        rule.onNodeWithText(area).performClick()
    }

    @Test
    fun loginMenuYCierreDeSesion() {
        // With both fields empty, the email-required message is asserted without waiting, so
        // validation happens on the click itself.
        rule.onNodeWithText("Ingresar").performClick()
        rule.onNodeWithText("El email es requerido").assertExists()
        ingresar(clave = "admin999")
        esperar("Usuario o clave incorrectos, o no registrado.")
        // An unknown email paired with the admin's correct clave gets the same message as a wrong
        // clave.
        ingresar(email = "nadie@correo.example")
        esperar("Usuario o clave incorrectos, o no registrado.")

        ingresar()
        esperar("Hola, Marta Gómez")
        listOf("Clientes", "Préstamos", "Calculadora", "Productos").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Cerrar sesión").performClick()
        // The login title is checked straight after logout, without waiting.
        rule.onNodeWithText("Iniciar sesión").assertExists()
    }

    @Test
    fun clientesBuscaFiltraYAgrega() {
        abrir("Clientes")
        esperar("Carla Díaz")
        // Tapping a locality narrows the list: a client from another locality goes, and one from
        // the chosen locality stays.
        rule.onNodeWithText("Mercedes").performClick()
        esperarQueFalte("Ana López")
        rule.onNodeWithText("Pedro Ruiz").assertExists()
        escribir("Buscar cliente", "juan")
        // The search runs when Buscar is pressed, not as the text is typed.
        rule.onNodeWithText("Buscar").performClick()
        esperarQueFalte("Carla Díaz")
        rule.onNodeWithText("Juan Pérez").assertExists()

        rule.onNodeWithText("Nuevo cliente").performClick()
        fun alta(mail: String) {
            listOf("Nombre" to "Rosa", "Apellido" to "Vera", "CUIL" to "27666666667", "Mail" to mail, "Clave" to "rosa123", "Localidad" to "Mercedes")
                .forEach { (campo, valor) -> escribir(campo, valor) }
            // Each attempt rewrites every field, so the second attempt differs from the first only
            // in its mail.
            rule.onNodeWithText("Agregar").performClick()
        }
        // The mail of a registered user is refused
        alta("ana@correo.example")
        esperar("Este correo o CUIL ya se encuentra registrado", substring = true)
        alta("rosa@correo.example")
        esperar("Cliente agregado")
        // single also fails if the add reached the sheet twice, not only if it never did.
        assertEquals("Vera", stub.rows("clientes").single { it.optString("mail") == "rosa@correo.example" }.optString("apellido"))
        esperar("Rosa Vera")
    }

    @Test
    fun prestamosRegistraPagoYFiltraPorEstado() {
        abrir("Préstamos")
        esperar("Pedro Ruiz")
        escribir("Buscar préstamo", "Carla")
        rule.onNodeWithText("Buscar").performClick()
        esperarQueFalte("Pedro Ruiz")
        // Loan id 4 starts at 3 of 20 payments; one tap must raise both the label and the sheet's
        // contadorPagos to 4.
        rule.onNodeWithText("Pagos: 3 de 20").assertExists()
        rule.onNodeWithText("Registrar pago").performClick()
        esperar("Pagos: 4 de 20")
        assertEquals(4, stub.rows("prestamos").single { it.optString("id") == "4" }.optInt("contadorPagos"))

        // The Finalizados filter hides active loans and shows finished ones, such as the one with
        // all 30 payments made.
        rule.onNodeWithText("Finalizados").performClick()
        esperarQueFalte("Carla Díaz")
        rule.onNodeWithText("Pagos: 30 de 30").assertExists()
    }

    @Test
    fun calculadoraDaInteresTotalYCuota() {
        abrir("Calculadora")
        escribir("Monto", "abc")
        escribir("Días", "30")
        rule.onNodeWithText("Calcular").performClick()
        // A non-numeric amount is refused with a message instead of a result.
        esperar("Monto inválido")

        escribir("Monto", "1000")
        rule.onNodeWithText("Calcular").performClick()
        // Interes.calcularInteres reads porcentaje (0.3 in the table for 21-30 days) as a percentage
        esperar("Total: $1003.00")
        // Interest is 1000 × 0.3 / 100 = 3.00, the total is 1003.00, and the cuota is 1003 / 30 =
        // 33.433, shown as 33.43.
        rule.onNodeWithText("Interés: $3.00").assertExists()
        rule.onNodeWithText("Cuota: $33.43").assertExists()
    }

    @Test
    fun calculadoraLeeFechasConAnioCortoOInvertidoYMontosConCentavos() {
        // The service is built without the activity, so these checks need no login or screen.
        val servicio = CalculadoraService(GoogleSheetsRepository(), CacheRepository())
        val formato = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US)
        // A two-digit year 26 becomes 2026, and a year-first date is also accepted; both print the
        // same day.
        assertEquals("05/12/2026", formato.format(servicio.parsearFechaFlexible("05/12/26")!!))
        assertEquals("05/12/2026", formato.format(servicio.parsearFechaFlexible("2026-12-05")!!))
        // Amounts keep their cents and gain a dollar sign.
        assertEquals("$1500.50", servicio.formatearMoneda("1500.50"))
    }

    @Test
    fun productosBuscaFiltraYMuestraDetalle() {
        abrir("Productos")
        esperar("Bicicleta")
        // The Hogar category hides a product from another category; Todas, below, clears the
        // category before the search.
        rule.onNodeWithText("Hogar").performClick()
        esperarQueFalte("Taladro")
        rule.onNodeWithText("Licuadora").assertExists()
        rule.onNodeWithText("Todas").performClick()
        // The term is not in the kept product's shown name, yet that product stays while others
        // go, so the search looks at more than the name.
        escribir("Buscar producto", "percutor")
        rule.onNodeWithText("Buscar").performClick()
        esperarQueFalte("Bicicleta")
        rule.onNodeWithText("Taladro").performClick()
        esperar("Stock: 5")
        rule.onNodeWithText("Cerrar").performClick()
        // Checked without waiting: closing the detail is expected to remove it at once.
        rule.onNodeWithText("Stock: 5").assertDoesNotExist()
    }
}
