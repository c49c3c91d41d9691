package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trae todos los adelantos de la hoja (acción obtenerAdelantos) y los guarda en AdelantosCache.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarAdelantosDesdeGoogleSheets(): List<Adelanto> = withContext(Dispatchers.IO) {
    val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerAdelantos")))
    val adelantos = (0 until respuesta.length()).map { i ->
        val a = respuesta.getJSONObject(i)
        Adelanto(
            id = a.optString("id"),
            prestamoId = a.optString("prestamoId"),
            clienteNombre = a.optString("clienteNombre"),
            clienteApellido = a.optString("clienteApellido"),
            clienteCuil = a.optString("clienteCuil"),
            monto = a.optString("monto"),
            fecha = a.optString("fecha"),
            timestamp = a.optString("timestamp"),
            usuario = a.optString("usuario"),
            observaciones = a.optString("observaciones")
        )
    }
    AdelantosCache.set(adelantos)
    adelantos
}

/**
 * Agrega un adelanto a la hoja (acción agregarAdelanto). Devuelve true solo si la hoja lo aceptó;
 * un error de red da false, y AdelantosSyncQueue lo reintenta.
 */
suspend fun agregarAdelantoAGoogleSheets(adelanto: Adelanto): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
            .put("action", "agregarAdelanto")
            .put("id", adelanto.id)
            .put("prestamoId", adelanto.prestamoId)
            .put("clienteNombre", adelanto.clienteNombre)
            .put("clienteApellido", adelanto.clienteApellido)
            .put("clienteCuil", adelanto.clienteCuil)
            .put("monto", adelanto.monto)
            .put("fecha", adelanto.fecha)
            .put("timestamp", adelanto.timestamp)
            .put("usuario", adelanto.usuario)
            .put("observaciones", adelanto.observaciones)
        JSONObject(enviarAccionAppsScript(json)).optBoolean("success")
    } catch (e: Exception) {
        Log.e("AdelantosSyncQueue", "Error enviando adelanto: ${e.message}")
        false
    }
}
