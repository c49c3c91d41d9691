package com.example.trancredit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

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
