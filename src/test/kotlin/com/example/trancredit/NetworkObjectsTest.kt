/*
 * Tests the network-facing singletons against the stub served by TestStub.start, plus one case
 * against a short-lived local HTTP server. FeriadosManager is refreshed by force and then asked
 * about dates in several formats and time zones. NetworkManager runs hand-built requests after the
 * test gives the active network Wi-Fi capabilities on Robolectric's shadows. APIManager is
 * initialised and called on named endpoints. addToBatchQueue gets two tasks whose callbacks are
 * awaited with a latch before the stub's rows are read back.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** FeriadosManager, NetworkManager, APIManager and addToBatchQueue, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkObjectsTest {
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun feriadosManagerLoadsHolidaysAndRecognisesThem() = runBlocking {
        TestStub.start()
        FeriadosManager.forzarActualizacionFeriados()
        // There are four seeded holidays, and esFeriado accepts both year-first and day-first date
        // strings.
        assertEquals(4, FeriadosManager.getDiasFeriados().size)
        assertTrue(FeriadosManager.esFeriado("2026-12-25"))
        assertTrue(FeriadosManager.esFeriado("08/12/2026"))
        assertFalse(FeriadosManager.esFeriado("09/12/2026"))
    }

    @Test
    fun feriadosManagerReadsTheSheetsUtcTimeAsTheLocalDate() = runBlocking {
        val zona = TimeZone.getDefault()
        // The default time zone is changed for the whole JVM, hence the finally block that
        // restores it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
        try {
            TestStub.start()
            FeriadosManager.forzarActualizacionFeriados()
            // Midnight of 25/12 in Madrid, as a sheet kept there sends it.
            assertTrue(FeriadosManager.verificarFechaEspecifica("2026-12-24T23:00:00.000Z"))
        } finally {
            TimeZone.setDefault(zona)
        }
    }

    @Test
    fun networkManagerExecutesARequestAndDoesNotRetryAClientError() = runBlocking {
        TestStub.start()
        // The stub's base URL is read from this system property.
        val base = System.getProperty("trancredit.scriptBase")
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi capabilities are set on the active network's shadow before either request runs.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val pedido = Request.Builder().url("$base/macros/s/x/exec")
            .post("""{"action":"obtenerFeriados"}""".toRequestBody("application/json".toMediaType())).build()
        // The body is read once through string(); the seeded holiday in it shows that the POST
        // body's action reached the stub.
        assertTrue(NetworkManager.executeWithRetry(context, pedido).body!!.string().contains("2026-05-25"))
        try {
            // A path the stub does not serve must surface as a NetworkException of type
            // CLIENT_ERROR; fail() catches the call returning normally.
            NetworkManager.executeWithRetry(context, Request.Builder().url("$base/otra").build())
            fail()
        } catch (e: NetworkManager.NetworkException) {
            assertEquals(NetworkManager.NetworkException.Type.CLIENT_ERROR, e.type)
        }
    }

    @Test
    fun apiManagerRefusesADisabledEndpointWithoutARequest() = runBlocking {
        APIManager.initialize(context, true)
        val antes = APIManager.getAPIStats().totalRequests
        // The backup endpoint is disabled, so the response carries the error text and the request
        // counter stays unchanged.
        val respuesta = APIManager.makeRequest("backup", "/respaldos")
        assertEquals("Endpoint not found or disabled: backup", respuesta.error)
        assertEquals(antes, APIManager.getAPIStats().totalRequests)
    }

    @Test
    fun apiManagerReturnsTheStatusOfAnErrorWithoutBody() = runBlocking {
        APIManager.initialize(context, true)
        // Port 0 lets the system pick a free port, read back later from servidor.address.
        val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 503, and a length of -1 means no response body is sent.
        servidor.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        servidor.start()
        // The endpoints are fixed in the object; this one points at the local server.
        @Suppress("UNCHECKED_CAST")
        val endpoints = APIManager::class.java.getDeclaredField("apiEndpoints").apply { isAccessible = true }
            .get(null) as MutableMap<String, APIManager.APIEndpoint>
        // The enabled flag is true, so makeRequest does not refuse this endpoint the way it
        // refuses backup.
        endpoints["local"] = APIManager.APIEndpoint("Local", "http://127.0.0.1:${servidor.address.port}", "v1", true, 5000L, 2, "")
        try {
            // Even with no body, makeRequest reports the HTTP status.
            assertEquals(503, APIManager.makeRequest("local", "/estado").statusCode)
        } finally {
            servidor.stop(0)
            endpoints.remove("local")
        }
    }

    @Test
    fun addToBatchQueueSendsItsBatchesToTheSheet() {
        val stub = TestStub.start()
        // One count per task; the callbacks may run on other threads, so await blocks for up to 10
        // seconds until both have reported.
        val hechos = CountDownLatch(2)
        val resultados = mutableListOf<Boolean>()
        // Setting contadorPagos equal to diasPrestamo, 20 of 20, is expected to turn loan 1 into
        // Finalizado in the sheet.
        addToBatchQueue("1", BatchSyncQueue.SyncTaskType.UPDATE_COUNTER,
            mapOf("contadorPagos" to 20, "diasPrestamo" to 20)) { ok, _ -> resultados += ok; hechos.countDown() }
        addToBatchQueue("900", BatchSyncQueue.SyncTaskType.ADD_LOAN, mapOf("clienteNombre" to "Ana",
            "clienteCuil" to "27222222223", "monto" to 5000, "dias" to 10)) { ok, _ -> resultados += ok; hechos.countDown() }
        assertTrue(hechos.await(10, TimeUnit.SECONDS))
        // The results are read only after the latch opens, once both callbacks have finished
        // writing to the list.
        assertEquals(listOf(true, true), resultados)
        val prestamos = stub.rows("prestamos")
        assertEquals("Finalizado", prestamos.single { it.optString("id") == "1" }.optString("estado"))
        assertEquals("Ana", prestamos.single { it.optString("id") == "900" }.optString("clienteNombre"))
    }
}
