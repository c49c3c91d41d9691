/*
 * Posts a new product to the script endpoint in a coroutine that nobody awaits. The product is
 * serialized to JSON and sent with a blocking OkHttp call on the IO dispatcher. The outcome
 * becomes a success flag and a message, which are delivered on the main thread.
 */
package com.example.trancredit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Función auxiliar para ejecutar la llamada HTTP
 * @param client Cliente HTTP
 * @param request Solicitud HTTP
 * @return Respuesta HTTP
 */
private fun ejecutarLlamadaProducto(client: OkHttpClient, request: Request): Response {
    // Blocks until the response arrives; call it from a background thread, not the main thread.
    return client.newCall(request).execute()
}

/**
 * Envía un producto nuevo a la hoja (acción agregarProducto) en segundo plano; las imágenes
 * adicionales van en una sola cadena separada por comas.
 * @param producto Producto a agregar
 * @param onResult Callback con el resultado, llamado en el hilo principal
 */
fun enviarProductoAGoogleSheets(producto: Producto, onResult: (Boolean, String) -> Unit) {
    // The scope belongs to no lifecycle, so the request completes and onResult runs even if the
    // screen that started it is gone. Callers get no handle to cancel it.
    CoroutineScope(Dispatchers.IO).launch {
        val json = JSONObject()
            .put("action", "agregarProducto")
            .put("nombre", producto.nombre)
            .put("descripcion", producto.descripcion)
            .put("precio", producto.precio)
            .put("stock", producto.stock)
            .put("categoria", producto.categoria)
            .put("codigo", producto.codigo)
            .put("imagen", producto.imagen)
            .put("imagenes", producto.imagenes.joinToString(","))
            .put("timestamp", producto.timestamp)
        val request = Request.Builder()
            .url(SCRIPT_URL)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val (exito, mensaje) = try {
            // A non-2xx status is reported with its code and message, and use closes the body
            // either way. Each call builds its own OkHttpClient.
            ejecutarLlamadaProducto(OkHttpClient(), request).use { response ->
                if (response.isSuccessful) true to "Producto agregado correctamente"
                else false to "Error al enviar a Google Sheets: ${response.code} - ${response.message}"
            }
        } catch (e: Exception) {
            // Any thrown exception, such as no network or a timeout, becomes a failure carrying
            // the exception's message.
            false to "Error de conexión: ${e.message}"
        }
        withContext(Dispatchers.Main) { onResult(exito, mensaje) }
    }
}
