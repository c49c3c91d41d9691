/*
 * Registers a client in the sheet after a duplicate check. The current client list is downloaded
 * and compared first by email, then by CUIL digits. Only a client that matches neither is posted
 * as JSON through the shared HTTP client. Every outcome, including any exception from the download
 * or the call, is reported through the notificar helpers while still on the IO dispatcher.
 */
package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * There is one client for the whole file, so repeated registrations reuse its connection pool.
 */
private val clienteHttp = OkHttpClient()

/**
 * Envía un cliente nuevo a la hoja (acción agregarCliente) y responde por onResult. Antes lo busca
 * en la hoja de clientes: un correo ya registrado, o si no un CUIL ya registrado, se rechaza sin
 * enviar nada. Un error de red responde con el mensaje de ErrorHandler.
 */
suspend fun enviarClienteAGoogleSheets(cliente: Cliente, onResult: (Boolean, String) -> Unit) = withContext(Dispatchers.IO) {
    try {
        val registrados = cargarClientesDesdeGoogleSheets()
        // Only digits are compared, so "20-12345678-9" and "20123456789" count as the same CUIL.
        // The unfiltered value is the one that gets sent.
        val cuil = cliente.cuil.filter(Char::isDigit)
        when {
            registrados.any { it.mail.trim().equals(cliente.mail.trim(), ignoreCase = true) } ->
                notificarCorreoRegistrado(onResult)
            // El correo ya no coincide aquí: queda el CUIL (solo sus dígitos)
            registrados.any { it.cuil.filter(Char::isDigit) == cuil } ->
                notificarCorreoOCuilRegistrado(onResult)
            else -> {
                val json = JSONObject()
                    .put("action", "agregarCliente")
                    .put("nombre", cliente.nombre)
                    .put("apellido", cliente.apellido)
                    .put("cuil", cliente.cuil)
                    .put("mail", cliente.mail)
                    .put("telefono", cliente.celular)
                    .put("direccion", cliente.direccion)
                    .put("localidad", cliente.localidad)
                    .put("clave", cliente.clave)
                    .put("esAdmin", cliente.esAdmin)
                val request = Request.Builder()
                    .url(SCRIPT_URL)
                    .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                // use closes the response after the helper reads it, even if the helper throws.
                ejecutarLlamadaCliente(clienteHttp, request).use { notificarRespuestaClienteSheets(it, onResult) }
            }
        }
    } catch (e: Exception) {
        notificarErrorEnvioCliente(e, onResult)
    }
}
