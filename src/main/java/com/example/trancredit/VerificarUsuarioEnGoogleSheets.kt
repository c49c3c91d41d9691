/*
 * Checks a login against the user list the script returns: one GET fetches the whole list, which
 * is then matched locally. The HTTP call goes through a helper that builds a client with the
 * configured timeouts, records timing and success or error metrics when they are enabled, and
 * rethrows failures.
 */
package com.example.trancredit

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

/**
 * Función auxiliar para ejecutar la llamada HTTP con configuración y métricas
 * @param request Solicitud HTTP
 * @return Respuesta HTTP
 */
private fun ejecutarVerificacionUsuario(request: Request): Response {
    try {
        // Crear cliente con tiempos de espera de configuración
        val networkConfig = SyncConfig.getNetworkConfig()
        // A new client per call picks up the current configured timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(networkConfig.connectTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(networkConfig.readTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(networkConfig.writeTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()

        // Medir tiempo de respuesta
        val startTime = System.currentTimeMillis()
        val response = client.newCall(request).execute()
        // Timing covers execute() only, which returns once headers arrive, not the body.
        val endTime = System.currentTimeMillis()

        // Metrics stay on when metricsEnabled is unset.
        if (SyncConfig.getBoolean("metricsEnabled", true)) {
            SyncMetrics.recordOperationTime("verificarUsuario", endTime - startTime)
            // Any HTTP status, even 4xx/5xx, is recorded as success.
            SyncMetrics.recordOperationSuccess("verificarUsuario")
        }

        return response
    } catch (e: Exception) {
        Log.e("LoginError", "Error en la llamada HTTP: ${e.message}")
        // Errors are counted under the same metrics switch as timings.
        if (SyncConfig.getBoolean("metricsEnabled", true)) {
            SyncMetrics.recordOperationError("verificarUsuario")
        }
        // Rethrown so callers still see the failure.
        throw e
    }
}

/**
 * Busca al usuario en la hoja de usuarios y devuelve sus datos cuando el email y la clave
 * coinciden; si no, null. El usuario aceptado queda en CredencialesCache. La caché no guarda la
 * clave, así que cada verificación consulta la hoja, con forceRefresh o sin él.
 */
suspend fun verificarUsuarioEnGoogleSheets(email: String, clave: String, forceRefresh: Boolean = false): UsuarioLogueado? =
    withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$USERS_SCRIPT_URL?action=getUsers").build()
        // use closes the response on every path, the early null return included.
        ejecutarVerificacionUsuario(request).use { response ->
            if (!response.isSuccessful) return@withContext null
            // A missing body is read as an empty list, which gives null. A body that is not a JSON
            // array throws JSONException to the caller.
            val usuarios = JSONArray(response.body?.string() ?: "[]")
            for (i in 0 until usuarios.length()) {
                val u = usuarios.getJSONObject(i)
                // The email matches ignoring case and the key must match exactly. The first
                // matching row wins.
                if (u.optString("email").equals(email, ignoreCase = true) && u.optString("password") == clave) {
                    // esAdmin is true only for "si" in any case. A missing field defaults to "no",
                    // which gives false.
                    val usuario = UsuarioLogueado(
                        email = u.optString("email"),
                        nombre = u.optString("nombre"),
                        apellido = u.optString("apellido"),
                        esAdmin = u.optString("esAdmin", "no").equals("si", ignoreCase = true),
                        cuil = u.optString("cuil")
                    )
                    // Keyed by the email as typed, while the stored user carries the sheet's
                    // spelling of it.
                    CredencialesCache.put(email, usuario)
                    return@withContext usuario
                }
            }
            // Reached when no row matches, an empty list included.
            null
        }
    }
