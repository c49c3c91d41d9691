/*
 * Keeps a process-wide, in-memory list of holiday dates and answers whether a given date is one of
 * them. The list comes from a JSON POST with action obtenerFeriados, and each date is stored as
 * dd/MM/yyyy. esFeriado and actualizarFeriadosSiEsNecesario load the list only when
 * necesitaActualizacion finds no successful load yet, or one older than CACHE_DURATION.
 * forzarActualizacionFeriados and limpiarCacheCompleto reset the two shared fields, diasFeriados
 * and lastUpdateTime. Both the loaded entries and the queried dates go through normalizarFecha, so
 * either side may be ISO or yyyy-MM-dd; the verificar and debug functions add logging around the
 * same lookup and load.
 */
package com.example.trancredit

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * A singleton, so every caller in the process reads and replaces the same two fields below.
 */
object FeriadosManager {
    /**
     * Holds the dates from the last successful load, already normalized. The list is replaced as a
     * whole and never modified in place.
     */
    private var diasFeriados: List<String> = emptyList()
    /**
     * Epoch milliseconds of the last successful load; 0 means never loaded or cleared, which
     * necesitaActualizacion treats as stale. A failed load leaves both fields unchanged.
     */
    private var lastUpdateTime: Long = 0
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private const val CACHE_DURATION = 30 * 60 * 1000 // 30 minutos en milisegundos
    
    suspend fun esFeriado(fecha: String): Boolean {
        // Actualizar feriados solo si la caché está vacía o expiró
        if (necesitaActualizacion()) {
            Log.d("FeriadosManager", "🔄 ACTUALIZACIÓN AUTOMÁTICA en esFeriado()")
            // This suspends for a network round trip. actualizarFeriadosSiEsNecesario checks
            // necesitaActualizacion again before loading.
            actualizarFeriadosSiEsNecesario()
        }
        
        // Si no hay feriados cargados después de la actualización, no podemos verificar
        if (diasFeriados.isEmpty()) {
            // A failed refresh keeps the previous list, so this is reached only when no load has
            // succeeded since start or since a clear, or when the server sent an empty array. A
            // failure and a real non-holiday both return false.
            Log.d("FeriadosManager", "⚠️ Lista de feriados vacía después de actualización")
            return false
        }
        
        // Convertir fecha de Google Sheets a formato dd/MM/yyyy
        val fechaNormalizada = normalizarFecha(fecha)
        // Stored entries were normalized at load, so re-normalizing them here leaves dd/MM/yyyy
        // values unchanged. The match is exact string equality, so "1/9/2025" does not match
        // "01/09/2025".
        val esFeriado = diasFeriados.any { 
            normalizarFecha(it) == fechaNormalizada 
        }
        
        Log.d("FeriadosManager", "🔍 Verificando fecha: $fecha -> $fechaNormalizada")
        Log.d("FeriadosManager", "🔍 ¿Es feriado? $esFeriado")
        Log.d("FeriadosManager", "🔍 Total feriados cargados: ${diasFeriados.size}")
        
        return esFeriado
    }
    
    /**
     * Turns ISO or yyyy-MM-dd input into dd/MM/yyyy, e.g. "2025-09-17" -> "17/09/2025". The "T"
     * and "Z" branch must come first because the plain "T" test would also match it; it reads the
     * time as UTC and gives the local date, so "2025-09-17T22:00:00.000Z" is 18/09/2025 at UTC+2
     * and 17/09/2025 at UTC-3. Anything else, or any parse failure, is returned as given, so an
     * unrecognised format simply never matches.
     */
    private fun normalizarFecha(fecha: String): String {
        return try {
            // Si la fecha viene en formato ISO (2025-09-17T22:00:00.000Z)
            if (fecha.contains("T") && fecha.contains("Z")) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                // parse throws on any mismatch, which the catch below turns into the unchanged
                // input. For example, "2025-09-17T22:00:00Z" has no milliseconds, so it is
                // returned as given.
                val date = dateFormat.parse(fecha)
                val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                outputFormat.format(date)
            }
            // Si la fecha viene en formato ISO local (2025-09-17T22:00:00.000)
            else if (fecha.contains("T")) {
                // No time zone is set, so parsing and formatting both use the device zone and the
                // date part stays as written: "2025-09-17T22:00:00.000" becomes 17/09/2025.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                val date = dateFormat.parse(fecha)
                val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                outputFormat.format(date)
            }
            // Si la fecha viene en formato yyyy-MM-dd
            else if (fecha.contains("-") && fecha.length == 10) {
                // The length check sends "2025-9-17" (9 characters) to the else branch unchanged.
                // SimpleDateFormat is lenient by default, so "2025-13-01" rolls over to
                // 01/01/2026.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = dateFormat.parse(fecha)
                val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                outputFormat.format(date)
            }
            // Si ya está en formato dd/MM/yyyy, devolverlo tal como está
            else {
                fecha
            }
        } catch (e: Exception) {
            // Logs the failure and returns the input as given, so one bad entry never aborts a
            // load.
            Log.e("FeriadosManager", "Error normalizando fecha: $fecha", e)
            fecha
        }
    }
    
    fun getDiasFeriados(): List<String> {
        Log.d("FeriadosManager", "Devolviendo feriados de Google Sheets (${diasFeriados.size} días)")
        // Returns the current list reference; a later reload assigns a new list, so a list already
        // held by a caller is not updated.
        return diasFeriados
    }
    
    fun limpiarCacheCompleto() {
        Log.d("FeriadosManager", "🧹 LIMPIANDO CACHE COMPLETO DE FERIADOS")
        diasFeriados = emptyList()
        // Resetting the timestamp to 0 makes the next esFeriado call reload.
        lastUpdateTime = 0
        Log.d("FeriadosManager", "✅ Cache completamente limpiado")
    }
    
    /**
     * Returns true only when the HTTP status is successful and the JSON has success = true. Every
     * other path returns false, including network errors and a missing key or malformed JSON,
     * which throw into the catch. Those paths leave the cache untouched.
     */
    suspend fun cargarFeriadosDesdeGoogleSheets(): Boolean {
        try {
            Log.d("FeriadosManager", "🔄 Iniciando carga de feriados desde Google Sheets...")
            
            val client = OkHttpClient()
            val json = JSONObject().apply {
                put("action", "obtenerFeriados")
            }
            
            val request = Request.Builder()
                .url(appsScriptUrl("https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec"))
                .post("$json".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            
            Log.d("FeriadosManager", "📡 Enviando petición a Google Sheets...")
            // execute() blocks the thread, so it runs on the IO dispatcher; the rest of the
            // function runs in the caller's context.
            val response = withContext(Dispatchers.IO) {
                client.newCall(request).execute()
            }
            
            Log.d("FeriadosManager", "📥 Respuesta recibida: ${response.code}")
            Log.d("FeriadosManager", "📥 URL de la petición: ${request.url}")
            Log.d("FeriadosManager", "📥 JSON enviado: $json")
            
            if (response.isSuccessful) {
                // An absent body becomes "", which the JSONObject constructor rejects with an
                // exception, ending in the catch below.
                val responseBody = response.body?.string() ?: ""
                Log.d("FeriadosManager", "📄 Cuerpo de respuesta: $responseBody")
                
                val jsonResponse = JSONObject(responseBody)
                
                // getBoolean throws if "success" is missing, so a reply without that key counts as
                // a failed load.
                if (jsonResponse.getBoolean("success")) {
                    val feriadosArray = jsonResponse.getJSONArray("feriados")
                    val nuevosFeriados = mutableListOf<String>()
                    
                    Log.d("FeriadosManager", "📋 Procesando ${feriadosArray.length()} feriados...")
                    
                    for (i in 0 until feriadosArray.length()) {
                        val feriado = feriadosArray.getString(i)
                        // Dates are normalized once here, so the lookups compare dd/MM/yyyy
                        // strings.
                        val feriadoNormalizado = normalizarFecha(feriado)
                        nuevosFeriados.add(feriadoNormalizado)
                        Log.d("FeriadosManager", "   Feriado ${i + 1}: $feriado -> $feriadoNormalizado")
                    }
                    
                    // The list is assigned only after the whole array is read, so an exception
                    // partway through leaves the previous list in place.
                    diasFeriados = nuevosFeriados
                    // The timestamp is set only on success, so a failed load stays stale and is
                    // retried on the next check.
                    lastUpdateTime = System.currentTimeMillis()
                    
                    Log.d("FeriadosManager", "✅ Feriados cargados exitosamente: ${diasFeriados.size} días")
                    return true
                } else {
                    Log.e("FeriadosManager", "❌ Error cargando feriados: ${jsonResponse.optString("error", "Error desconocido")}")
                    return false
                }
            } else {
                Log.e("FeriadosManager", "❌ Error en la respuesta HTTP: ${response.code}")
                return false
            }
            
        } catch (e: Exception) {
            Log.e("FeriadosManager", "❌ Error cargando feriados: ${e.message}")
            Log.e("FeriadosManager", "Stack trace: ${e.stackTraceToString()}")
            return false
        }
    }
    
    fun necesitaActualizacion(): Boolean {
        val ahora = System.currentTimeMillis()
        // Example: after a load at time t, the list is fresh at t + 1,800,000 and stale at t +
        // 1,800,001, because the comparison is a strict >.
        return lastUpdateTime == 0L || (ahora - lastUpdateTime) > CACHE_DURATION
    }
    
    /**
     * Returns nothing; callers read the outcome through diasFeriados or getDiasFeriados
     * afterwards.
     */
    suspend fun actualizarFeriadosSiEsNecesario() {
        Log.d("FeriadosManager", "Verificando si necesita actualización. Última actualización: $lastUpdateTime, Necesita actualización: ${necesitaActualizacion()}")
        
        if (necesitaActualizacion()) {
            Log.d("FeriadosManager", "🔄 ACTUALIZACIÓN AUTOMÁTICA: Cargando feriados desde Google Sheets...")
            val resultado = cargarFeriadosDesdeGoogleSheets()
            Log.d("FeriadosManager", "Resultado de actualización automática: $resultado, Feriados cargados: ${diasFeriados.size}")
        } else {
            Log.d("FeriadosManager", "✅ No necesita actualización. Feriados en caché: ${diasFeriados.size}")
        }
    }
    
    suspend fun forzarActualizacionFeriados() {
        Log.d("FeriadosManager", "🔄 LIMPIANDO CACHE Y FORZANDO ACTUALIZACIÓN...")
        // Limpiar completamente el cache antes de cargar
        diasFeriados = emptyList()
        // Clearing first means that if the load below fails, lookups see an empty list rather than
        // stale dates. The zero timestamp also makes the next esFeriado call retry.
        lastUpdateTime = 0
        Log.d("FeriadosManager", "✅ Cache limpiado. Feriados: ${diasFeriados.size}")
        
        val resultado = cargarFeriadosDesdeGoogleSheets()
        Log.d("FeriadosManager", "Resultado de actualización forzada: $resultado, Feriados cargados: ${diasFeriados.size}")
    }
    
    // Función para hacer debug de la conexión con Google Sheets
    suspend fun debugConexionGoogleSheets() {
        Log.d("FeriadosManager", "🔍 === INICIANDO DEBUG DE CONEXIÓN ===")
        Log.d("FeriadosManager", "🔍 URL del script: https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec")
        Log.d("FeriadosManager", "🔍 Estado actual - Feriados cargados: ${diasFeriados.size}")
        Log.d("FeriadosManager", "🔍 Estado actual - Última actualización: $lastUpdateTime")
        Log.d("FeriadosManager", "🔍 Estado actual - Necesita actualización: ${necesitaActualizacion()}")
        
        // Mostrar feriados actuales
        if (diasFeriados.isNotEmpty()) {
            Log.d("FeriadosManager", "🔍 Feriados actuales:")
            diasFeriados.forEachIndexed { index, fecha ->
                Log.d("FeriadosManager", "   ${index + 1}. $fecha")
            }
        } else {
            Log.d("FeriadosManager", "🔍 No hay feriados cargados")
        }
        
        // Intentar cargar desde Google Sheets
        Log.d("FeriadosManager", "🔍 Intentando cargar desde Google Sheets...")
        // Loads regardless of cache age and replaces the cache if the load succeeds.
        val resultado = cargarFeriadosDesdeGoogleSheets()
        Log.d("FeriadosManager", "🔍 Resultado de carga: $resultado")
        Log.d("FeriadosManager", "🔍 Feriados después de carga: ${diasFeriados.size}")
        
        // Verificar fechas específicas
        val fechasEsperadas = listOf(
            "03/03/2025",
            "04/03/2025", 
            "24/03/2025",
            "02/04/2025",
            "17/04/2025",
            "18/04/2025",
            "01/05/2025",
            "02/05/2025",
            "16/06/2025",
            "20/06/2025",
            "09/07/2025",
            "15/08/2025",
            "21/11/2025",
            "08/12/2025",
            "25/12/2025"
        )
        
        Log.d("FeriadosManager", "🔍 Verificando fechas esperadas:")
        // contains is an exact match against the stored strings, which are dd/MM/yyyy whenever
        // normalization succeeded at load.
        fechasEsperadas.forEach { fecha ->
            val encontrado = diasFeriados.contains(fecha)
            Log.d("FeriadosManager", "   $fecha: ${if (encontrado) "✅ PRESENTE" else "❌ FALTANTE"}")
        }
        
        Log.d("FeriadosManager", "🔍 === FIN DEBUG DE CONEXIÓN ===")
    }
    
    // Función para verificar si una fecha concreta es feriado
    fun verificarFechaEspecifica(fecha: String): Boolean {
        // Unlike esFeriado, this neither refreshes nor suspends, so it returns false while the
        // cache is empty.
        val fechaNormalizada = normalizarFecha(fecha)
        val esFeriado = diasFeriados.any { 
            normalizarFecha(it) == fechaNormalizada 
        }
        
        Log.d("FeriadosManager", "🔍 Verificando fecha específica: '$fecha' -> '$fechaNormalizada'")
        Log.d("FeriadosManager", "🔍 ¿Es feriado? $esFeriado")
        Log.d("FeriadosManager", "🔍 Total feriados disponibles: ${diasFeriados.size}")
        
        return esFeriado
    }
    
    // Función específica para verificar el 14 de Agosto de 2025
    fun verificar14Agosto(): Boolean {
        val fechaEspecifica = "14/08/2025"
        // The result comes entirely from verificarFechaEspecifica on the current cache, with no
        // reload.
        val esFeriado = verificarFechaEspecifica(fechaEspecifica)
        
        Log.d("FeriadosManager", "🔍 === VERIFICACIÓN ESPECÍFICA 14/08/2025 ===")
        Log.d("FeriadosManager", "🔍 Fecha a verificar: $fechaEspecifica")
        Log.d("FeriadosManager", "🔍 ¿Es feriado? $esFeriado")
        Log.d("FeriadosManager", "🔍 Feriados actuales:")
        diasFeriados.forEachIndexed { index, fecha ->
            Log.d("FeriadosManager", "   ${index + 1}. $fecha")
        }
        Log.d("FeriadosManager", "🔍 === FIN VERIFICACIÓN ===")
        
        return esFeriado
    }
}
