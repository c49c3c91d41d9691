/*
 * Feeds the validation, sanitizing, network and error singletons fixed inputs and pins their exact
 * results, including the Spanish messages the app shows. Field names choose the rule, so a test
 * changes meaning if a key is renamed. The network test edits Robolectric's ConnectivityManager
 * shadow between two calls, and the recovery test clears the error history first because the stats
 * it reads carry over from earlier calls.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * ValidationManager, FormValidationManager, DataSanitizationManager, NetworkValidationManager,
 * ErrorHandler and ErrorRecoveryManager.
 */
@RunWith(RobolectricTestRunner::class)
class ValidationErrorObjectsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun validationManagerChecksEachFieldByItsName() {
        // The map keys choose the checks. Email, phone and CUIL are well formed. 31/02/2024 is a
        // date that does not exist, 0 breaks the greater-than-zero rule, and a lone space counts
        // as an empty name.
        val r = ValidationManager.validateMultipleFields(mapOf(
            "email" to "ana@correo.example", "telefono" to "(011) 4555-1234", "cuil" to "20-12345678-3",
            "fecha" to "31/02/2024", "monto" to "0", "nombre" to " "))
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("email", "telefono", "cuil", "fecha", "monto", "nombre").map { r[it]!!.isValid })
        assertEquals("Monto debe ser mayor a cero", r["monto"]!!.message)
    }

    @Test
    fun formValidationManagerRefusesIncompleteOrMalformedClients() {
        // A complete client passes. Removing celular turns the message into a list of the missing
        // required fields, and a CUIL written without dashes must be refused.
        val cliente = mapOf("nombre" to "Ana", "apellido" to "Paz", "cuil" to "20-12345678-3",
            "mail" to "ana@correo.example", "celular" to "1145551234")
        assertTrue(FormValidationManager.validateClientData(cliente).isValid)
        assertEquals("Campos requeridos: celular",
            FormValidationManager.validateClientData(cliente - "celular").message)
        assertFalse(FormValidationManager.validateClientData(cliente + ("cuil" to "2012345678")).isValid)
        // An amount of 50 must be refused for a loan, and an email with nothing after the @ must
        // be refused before sending to Sheets.
        assertFalse(FormValidationManager.validateAmountForLoan("50").isValid)
        assertFalse(FormValidationManager.validateDataForGoogleSheets(mapOf("email" to "x@")).isValid)
    }

    @Test
    fun dataSanitizationManagerCleansClientData() {
        // Trace: "  aNa  maría " is trimmed, its double space collapsed and each word capitalized,
        // giving "Ana María". "(011) 4555-1234" keeps only its digits, 01145551234. NaN becomes
        // 0.0 and a Boolean passes unchanged. The mail only has to end in the lowercased address.
        val limpio = DataSanitizationManager.sanitizeClientData(mapOf(
            "nombre" to "  aNa  maría ", "mail" to " ANA@Correo.Example ", "celular" to "(011) 4555-1234",
            "monto" to "1.500,50", "activo" to true, "saldo" to Double.NaN))
        assertEquals("Ana María", limpio["nombre"])
        assertEquals("01145551234", limpio["celular"])
        assertEquals(0.0, limpio["saldo"])
        assertEquals(true, limpio["activo"])
        assertTrue((limpio["mail"] as String).endsWith("ana@correo.example"))
    }

    @Test
    fun dataSanitizationManagerKeepsWordsAndReadsThousandsSeparators() {
        // An ordinary street name must come back unchanged. "1.500,50" reads the dot as a
        // thousands separator and the comma as the decimal mark, giving the string "1500.50".
        val limpio = DataSanitizationManager.sanitizeClientData(mapOf(
            "direccion" to "Calle Unionista 12", "monto" to "1.500,50"))
        assertEquals("Calle Unionista 12", limpio["direccion"])
        assertEquals("1500.50", limpio["monto"])
    }

    @Test
    fun networkValidationManagerPassesAValidatedWifiAndBlocksNoNetwork() = runTest {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given Wi-Fi with INTERNET and VALIDATED, and that combination is
        // expected to grade EXCELLENT for a data sync.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val ok = NetworkValidationManager.validateNetworkForOperation(context, NetworkValidationManager.CriticalOperation.SYNC_DATA)
        assertTrue(ok.isValid)
        assertEquals(NetworkValidationManager.NetworkQuality.EXCELLENT, ok.networkQuality)
        // Clearing the active NetworkInfo, with the capabilities left as they were, must be enough
        // to read as NO_CONNECTION and block the login.
        shadowOf(cm).setActiveNetworkInfo(null)
        val sinRed = NetworkValidationManager.validateNetworkBeforeCriticalOperation(context, "Login")
        assertFalse(sinRed.canProceed)
        assertEquals(NetworkValidationManager.NetworkQuality.NO_CONNECTION, sinRed.networkQuality)
    }

    @Test
    fun errorHandlerClassifiesErrorsAndCleansTheSession() {
        // A NO_CONNECTIVITY NetworkException maps to a fixed message, a socket timeout is reported
        // as a connection error, and an exception whose message is "bad credentials" maps to
        // invalid credentials.
        assertEquals("Sin conexión a internet. Verifica tu conexión.", ErrorHandler.handleNetworkError(
            NetworkManager.NetworkException("x", NetworkManager.NetworkException.Type.NO_CONNECTIVITY), "test"))
        assertEquals("Error de conexión: Tiempo de espera agotado",
            ErrorHandler.handleNetworkError(java.net.SocketTimeoutException("timeout"), "test"))
        assertEquals("Credenciales inválidas", ErrorHandler.handleAuthError(Exception("bad credentials"), "login"))
        // cleanupOnError must also drop the user stored in UsuarioGlobal.
        UsuarioGlobal.setUsuario(UsuarioLogueado("ana@correo.example", "Ana", "Paz", false, ""))
        ErrorHandler.cleanupOnError()
        assertNull(UsuarioGlobal.getUsuarioActual())
    }

    @Test
    fun errorRecoveryManagerRetriesTemporaryErrorsOnly() = runTest {
        // The block throws a timeout twice and then succeeds, so 3 attempts are expected, and the
        // two failures count as the totalErrors for "cargar". A validation failure is not retried,
        // so it gets 1 attempt.
        ErrorRecoveryManager.clearErrorHistory()
        var llamadas = 0
        val recuperada = ErrorRecoveryManager.executeWithRecovery({
            if (++llamadas < 3) throw Exception("network timeout")
        }, "cargar")
        assertTrue(recuperada.success)
        assertEquals(3, recuperada.attempts)
        val invalida = ErrorRecoveryManager.executeWithRecovery({ throw Exception("validation failed") }, "enviar")
        assertFalse(invalida.success)
        assertEquals(1, invalida.attempts)
        assertEquals(2, ErrorRecoveryManager.getErrorStats("cargar")!!.totalErrors)
    }
}
