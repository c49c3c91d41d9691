package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pide al servidor su fecha y hora (acción obtenerHoraServidor) y la entrega a onResult con true;
 * una respuesta sin fechaHora o un error de red llegan con false y su mensaje.
 */
suspend fun obtenerHoraServidor(onResult: (Boolean, String) -> Unit) = withContext(Dispatchers.IO) {
    try {
        val respuesta = JSONObject(enviarAccionAppsScript(JSONObject().put("action", "obtenerHoraServidor")))
        val fechaHora = respuesta.optString("fechaHora")
        if (fechaHora.isNotBlank()) {
            onResult(true, fechaHora)
        } else {
            onResult(false, respuesta.optString("error", "No se pudo obtener la hora del servidor"))
        }
    } catch (e: Exception) {
        notificarErrorObtencionHora(e, onResult)
    }
}

/**
 * Función auxiliar para notificar error de red al obtener hora
 */
private fun notificarErrorObtencionHora(e: Exception, onResult: (Boolean, String) -> Unit) {
    // Same handling as send errors, labelled for time retrieval; always false.
    onResult(false, ErrorHandler.handleNetworkError(e, "obtención de hora"))
}
