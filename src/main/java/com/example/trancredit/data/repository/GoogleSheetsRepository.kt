/*
 * Reads and writes the app's lending data through HTTP calls to two Apps Script endpoints, and
 * turns the JSON replies into model objects. Every public method is a suspend function that
 * switches to Dispatchers.IO, builds a request on one shared OkHttpClient, runs it with the
 * blocking execute() and maps the reply. Read methods return lists, and write methods return the
 * HTTP success flag. Users come from their own endpoint through a GET with an action query
 * parameter; everything else is a POST of a JSON object whose "action" field selects the
 * operation. obtenerUsuarios also fills the email-to-password map that claveCorrecta reads, so it
 * must run before any password check can succeed, and all failures are logged and become an empty
 * list, false or null rather than an exception.
 */
package com.example.trancredit.data.repository

import android.util.Log
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Adelanto
import com.example.trancredit.data.models.Cliente
import com.example.trancredit.data.models.Interes
import com.example.trancredit.data.models.Prestamo
import com.example.trancredit.data.models.Producto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state it keeps is the client and the claves cache, so each instance has its own cache,
 * filled only by its own obtenerUsuarios calls.
 */
class GoogleSheetsRepository {
    
    /**
     * Every request reuses this one client. Connecting may take up to 10 seconds, and reading or
     * writing up to 15 seconds each; past that, execute() throws, and the calling method's catch
     * returns its fallback value.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    
    // URL del Google Apps Script para clientes, préstamos y demás datos
    private val scriptUrl = com.example.trancredit.appsScriptUrl("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec")
    
    // URL del Google Apps Script para usuarios
    private val usersScriptUrl = com.example.trancredit.appsScriptUrl("https://script.google.com/macros/s/YOUR_USERS_SCRIPT_ID/exec")
    
    // Claves leídas de la hoja de usuarios, por email
    private val claves = java.util.concurrent.ConcurrentHashMap<String, String>()
    
    /**
     * The lookup is case-sensitive on both the email key and the password, with no trimming, so
     * two emails that differ only in case are separate entries. An email that obtenerUsuarios
     * never stored gives null, which never equals a String, so the result is false.
     */
    fun claveCorrecta(email: String, password: String): Boolean = claves[email] == password
    
    // Obtener usuarios del Google Sheet
    suspend fun obtenerUsuarios(): List<UsuarioLogueado> = withContext(Dispatchers.IO) {
        // Unlike the other read methods, this one sends a GET to usersScriptUrl and puts the
        // action in the query string instead of in a JSON body.
        try {
            val request = Request.Builder()
                .url("$usersScriptUrl?action=getUsers")
                .build()
            
            // execute() blocks the thread until the reply arrives or a timeout fires, which is why
            // the whole body runs inside withContext(Dispatchers.IO).
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo usuarios: ${response.code}")
                return@withContext emptyList()
            }
            
            // A missing body is parsed as an empty JSON array, which yields an empty list instead
            // of an error.
            val responseBody = response.body?.string() ?: "[]"
            // The reply must be a top-level JSON array. Anything else makes JSONArray throw; the
            // catch below handles that, and the result is an empty list.
            val jsonArray = JSONArray(responseBody)
            val usuarios = mutableListOf<UsuarioLogueado>()
            
            for (i in 0 until jsonArray.length()) {
                // getJSONObject throws if any element is not an object, and that discards the
                // whole list, not just the bad row.
                val jsonObject = jsonArray.getJSONObject(i)
                // optString returns an empty string for absent keys, so a row that lacks a column
                // still produces a user, with that field blank.
                val email = jsonObject.optString("email")
                val password = jsonObject.optString("password")
                val nombre = jsonObject.optString("nombre")
                val apellido = jsonObject.optString("apellido")
                val cuil = jsonObject.optString("cuil")
                val esAdminValue = jsonObject.optString("esAdmin", "no")
                // Either column can mark a user as admin. "si" in any casing counts, so "SI" or
                // "Si" gives true, and a missing column defaults to "no", which gives false. The
                // ignore-case checks already cover the exact == checks.
                val esAdminValueAlt = jsonObject.optString("Es Admin", "no") // Por si acaso usa el formato con espacios
                
                // Verificar si es admin (comparación con ignore case)
                val esAdmin = esAdminValue == "si" || esAdminValueAlt == "si" || 
                            esAdminValue.equals("si", ignoreCase = true) || 
                            esAdminValueAlt.equals("si", ignoreCase = true)
                
                // The cache is refreshed on every call. If two rows share an email, the later
                // row's password wins. This class never removes entries, so keys from earlier
                // calls stay in the map.
                claves[email] = password
                
                // The password is not passed to UsuarioLogueado; only the claves map keeps it.
                usuarios.add(UsuarioLogueado(email, nombre, apellido, esAdmin, cuil))
            }
            
            Log.d("GoogleSheetsRepository", "Usuarios obtenidos: ${usuarios.size}")
            
            usuarios
        } catch (e: Exception) {
            // Network errors, timeouts and JSON errors all end here, so callers cannot tell a
            // failure apart from a sheet with no users.
            Log.e("GoogleSheetsRepository", "Error obteniendo usuarios: ${e.message}")
            emptyList()
        }
    }
    
    // Obtener clientes del Google Sheet
    suspend fun obtenerClientes(): List<Cliente> = withContext(Dispatchers.IO) {
        try {
            Log.d("GoogleSheetsRepository", "Obteniendo clientes")
            
            // The body holds only the action; the clients endpoint takes no filters.
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerClientes")
            }
            
            Log.d("GoogleSheetsRepository", "JSON request clientes: $jsonRequest")
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            Log.d("GoogleSheetsRepository", "Response code clientes: ${response.code}")
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo clientes: ${response.code}")
                return@withContext emptyList()
            }
            
            val responseBody = response.body?.string() ?: "[]"
            // El cuerpo incluye las claves de los clientes, por eso solo se registra su longitud
            Log.d("GoogleSheetsRepository", "Response body clientes: ${responseBody.length} caracteres")
            val jsonArray = JSONArray(responseBody)
            val clientes = mutableListOf<Cliente>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Here esAdmin is true only for the exact lowercase "si". A value of "Si" that
                // obtenerUsuarios would accept gives false for a client.
                val cliente = Cliente(
                    id = jsonObject.optString("id"),
                    nombre = jsonObject.optString("nombre"),
                    apellido = jsonObject.optString("apellido"),
                    cuil = jsonObject.optString("cuil"),
                    mail = jsonObject.optString("mail"),
                    clave = jsonObject.optString("clave"),
                    localidad = jsonObject.optString("localidad"),
                    telefono = jsonObject.optString("telefono"),
                    direccion = jsonObject.optString("direccion"),
                    observaciones = jsonObject.optString("observaciones"),
                    esAdmin = jsonObject.optString("esAdmin", "no") == "si"
                )
                clientes.add(cliente)
            }
            
            Log.d("GoogleSheetsRepository", "Clientes obtenidos: ${clientes.size}")
            // Without this guard, clientes[0] would throw on an empty reply, and the catch would
            // log that as an error.
            if (clientes.isNotEmpty()) {
                Log.d("GoogleSheetsRepository", "Primer cliente: ${clientes[0].nombre} ${clientes[0].apellido}")
            }
            
            clientes
        } catch (e: Exception) {
            // The stack trace is logged as well because every kind of failure collapses into the
            // same empty list.
            Log.e("GoogleSheetsRepository", "Error obteniendo clientes: ${e.message}")
            Log.e("GoogleSheetsRepository", "Stack trace: ${e.stackTraceToString()}")
            emptyList()
        }
    }
    
    // Obtener préstamos del Google Sheet con filtros opcionales
    suspend fun obtenerPrestamos(
        filtroCuil: String? = null, 
        filtroLocalidad: String? = null
    ): List<Prestamo> = withContext(Dispatchers.IO) {
        try {
            Log.d("GoogleSheetsRepository", "Obteniendo préstamos - filtroCuil: $filtroCuil, filtroLocalidad: $filtroLocalidad")
            
            // Each filter is added only when it is not null, so a call with no arguments asks for
            // every loan. For example, filtroLocalidad "Centro" alone sends
            // {"action":"obtenerPrestamos","filtroLocalidad":"Centro","camposMinimos":true}. The
            // device does not filter the returned array again.
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerPrestamos")
                filtroCuil?.let { put("filtroCuil", it) }
                filtroLocalidad?.let { put("filtroLocalidad", it) }
                put("camposMinimos", true) // Solicitar solo campos mínimos
            }
            
            Log.d("GoogleSheetsRepository", "JSON request: $jsonRequest")
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            Log.d("GoogleSheetsRepository", "Response code: ${response.code}")
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo préstamos: ${response.code}")
                return@withContext emptyList()
            }
            
            val responseBody = response.body?.string() ?: "[]"
            Log.d("GoogleSheetsRepository", "Response body: $responseBody")
            
            val jsonArray = JSONArray(responseBody)
            val prestamos = mutableListOf<Prestamo>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Amounts, days and dates are kept as the raw strings from the sheet. A missing
                // estado becomes "Activo". contadorPagos goes through optInt, which accepts a
                // number or a numeric string and otherwise gives 0.
                val prestamo = Prestamo(
                    id = jsonObject.optString("id"),
                    clienteNombre = jsonObject.optString("clienteNombre"),
                    clienteApellido = jsonObject.optString("clienteApellido"),
                    clienteCuil = jsonObject.optString("clienteCuil"),
                    monto = jsonObject.optString("monto"),
                    cuota = jsonObject.optString("cuota"),
                    total = jsonObject.optString("total"),
                    dias = jsonObject.optString("dias"),
                    fechaInicio = jsonObject.optString("fechaInicio"),
                    fechaVencimiento = jsonObject.optString("fechaVencimiento"),
                    estado = jsonObject.optString("estado", "Activo"),
                    observaciones = jsonObject.optString("observaciones"),
                    localidad = jsonObject.optString("localidad"),
                    contadorPagos = jsonObject.optInt("contadorPagos", 0)
                )
                prestamos.add(prestamo)
            }
            
            Log.d("GoogleSheetsRepository", "Préstamos obtenidos: ${prestamos.size}")
            if (prestamos.isNotEmpty()) {
                Log.d("GoogleSheetsRepository", "Primer préstamo: ${prestamos[0].clienteNombre} ${prestamos[0].clienteApellido} - ${prestamos[0].monto}")
            }
            
            prestamos
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error obteniendo préstamos: ${e.message}")
            Log.e("GoogleSheetsRepository", "Stack trace: ${e.stackTraceToString()}")
            emptyList()
        }
    }
    
    // Obtener productos del Google Sheet
    suspend fun obtenerProductos(): List<Producto> = withContext(Dispatchers.IO) {
        try {
            // Like the other read methods, it uses the same request and response pattern, and only
            // the action and the field mapping change.
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerProductos")
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo productos: ${response.code}")
                return@withContext emptyList()
            }
            
            val responseBody = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(responseBody)
            val productos = mutableListOf<Producto>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // stock defaults to 0 and activo to true when those keys are absent, so a product
                // with no activo column is read as active.
                val producto = Producto(
                    id = jsonObject.optString("id"),
                    nombre = jsonObject.optString("nombre"),
                    descripcion = jsonObject.optString("descripcion"),
                    precio = jsonObject.optString("precio"),
                    imagen = jsonObject.optString("imagen"),
                    categoria = jsonObject.optString("categoria"),
                    stock = jsonObject.optInt("stock", 0),
                    activo = jsonObject.optBoolean("activo", true)
                )
                productos.add(producto)
            }
            
            Log.d("GoogleSheetsRepository", "Productos obtenidos: ${productos.size}")
            productos
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error obteniendo productos: ${e.message}")
            emptyList()
        }
    }
    
    // Obtener intereses del Google Sheet
    suspend fun obtenerIntereses(): List<Interes> = withContext(Dispatchers.IO) {
        try {
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerIntereses")
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo intereses: ${response.code}")
                return@withContext emptyList()
            }
            
            val responseBody = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(responseBody)
            val intereses = mutableListOf<Interes>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // optInt and optDouble parse numbers or numeric strings. Missing values become 0
                // for diasMin, diasMax and porcentaje, and true for activo.
                val interes = Interes(
                    diasMin = jsonObject.optInt("diasMin", 0),
                    diasMax = jsonObject.optInt("diasMax", 0),
                    porcentaje = jsonObject.optDouble("porcentaje", 0.0),
                    activo = jsonObject.optBoolean("activo", true)
                )
                intereses.add(interes)
            }
            
            Log.d("GoogleSheetsRepository", "Intereses obtenidos: ${intereses.size}")
            intereses
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error obteniendo intereses: ${e.message}")
            emptyList()
        }
    }
    
    // Obtener adelantos del Google Sheet
    suspend fun obtenerAdelantos(): List<Adelanto> = withContext(Dispatchers.IO) {
        try {
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerAdelantos")
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo adelantos: ${response.code}")
                return@withContext emptyList()
            }
            
            val responseBody = response.body?.string() ?: "[]"
            val jsonArray = JSONArray(responseBody)
            val adelantos = mutableListOf<Adelanto>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // Every field stays a string. prestamoId is copied as given, and the app uses it
                // to tie the advance to a loan.
                val adelanto = Adelanto(
                    id = jsonObject.optString("id"),
                    prestamoId = jsonObject.optString("prestamoId"),
                    clienteNombre = jsonObject.optString("clienteNombre"),
                    clienteApellido = jsonObject.optString("clienteApellido"),
                    clienteCuil = jsonObject.optString("clienteCuil"),
                    monto = jsonObject.optString("monto"),
                    fecha = jsonObject.optString("fecha"),
                    observaciones = jsonObject.optString("observaciones"),
                    usuario = jsonObject.optString("usuario")
                )
                adelantos.add(adelanto)
            }
            
            Log.d("GoogleSheetsRepository", "Adelantos obtenidos: ${adelantos.size}")
            adelantos
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error obteniendo adelantos: ${e.message}")
            emptyList()
        }
    }
    
    // ========= MÉTODOS PARA AGREGAR DATOS =========
    
    // Verificar si un email ya existe
    suspend fun verificarEmailExiste(email: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Surrounding spaces are removed and letters lowercased, and each stored email gets
            // the same treatment. Entries that differ only in case or surrounding spaces therefore
            // count as the same email.
            val emailLimpio = email.trim().lowercase()
            Log.d("GoogleSheetsRepository", "Verificando si el email existe: $emailLimpio")
            
            // The check runs against the users endpoint, not the clients list, and it refreshes
            // claves as a side effect. If that fetch fails, it returns an empty list, so the
            // answer is false even without reaching the catch below.
            val usuarios = obtenerUsuarios()
            val existe = usuarios.any { it.email.trim().lowercase() == emailLimpio }
            
            Log.d("GoogleSheetsRepository", "Email existe: $existe")
            existe
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error verificando email: ${e.message}")
            false // En caso de error, asumir que no existe
        }
    }
    
    // Verificar si un CUIL ya existe
    suspend fun verificarCuilExiste(cuil: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only digits are compared. For example, "20-1234-5" becomes "2012345", and each
            // stored CUIL is stripped the same way, so dashes and spaces never affect the match.
            val cuilSoloNumeros = cuil.filter { it.isDigit() }
            Log.d("GoogleSheetsRepository", "Verificando si el CUIL existe: $cuilSoloNumeros")
            
            val usuarios = obtenerUsuarios()
            val existe = usuarios.any { usuario ->
                val cuilUsuario = usuario.cuil.filter { it.isDigit() }
                cuilUsuario == cuilSoloNumeros
            }
            
            Log.d("GoogleSheetsRepository", "CUIL existe: $existe")
            existe
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error verificando CUIL: ${e.message}")
            false // En caso de error, asumir que no existe
        }
    }
    
    // Agregar un nuevo cliente
    suspend fun agregarCliente(cliente: Cliente): Boolean = withContext(Dispatchers.IO) {
        try {
            // No id is sent. The esAdmin Boolean is written back as "si" or "no", the same strings
            // that obtenerClientes reads. This method does no duplicate check;
            // verificarEmailExiste and verificarCuilExiste are separate calls.
            val jsonRequest = JSONObject().apply {
                put("action", "agregarCliente")
                put("nombre", cliente.nombre)
                put("apellido", cliente.apellido)
                put("cuil", cliente.cuil)
                put("mail", cliente.mail)
                put("clave", cliente.clave)
                put("localidad", cliente.localidad)
                put("telefono", cliente.telefono)
                put("direccion", cliente.direccion)
                put("observaciones", cliente.observaciones)
                put("esAdmin", if (cliente.esAdmin) "si" else "no")
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            // The result is just the HTTP status check, a code in the 200 to 299 range; the reply
            // body is never read.
            val success = response.isSuccessful
            
            Log.d("GoogleSheetsRepository", "Cliente agregado: $success")
            success
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error agregando cliente: ${e.message}")
            false
        }
    }
    
    // Agregar un nuevo préstamo
    suspend fun agregarPrestamo(prestamo: Prestamo): Boolean = withContext(Dispatchers.IO) {
        try {
            // The amount fields are sent through montoNumerico, cuotaNumerica, totalNumerico and
            // diasNumericos, not the string fields monto, cuota, total and dias that
            // obtenerPrestamos fills.
            val jsonRequest = JSONObject().apply {
                put("action", "agregarPrestamo")
                put("clienteNombre", prestamo.clienteNombre)
                put("clienteApellido", prestamo.clienteApellido)
                put("clienteCuil", prestamo.clienteCuil)
                put("monto", prestamo.montoNumerico)
                put("cuota", prestamo.cuotaNumerica)
                put("total", prestamo.totalNumerico)
                put("dias", prestamo.diasNumericos)
                put("fechaInicio", prestamo.fechaInicio)
                put("fechaVencimiento", prestamo.fechaVencimiento)
                put("estado", prestamo.estado)
                put("observaciones", prestamo.observaciones)
                put("localidad", prestamo.localidad)
                put("contadorPagos", prestamo.contadorPagos)
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            val success = response.isSuccessful
            
            Log.d("GoogleSheetsRepository", "Préstamo agregado: $success")
            success
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error agregando préstamo: ${e.message}")
            false
        }
    }
    
    // Actualizar el contador de pagos de un préstamo
    suspend fun actualizarContadorPagos(prestamoId: String, nuevoContador: Int, diasPrestamo: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The request carries the new absolute count, not an increment, so the caller computes
            // it; a loan at 3 payments is sent 4. diasPrestamo goes through unchanged as a string.
            val jsonRequest = JSONObject().apply {
                put("action", "actualizarContadorPagos")
                put("prestamoId", prestamoId)
                put("nuevoContador", nuevoContador)
                put("diasPrestamo", diasPrestamo)
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            val success = response.isSuccessful
            
            Log.d("GoogleSheetsRepository", "Contador de pagos actualizado: $success")
            success
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error actualizando contador de pagos: ${e.message}")
            false
        }
    }
    
    // ========= MÉTODOS PARA OBTENER INFORMACIÓN DEL SERVIDOR =========
    
    /**
     * Obtiene la fecha y hora actual del servidor
     * @return Fecha y hora del servidor, o null si la consulta falla
     */
    suspend fun obtenerHoraServidor(): String? = withContext(Dispatchers.IO) {
        try {
            val jsonRequest = JSONObject().apply {
                put("action", "obtenerHoraServidor")
            }
            
            val requestBody = jsonRequest.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            
            val request = Request.Builder()
                .url(scriptUrl)
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            // A non-2xx reply returns null here, which matches the catch's result, so callers see
            // one failure value.
            if (!response.isSuccessful) {
                Log.e("GoogleSheetsRepository", "Error obteniendo hora del servidor: ${response.code}")
                return@withContext null
            }
            
            // An empty fallback body makes JSONObject throw, and the catch turns that into null.
            val responseBody = response.body?.string() ?: ""
            val jsonObject = JSONObject(responseBody)
            // The reply must be a JSON object. If it lacks fechaHora, optString returns an empty
            // string, not null, so callers may receive an empty value even after a successful
            // call.
            val fechaHora = jsonObject.optString("fechaHora")
            
            Log.d("GoogleSheetsRepository", "Hora del servidor obtenida: $fechaHora")
            fechaHora
        } catch (e: Exception) {
            Log.e("GoogleSheetsRepository", "Error obteniendo hora del servidor: ${e.message}")
            null
        }
    }
}
