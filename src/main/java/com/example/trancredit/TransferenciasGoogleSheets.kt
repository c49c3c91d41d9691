package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trae todas las transferencias de la hoja (acción obtenerTransferencias). Sin forceRefresh
 * devuelve TransferenciasCache mientras siga vigente; guardar en la caché queda a cargo de quien
 * llama. Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarTransferenciasDesdeGoogleSheets(forceRefresh: Boolean = false): List<Transferencia> {
    if (!forceRefresh) TransferenciasCache.get()?.let { return it }
    return withContext(Dispatchers.IO) {
        val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerTransferencias")))
        (0 until respuesta.length()).map { i ->
            val t = respuesta.getJSONObject(i)
            Transferencia(
                id = t.optString("id"),
                clienteNombre = t.optString("clienteNombre"),
                clienteApellido = t.optString("clienteApellido"),
                clienteCuil = t.optString("clienteCuil"),
                monto = t.optString("monto"),
                fecha = t.optString("fecha"),
                timestamp = t.optString("timestamp"),
                usuario = t.optString("usuario"),
                observaciones = t.optString("observaciones"),
                prestamoId = t.optString("prestamoId")
            )
        }
    }
}

/**
 * Agrega una transferencia a la hoja (acción agregarTransferencia). Devuelve true solo si la hoja
 * la aceptó; un error de red da false, y TransferenciasSyncQueue la reintenta.
 */
suspend fun agregarTransferenciaAGoogleSheets(transferencia: Transferencia): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
            .put("action", "agregarTransferencia")
            .put("id", transferencia.id)
            .put("prestamoId", transferencia.prestamoId)
            .put("clienteNombre", transferencia.clienteNombre)
            .put("clienteApellido", transferencia.clienteApellido)
            .put("clienteCuil", transferencia.clienteCuil)
            .put("monto", transferencia.monto)
            .put("fecha", transferencia.fecha)
            .put("timestamp", transferencia.timestamp)
            .put("usuario", transferencia.usuario)
            .put("observaciones", transferencia.observaciones)
        JSONObject(enviarAccionAppsScript(json)).optBoolean("success")
    } catch (e: Exception) {
        Log.e("TransferenciasSyncQueue", "Error enviando transferencia: ${e.message}")
        false
    }
}
