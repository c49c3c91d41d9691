/*
 * Stand-in for the app's Google Apps Script web apps (the data script and the users script), run
 * on 127.0.0.1 for the tests and the start command. It keeps the sheets in memory, seeded from
 * stubs/seed.json, and answers GET ...?action=getUsers and POST {"action": ...} at
 * /macros/s/<any id>/exec with the replies that the app's callers read. Like Apps Script, it
 * answers with HTTP 200 and tells a refusal by "success": false.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class AppsScriptStub(seed: File) {
    private val lock = Any()
    private val sheets: Map<String, MutableList<JSONObject>>
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val json = JSONObject(seed.readText())
        sheets = listOf("usuarios", "clientes", "prestamos", "productos", "intereses", "adelantos", "transferencias", "feriados")
            .associateWith { name ->
                val array = json.optJSONArray(name) ?: JSONArray()
                MutableList(array.length()) { array.getJSONObject(it) }
            }
        sheets.getValue("clientes").forEach(::igualarTelefono)
    }

    /** Binds 127.0.0.1 on a free port and returns "http://127.0.0.1:PORT". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val pool = Executors.newCachedThreadPool()
        s.executor = pool
        s.createContext("/") { atender(it) }
        s.start()
        server = s
        executor = pool
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** A copy of a sheet's rows. */
    fun rows(sheet: String): List<JSONObject> = synchronized(lock) { sheets.getValue(sheet).map { JSONObject(it.toString()) } }

    private fun atender(exchange: HttpExchange) {
        var codigo = 200
        val respuesta = try {
            if (!exchange.requestURI.path.matches(Regex("/macros/s/[^/]+/exec"))) {
                codigo = 404
                error("No such web app: ${exchange.requestURI.path}")
            }
            val pedido = if (exchange.requestMethod == "POST") {
                JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            } else {
                val accion = exchange.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("action=") }
                JSONObject().put("action", accion?.substringAfter("=").orEmpty())
            }
            synchronized(lock) { responder(pedido) }
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", e.message ?: e.toString()).toString()
        }
        val bytes = respuesta.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        // Replies come straight from this address with status 200, whereas a deployed Apps Script
        // web app first answers with a 302 redirect to script.googleusercontent.com, where the
        // ContentService output is served.
        exchange.sendResponseHeaders(codigo, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun responder(p: JSONObject): String = when (val accion = p.optString("action")) {
        "getUsers" -> lista("usuarios")
        "obtenerClientes" -> lista("clientes")
        "obtenerPrestamos" -> {
            // As in a script's `if (filtro)`, a blank filter is no filter.
            val cuil = p.optString("filtroCuil").filter { it.isDigit() }
            val localidad = p.optString("filtroLocalidad").trim()
            lista("prestamos") { fila ->
                (cuil.isEmpty() || fila.optString("clienteCuil").filter { it.isDigit() } == cuil) &&
                    (localidad.isEmpty() || fila.optString("localidad").trim().equals(localidad, ignoreCase = true))
            }
        }
        "obtenerProductos" -> lista("productos")
        "obtenerIntereses" -> lista("intereses")
        "obtenerAdelantos" -> lista("adelantos")
        "obtenerTransferencias" -> lista("transferencias")
        "obtenerFeriados" -> ok().put("feriados", JSONArray(sheets.getValue("feriados").map { it.optString("fecha") })).toString()
        "obtenerHoraServidor" -> ok().put("fechaHora", LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))).toString()
        "agregarCliente" -> ok().put("id", agregar("clientes", igualarTelefono(fila(p)))).toString()
        "agregarPrestamo" -> ok().put("id", agregar("prestamos", prestamo(fila(p)))).toString()
        "agregarProducto" -> ok().put("id", agregar("productos", fila(p))).toString()
        "agregarTransferencia" -> ok().put("id", agregar("transferencias", fila(p))).toString()
        "agregarAdelanto" -> ok().put("id", agregar("adelantos", fila(p))).toString()
        "actualizarContadorPagos" -> contar(p.optString("prestamoId"), p.optInt("nuevoContador"), p.optString("diasPrestamo")).toString()
        "batchUpdateCounters" -> {
            val updates = p.getJSONArray("updates")
            val resultados = (0 until updates.length()).map { i ->
                val u = updates.getJSONObject(i)
                contar(u.optString("prestamoId"), u.optInt("contadorPagos"), u.optString("diasPrestamo"))
            }
            JSONObject().put("success", resultados.all { it.getBoolean("success") }).put("results", JSONArray(resultados)).toString()
        }
        "batchAddLoans" -> {
            val loans = p.getJSONArray("loans")
            ok().put("ids", JSONArray((0 until loans.length()).map { agregar("prestamos", prestamo(fila(loans.getJSONObject(it)))) })).toString()
        }
        else -> JSONObject().put("success", false).put("error", "Acción desconocida: $accion").toString()
    }

    private fun ok() = JSONObject().put("success", true)

    private fun lista(sheet: String, filtro: (JSONObject) -> Boolean = { true }) =
        JSONArray(sheets.getValue(sheet).filter(filtro)).toString()

    private fun fila(p: JSONObject) = JSONObject(p.toString()).apply { remove("action") }

    /** Adds the row, with a new id when none was sent, and returns its id. */
    private fun agregar(sheet: String, fila: JSONObject): String {
        val filas = sheets.getValue(sheet)
        if (fila.optString("id").isBlank()) {
            fila.put("id", ((filas.maxOfOrNull { it.optString("id").toLongOrNull() ?: 0L } ?: 0L) + 1).toString())
        }
        filas.add(fila)
        return fila.optString("id")
    }

    /** The root Cliente reads celular, the repository's reads telefono: a row carries both. */
    private fun igualarTelefono(fila: JSONObject): JSONObject {
        val telefono = fila.optString("telefono").ifBlank { fila.optString("celular") }
        return fila.put("telefono", telefono).put("celular", telefono)
    }

    /** A new loan starts Activo with no payments, and takes its client's phone when none is sent. */
    private fun prestamo(fila: JSONObject): JSONObject {
        if (fila.optString("estado").isBlank()) fila.put("estado", "Activo")
        if (!fila.has("contadorPagos")) fila.put("contadorPagos", 0)
        if (!fila.has("fechaFinalizado")) fila.put("fechaFinalizado", "")
        if (fila.optString("clienteTelefono").isBlank()) {
            val cuil = fila.optString("clienteCuil").filter { it.isDigit() }
            val cliente = sheets.getValue("clientes").firstOrNull { it.optString("cuil").filter { c -> c.isDigit() } == cuil }
            fila.put("clienteTelefono", cliente?.optString("telefono").orEmpty())
        }
        return fila
    }

    /** Sets a loan's payment counter; reaching its días finishes it today, falling below reopens it. */
    private fun contar(id: String, contador: Int, diasPrestamo: String): JSONObject {
        val fila = sheets.getValue("prestamos").firstOrNull { it.optString("id") == id }
            ?: return JSONObject().put("success", false).put("error", "Préstamo no encontrado: $id")
        val dias = diasPrestamo.toDoubleOrNull()?.toInt() ?: fila.optInt("dias")
        val finalizado = fila.optString("estado").equals("Finalizado", ignoreCase = true)
        fila.put("contadorPagos", contador)
        if (dias > 0 && contador >= dias && !finalizado) {
            fila.put("estado", "Finalizado").put("fechaFinalizado", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
        } else if (contador < dias && finalizado) {
            fila.put("estado", "Activo").put("fechaFinalizado", "")
        }
        return ok().put("prestamoId", id).put("contadorPagos", contador)
            .put("estado", fila.optString("estado")).put("fechaFinalizado", fila.optString("fechaFinalizado"))
    }
}
