/*
 * Sends a loan's new payment count through enviarAccionAppsScript on the IO dispatcher, parses the
 * reply as JSON, and maps its success flag to onResult.
 */
package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Guarda en la hoja el nuevo contador de pagos de un préstamo (acción actualizarContadorPagos).
 * diasPrestamo va con él para que la hoja finalice el préstamo cuando el contador los alcanza.
 * Una negativa de la hoja llega a onResult con false; un error de red se propaga a
 * SincronizacionQueue, que lo informa.
 */
suspend fun ejecutarActualizacionContadorPagos(
    prestamoId: String,
    nuevoContador: Int,
    diasPrestamo: String,
    onResult: (Boolean, String) -> Unit
) {
    val respuesta = withContext(Dispatchers.IO) {
        JSONObject(
            enviarAccionAppsScript(
                JSONObject()
                    .put("action", "actualizarContadorPagos")
                    .put("prestamoId", prestamoId)
                    .put("nuevoContador", nuevoContador)
                    .put("diasPrestamo", diasPrestamo)
            )
        )
    }
    // A missing success field counts as false. onResult runs on the caller's dispatcher once
    // withContext has returned. A reply that is not JSON throws from the JSONObject constructor
    // before this point.
    if (respuesta.optBoolean("success")) {
        onResult(true, "Contador de pagos actualizado: $nuevoContador")
    } else {
        onResult(false, respuesta.optString("error", "La hoja no aceptó el contador"))
    }
}
