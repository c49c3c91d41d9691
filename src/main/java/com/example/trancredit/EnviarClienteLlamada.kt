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
internal fun ejecutarLlamadaCliente(client: OkHttpClient, request: Request): Response {
    // Synchronous: blocks the calling thread, so it cannot run on Android's main thread.
    return client.newCall(request).execute()
}
