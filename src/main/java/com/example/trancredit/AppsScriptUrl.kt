/*
 * Builds the Apps Script web app addresses and posts data actions to them as JSON through one
 * shared OkHttp client. SCRIPT_URL and USERS_SCRIPT_URL are getters, so the override property is
 * read again on every access and a change applies to the next request.
 */
package com.example.trancredit

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Where the Apps Script requests go. The system property "trancredit.scriptBase" (for example
 * http://127.0.0.1:8080) takes the place of the Google host, so that the start command and the
 * tests reach the stand-in in stubs/; unset, every address stays as written.
 */
fun appsScriptUrl(url: String): String =
    System.getProperty("trancredit.scriptBase")?.let { url.replace("https://script.google.com", it) } ?: url

// The web apps that the helpers of this package call: data, and users.
val SCRIPT_URL get() = appsScriptUrl("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec")
val USERS_SCRIPT_URL get() = appsScriptUrl("https://script.google.com/macros/s/YOUR_USERS_SCRIPT_ID/exec")

/**
 * Every call reuses this one client, so its connections and thread pool are shared rather than
 * rebuilt per request.
 */
private val appsScriptClient = OkHttpClient()

/**
 * Envía una acción (JSON con "action") a la web app de datos y devuelve el cuerpo de la respuesta.
 * Bloquea el hilo: llamarla fuera del hilo principal. Una respuesta no exitosa lanza IOException.
 */
fun enviarAccionAppsScript(json: JSONObject): String {
    val request = Request.Builder()
        .url(SCRIPT_URL)
        .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    // use closes the response whether the body is returned or an exception is thrown.
    appsScriptClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("Error HTTP ${response.code}")
        // A missing body gives an empty string rather than null.
        return response.body?.string() ?: ""
    }
}
