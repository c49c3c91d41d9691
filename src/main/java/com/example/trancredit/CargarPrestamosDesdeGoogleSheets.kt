/*
 * Loads every loan from the spreadsheet backend through the obtenerPrestamos action, maps each
 * JSON object to a Prestamo, and replaces PrestamosCache with the full list so that other screens
 * can read it.
 */
package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trae todos los préstamos de la hoja (acción obtenerPrestamos) y los guarda en PrestamosCache.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarPrestamosDesdeGoogleSheets(): List<Prestamo> = withContext(Dispatchers.IO) {
    // The response body must be a JSON array. Any other body makes JSONArray throw, and the
    // exception propagates.
    val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerPrestamos")))
    val prestamos = (0 until respuesta.length()).map { i ->
        val p = respuesta.getJSONObject(i)
        // optString returns an empty string for an absent key, so a missing column becomes a blank
        // field instead of an error. estado falls back to Activo and contadorPagos to 0.
        Prestamo(
            id = p.optString("id"),
            clienteNombre = p.optString("clienteNombre"),
            clienteApellido = p.optString("clienteApellido"),
            clienteCuil = p.optString("clienteCuil"),
            clienteTelefono = p.optString("clienteTelefono"),
            monto = p.optString("monto"),
            cuota = p.optString("cuota"),
            total = p.optString("total"),
            dias = p.optString("dias"),
            fechaInicio = p.optString("fechaInicio"),
            fechaVencimiento = p.optString("fechaVencimiento"),
            estado = p.optString("estado", "Activo"),
            observaciones = p.optString("observaciones"),
            localidad = p.optString("localidad"),
            contadorPagos = p.optInt("contadorPagos", 0),
            fechaFinalizado = p.optString("fechaFinalizado")
        )
    }
    // This line is reached only after every row has been mapped, so a parsing failure never calls
    // PrestamosCache.put.
    PrestamosCache.put(prestamos)
    prestamos
}
