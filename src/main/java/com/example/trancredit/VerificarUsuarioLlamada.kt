package com.example.trancredit

import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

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
            .connectTimeout(networkConfig.connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(networkConfig.readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(networkConfig.writeTimeoutSeconds, TimeUnit.SECONDS)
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
        if (SyncConfig.getBoolean("metricsEnabled", true)) {
            SyncMetrics.recordOperationError("verificarUsuario")
        }
        // Rethrown so callers still see the failure.
        throw e
    }
}
