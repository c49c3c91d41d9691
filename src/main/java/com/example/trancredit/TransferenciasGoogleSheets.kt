/*
 * Reads and appends transfers through the sheet's script endpoint. Each call switches to the IO
 * dispatcher for the network work.
 */
package com.example.trancredit

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trae todas las transferencias de la hoja (acción obtenerTransferencias). Sin forceRefresh
 * devuelve TransferenciasCache mientras siga vigente; guardar en la caché queda a cargo de quien
 * llama. Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarTransferenciasDesdeGoogleSheets(forceRefresh: Boolean = false): List<Transferencia> {
    // Any non-null cached list, an empty one included, is returned without a network call.
    if (!forceRefresh) TransferenciasCache.get()?.let { return it }
    return withContext(Dispatchers.IO) {
        Gson().fromJson(enviarAccionAppsScript(JSONObject().put("action", "obtenerTransferencias")), Array<Transferencia>::class.java).toList()
    }
}

/**
 * Agrega una transferencia a la hoja (acción agregarTransferencia). Devuelve true solo si la hoja
 * la aceptó; un error de red da false, y TransferenciasSyncQueue la reintenta.
 */
suspend fun agregarTransferenciaAGoogleSheets(transferencia: Transferencia): Boolean = withContext(Dispatchers.IO) {
    try {
        // Gson serializes the transfer and the action key is added to that same object, so the
        // field names follow Gson's output.
        val json = JSONObject(Gson().toJson(transferencia)).put("action", "agregarTransferencia")
        // A reply with no success field, or with it false, counts as rejected.
        JSONObject(enviarAccionAppsScript(json)).optBoolean("success")
    } catch (e: Exception) {
        Log.e("TransferenciasSyncQueue", "Error enviando transferencia: ${e.message}")
        false
    }
}
