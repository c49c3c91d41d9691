package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * El porcentaje (fracción) de la fila de la tabla de interés cuyo rango contiene los días, o null si
 * ninguna lo contiene. Las filas (acción obtenerIntereses) se guardan en InteresesCache.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun obtenerInteresPorDias(dias: Int): Double? = withContext(Dispatchers.IO) {
    val intereses = InteresesCache.get() ?: run {
        val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerIntereses")))
        (0 until respuesta.length()).map { i ->
            val fila = respuesta.getJSONObject(i)
            Interes(fila.optInt("diasMin"), fila.optInt("diasMax"), fila.optDouble("porcentaje"))
        }.also { InteresesCache.set(it) }
    }
    intereses.find { it.contieneDias(dias) }?.porcentaje
}
