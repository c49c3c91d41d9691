/*
 * Reads and writes adelantos through the Apps Script data web app on the IO dispatcher, with Gson
 * turning adelantos to and from JSON; reading also refreshes AdelantosCache.
 */
package com.example.trancredit

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trae todos los adelantos de la hoja (acción obtenerAdelantos) y los guarda en AdelantosCache.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarAdelantosDesdeGoogleSheets(): List<Adelanto> = withContext(Dispatchers.IO) {
    val adelantos = Gson().fromJson(enviarAccionAppsScript(JSONObject().put("action", "obtenerAdelantos")), Array<Adelanto>::class.java).toList()
    // Reached only after a successful parse, so a failed load leaves the previous cache untouched.
    AdelantosCache.set(adelantos)
    adelantos
}

/**
 * Agrega un adelanto a la hoja (acción agregarAdelanto). Devuelve true solo si la hoja lo aceptó;
 * un error de red da false, y AdelantosSyncQueue lo reintenta.
 */
suspend fun agregarAdelantoAGoogleSheets(adelanto: Adelanto): Boolean = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject(Gson().toJson(adelanto)).put("action", "agregarAdelanto")
        // optBoolean gives false when "success" is missing, so only a true value in the reply
        // counts as accepted.
        JSONObject(enviarAccionAppsScript(json)).optBoolean("success")
    } catch (e: Exception) {
        Log.e("AdelantosSyncQueue", "Error enviando adelanto: ${e.message}")
        false
    }
}
