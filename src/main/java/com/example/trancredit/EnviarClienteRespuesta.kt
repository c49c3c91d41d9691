package com.example.trancredit

import okhttp3.Response

/**
 * Función auxiliar para notificar respuesta de envío de cliente
 * @param response Respuesta HTTP
 * @param onResult Callback con el resultado
 */
internal fun notificarRespuestaClienteSheets(response: Response, onResult: (Boolean, String) -> Unit) {
    // Only status 200-299 counts as success; anything else reports false with code and message.
    if (!response.isSuccessful) {
        onResult(false, "Error al enviar a Google Sheets: ${response.code} - ${response.message}")
    } else {
        onResult(true, "Cliente enviado correctamente a Google Sheets")
    }
}
