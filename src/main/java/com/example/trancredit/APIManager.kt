/*
 * Sends HTTP calls to a fixed set of named endpoints, runs header and response hooks around them,
 * caches successful GET replies and keeps running success and timing figures. initialize must run
 * first with enableAPIManagement set to true: it fills the endpoint and interceptor maps and
 * installs a process-wide TLS socket factory, and until then makeRequest turns down each call. A
 * call passes from makeRequest through the cache lookup, applyRequestInterceptors and
 * performHTTPRequest, which retries thrown failures with growing delays. It then goes through
 * applyResponseInterceptors, the cache store, updateAPIMetrics and updateEndpointState. All state
 * lives in this singleton's concurrent maps and atomic counters, which getAPIStats,
 * getEndpointsStatus and generateAPIReport read back.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive

/**
 * Manager de APIs externas con configuración dinámica y manejo de errores
 * 
 * Características:
 * - Configuración dinámica de APIs (desarrollo vs producción)
 * - Manejo centralizado de errores y reintentos
 * - Autenticación automática de APIs
 * - Logging detallado de requests/responses
 * - Métricas de performance por API
 */
object APIManager {
    
    private const val TAG = "APIManager"
    
    // Control de activación del sistema
    private var isAPIManagementEnabled = false
    /**
     * Uses IO threads with a SupervisorJob, so one failed child would not cancel its siblings. It
     * is a var so that initialize can swap in a fresh scope after shutdown has cancelled this one.
     */
    private var apiScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Configuración de APIs
    data class APIConfig(
        val name: String,
        val baseUrl: String,
        val timeout: Long,
        val retryCount: Int,
        val isEnabled: Boolean
    )
    
    private val apiConfigs = ConcurrentHashMap<String, APIConfig>()
    
    // Endpoints configurados
    data class APIEndpoint(
        val name: String,
        val baseUrl: String,
        val version: String,
        val isEnabled: Boolean,
        val timeout: Long,
        val retryCount: Int,
        val description: String
    )
    
    /**
     * Keyed by short ids such as "google_sheets" or "auth". makeRequest and setEndpointEnabled
     * look endpoints up by these ids. The maps stay empty unless initialize runs with management
     * enabled.
     */
    private val apiEndpoints = ConcurrentHashMap<String, APIEndpoint>()
    
    // Métodos HTTP soportados
    enum class HTTPMethod {
        // The enum constant's name is passed as is as HttpURLConnection.requestMethod, so each
        // name must match the HTTP verb exactly.
        GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
    }
    
    // Respuesta de API
    data class APIResponse(
        val success: Boolean,
        val statusCode: Int,
        val body: String,
        val headers: Map<String, String>,
        val responseTime: Long? = null,
        val error: String? = null
    )
    
    // Estado de API
    data class APIState(
        val endpointName: String,
        val isHealthy: Boolean,
        val lastRequestTime: Long,
        val lastSuccessTime: Long,
        val consecutiveFailures: Int,
        val averageResponseTime: Long
    )
    
    // Interceptores de requests
    data class RequestInterceptor(
        val name: String,
        val isEnabled: Boolean,
        val priority: Int,
        val description: String
    )
    
    /**
     * Like RequestInterceptor, this holds only settings. The behaviour is chosen by matching the
     * name field against literal strings in applyResponseInterceptors, so renaming an entry
     * silently turns its behaviour off.
     */
    data class ResponseInterceptor(
        val name: String,
        val isEnabled: Boolean,
        val priority: Int,
        val description: String
    )
    
    /**
     * Keyed by short ids, but applyRequestInterceptors dispatches on the interceptor's name field
     * and not on this key.
     */
    private val requestInterceptors = ConcurrentHashMap<String, RequestInterceptor>()
    private val responseInterceptors = ConcurrentHashMap<String, ResponseInterceptor>()
    
    // Métricas de API
    private val totalRequests = AtomicLong(0)
    /**
     * successfulRequests plus failedRequests always equals totalRequests, because updateAPIMetrics
     * raises exactly one of the two on each call.
     */
    private val successfulRequests = AtomicLong(0)
    private val failedRequests = AtomicLong(0)
    /**
     * Only replies that carry a responseTime add to this sum. averageResponseTime divides it by
     * totalRequests, and that count also includes calls that had no timing.
     */
    private val totalResponseTime = AtomicLong(0)
    private val averageResponseTime = AtomicLong(0)
    /**
     * Has one entry per endpoint id that has had at least one reply passed to updateEndpointState.
     * Endpoints that were never called have no entry.
     */
    private val apiStates = ConcurrentHashMap<String, APIState>()
    
    // Caché de requests
    private val requestCache = ConcurrentHashMap<String, CachedResponse>()
    
    // Configuración de reintentos
    private val isRetryEnabled = AtomicBoolean(true)
    /**
     * Sent only as the X-Max-Retries header by the retry interceptor. The number of retries
     * actually made comes from each endpoint's retryCount.
     */
    private var maxRetries = 3
    /**
     * Stored by configureAPI. Connection and read timeouts are taken from each endpoint's timeout
     * field instead.
     */
    private var requestTimeout = 30000L // 30 segundos
    
    // Respuesta cacheada
    data class CachedResponse(
        val response: APIResponse,
        val timestamp: Long,
        val ttl: Long
    ) {
        /**
         * Strictly greater than: with a ttl of 300000, an entry stored at t is still served at
         * t+300000 ms and expires from t+300001 ms.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttl
    }
    
    /**
     * Inicializa el manager de APIs
     */
    fun initialize(context: Context, enableAPIManagement: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!apiScope.isActive) apiScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The flag is written before setup, so makeRequest works only after a call with true.
        // Calling again with true re-creates the endpoint entries, which undoes any earlier
        // setEndpointEnabled changes.
        isAPIManagementEnabled = enableAPIManagement
        
        if (isAPIManagementEnabled) {
            setupAPIEndpoints()
            setupInterceptors()
            configureSSL()
            
            Log.d(TAG, "\ud83c\udf10 APIManager inicializado")
        } else {
            Log.d(TAG, "\ud83c\udf10 APIManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Configura los endpoints de API por defecto
     */
    private fun setupAPIEndpoints() {
        // Google Sheets API
        apiEndpoints["google_sheets"] = APIEndpoint(
            name = "Google Sheets API",
            baseUrl = "https://sheets.googleapis.com",
            version = "v4",
            isEnabled = true,
            timeout = 30000L,
            retryCount = 3,
            description = "API para sincronizaci\u00f3n con Google Sheets"
        )
        
        // Google Drive API
        apiEndpoints["google_drive"] = APIEndpoint(
            name = "Google Drive API",
            baseUrl = "https://www.googleapis.com",
            version = "v3",
            isEnabled = true,
            timeout = 30000L,
            retryCount = 3,
            description = "API para gesti\u00f3n de archivos en Google Drive"
        )
        
        // Authentication API
        apiEndpoints["auth"] = APIEndpoint(
            name = "Authentication API",
            baseUrl = "https://oauth2.googleapis.com",
            version = "v1",
            isEnabled = true,
            timeout = 15000L,
            retryCount = 2,
            description = "API para autenticaci\u00f3n OAuth2"
        )
        
        // Backup API
        apiEndpoints["backup"] = APIEndpoint(
            name = "Backup API",
            baseUrl = "https://backup.googleapis.com",
            version = "v1",
            isEnabled = false, // Deshabilitado por defecto
            timeout = 60000L,
            retryCount = 5,
            description = "API para respaldos autom\u00e1ticos"
        )
    }
    
    /**
     * Configura interceptores de requests y responses
     */
    private fun setupInterceptors() {
        // Request Interceptors
        requestInterceptors["auth"] = RequestInterceptor(
            name = "Authentication Interceptor",
            isEnabled = true,
            priority = 1,
            description = "Agrega tokens de autenticaci\u00f3n a las requests"
        )
        
        // Priority sets the order in which applyRequestInterceptors runs these entries: auth (1),
        // logging (2), retry (3), cache (4).
        requestInterceptors["logging"] = RequestInterceptor(
            name = "Logging Interceptor",
            isEnabled = true,
            priority = 2,
            description = "Registra todas las requests"
        )
        
        // Only adds informational headers. The retries themselves happen in performHTTPRequest's
        // loop whether this entry is enabled or not.
        requestInterceptors["retry"] = RequestInterceptor(
            name = "Retry Interceptor",
            isEnabled = true,
            priority = 3,
            description = "Maneja reintentos autom\u00e1ticos"
        )
        
        // Disabled here, so Cache-Control is not added while this setup stays as it is. The local
        // requestCache is driven only by makeRequest's useCache argument.
        requestInterceptors["cache"] = RequestInterceptor(
            name = "Cache Interceptor",
            isEnabled = false,
            priority = 4,
            description = "Maneja cach\u00e9 de responses"
        )
        
        // Response Interceptors
        responseInterceptors["logging"] = ResponseInterceptor(
            name = "Response Logging",
            isEnabled = true,
            priority = 1,
            description = "Registra todas las responses"
        )
        
        // Runs after the logging entry because its priority of 2 is higher than logging's 1.
        responseInterceptors["metrics"] = ResponseInterceptor(
            name = "Metrics Interceptor",
            isEnabled = true,
            priority = 2,
            description = "Recopila m\u00e9tricas de performance"
        )
    }
    
    /**
     * Configura SSL para conexiones seguras
     */
    private fun configureSSL() {
        // Any failure is only logged. The earlier default socket factory then stays in place and
        // initialize carries on.
        try {
            // Configurar SSL context con los gestores de confianza del sistema
            val sslContext = SSLContext.getInstance("SSL")
            // Null key and trust managers make the context use the platform's default managers.
            sslContext.init(null, null, SecureRandom())
            
            // Configurar HttpsURLConnection con SSL context
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            
            // setDefaultSSLSocketFactory is process-wide, so every HttpsURLConnection created
            // after this, including ones made outside this class, uses this factory.
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "SSL configurado para conexiones seguras")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando SSL: ${e.message}", e)
        }
    }
    
    /**
     * Realiza una request HTTP
     */
    suspend fun makeRequest(
        endpointName: String,
        path: String,
        method: HTTPMethod = HTTPMethod.GET,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        useCache: Boolean = false
    ): APIResponse {
        
        // Returns an error response instead of throwing. Callers must check success and error, and
        // such calls are not counted in the metrics.
        if (!isAPIManagementEnabled) {
            return APIResponse(false, 0, "", emptyMap(), null, "API management disabled")
        }
        
        val endpoint = apiEndpoints[endpointName]
        // Disabled endpoints are rejected the same way as unknown ids, with statusCode 0.
        if (endpoint == null || !endpoint.isEnabled) {
            return APIResponse(false, 0, "", emptyMap(), null, "Endpoint not found or disabled: $endpointName")
        }
        
        try {
            val fullUrl = "${endpoint.baseUrl}/${endpoint.version}$path"
            
            // Verificar caché si está habilitado
            if (useCache && method == HTTPMethod.GET) {
                // The cache key is the full URL alone. Headers and body are not part of it, so two
                // GETs to the same URL with different headers share one entry.
                val cachedResponse = requestCache[fullUrl]
                if (cachedResponse != null && !cachedResponse.isExpired()) {
                    DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Response obtenida del cach\u00e9: $fullUrl")
                    // A cache hit returns before updateAPIMetrics and updateEndpointState, so
                    // cached replies are left out of the request counts and out of endpoint
                    // health.
                    return cachedResponse.response
                }
            }
            
            // Aplicar interceptores de request
            val requestHeaders = applyRequestInterceptors(headers, endpointName)
            
            // Realizar la request HTTP
            val response = performHTTPRequest(fullUrl, method, requestHeaders, body, endpoint)
            
            // Aplicar interceptores de response
            val processedResponse = applyResponseInterceptors(response, endpointName)
            
            // Cachear response si es exitosa y caché está habilitado
            if (useCache && method == HTTPMethod.GET && processedResponse.success) {
                // Only successful (2xx) GET replies are stored, each for 5 minutes, and a new one
                // overwrites the older entry for the same URL.
                requestCache[fullUrl] = CachedResponse(
                    response = processedResponse,
                    timestamp = System.currentTimeMillis(),
                    ttl = 300000L // 5 minutos
                )
            }
            
            // Actualizar métricas
            updateAPIMetrics(processedResponse)
            
            // Actualizar estado de la API
            updateEndpointState(endpointName, processedResponse)
            
            // Non-2xx replies arrive here as normal responses with success false. Only thrown
            // exceptions reach the catch below.
            return processedResponse
            
        } catch (e: Exception) {
            // Reached when performHTTPRequest throws after its retries run out, or when anything
            // earlier in the try throws.
            Log.e(TAG, "Error en request a $endpointName: ${e.message}", e)
            
            // statusCode 0 marks a call that got no HTTP reply, the same as the disabled and
            // unknown-endpoint returns.
            val errorResponse = APIResponse(
                success = false,
                statusCode = 0,
                body = "",
                headers = emptyMap(),
                error = "Request failed: ${e.message}"
            )
            
            // Actualizar métricas de error
            updateAPIMetrics(errorResponse)
            
            // updateEndpointState is not called on this path, so consecutiveFailures and isHealthy
            // track only calls that received an HTTP reply.
            return errorResponse
        }
    }
    
    /**
     * Realiza la request HTTP real
     */
    private suspend fun performHTTPRequest(
        url: String,
        method: HTTPMethod,
        headers: Map<String, String>,
        body: String?,
        endpoint: APIEndpoint
    ): APIResponse {
        
        // Runs on the IO dispatcher so the blocking connect, write and read calls stay off the
        // caller's thread.
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            // Counts failed attempts. With endpoint.retryCount = 3 there are up to 4 attempts in
            // all, with waits of 1 s, 2 s and 3 s between them.
            var retryCount = 0
            
            // Each pass either returns a response or throws; the catch either retries or rethrows.
            // The loop therefore ends only through one of those two exits.
            while (retryCount <= endpoint.retryCount) {
                try {
                    val startTime = System.currentTimeMillis()
                    
                    // Crear conexión con ruta válida sin caracteres especiales
                    val safeUrl = url.replace("ú", "u").replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o")
                    // The URL opened is the one with those accented vowels replaced, while the log
                    // lines below show the original url.
                    connection = URL(safeUrl).openConnection() as HttpURLConnection
                    connection?.apply {
                        requestMethod = method.name
                        // Both timeouts come from the endpoint, for example 15000 ms for "auth"
                        // and 60000 ms for "backup". toInt suits them because they are far below
                        // Int.MAX_VALUE.
                        connectTimeout = endpoint.timeout.toInt()
                        readTimeout = endpoint.timeout.toInt()
                        doInput = true
                        // Output is turned on only for methods that may carry a body, and the
                        // write below is guarded by the same list.
                        doOutput = method in listOf(HTTPMethod.POST, HTTPMethod.PUT, HTTPMethod.PATCH)
                        
                        // Agregar headers
                        headers.forEach { (key, value) ->
                            setRequestProperty(key, value)
                        }
                        
                        // Headers por defecto
                        setRequestProperty("User-Agent", "Trancredit/1.0")
                        // These defaults are set after the caller's headers, and
                        // setRequestProperty replaces earlier values. A caller's User-Agent,
                        // Accept or Content-Type is therefore always overwritten.
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Content-Type", "application/json")
                    }
                    
                    // Enviar body si existe
                    if (!body.isNullOrEmpty() && method in listOf(HTTPMethod.POST, HTTPMethod.PUT, HTTPMethod.PATCH)) {
                        // toByteArray uses UTF-8. use closes the stream even if write throws, and
                        // that failure then goes to the retry catch.
                        connection!!.outputStream.use { outputStream: java.io.OutputStream ->
                            outputStream.write(body.toByteArray())
                            outputStream.flush()
                        }
                    }
                    
                    // Leer response
                    val responseCode = connection!!.responseCode
                    val responseHeaders = mutableMapOf<String, String>()
                    
                    // Leer headers de response
                    connection.headerFields.forEach { (key, values) ->
                        if (key != null && values.isNotEmpty()) {
                            responseHeaders[key] = values[0]
                        }
                    }
                    
                    // Leer body de response
                    val responseBody = if (responseCode in 200..299) {
                        BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                            reader.readText()
                        }
                    } else {
                        // For status codes of 400 and above, HttpURLConnection throws when
                        // inputStream is read, so the body of a non-2xx reply is taken from
                        // errorStream. errorStream is null when the reply has no body.
                        connection.errorStream?.let { stream ->
                            BufferedReader(InputStreamReader(stream)).use { reader -> reader.readText() }
                        } ?: ""
                    }
                    
                    // success depends only on the status code. For example a 404 gives success
                    // false, statusCode 404 and the server's error body, with error left null.
                    val response = APIResponse(
                        success = responseCode in 200..299,
                        statusCode = responseCode,
                        body = responseBody,
                        headers = responseHeaders,
                        responseTime = System.currentTimeMillis() - startTime
                    )
                    
                    // Debug logging
                    if (DebugManager.isDebugMode) {
                        // responseTime is always set on the response built just above, so the
                        // non-null assertion holds here.
                        DebugManager.logNetwork("${method.name} $url", response.success, response.responseTime!!)
                    }
                    
                    return@withContext response
                    
                } catch (e: Exception) {
                    // Any exception counts as a failed attempt, including a malformed URL, which
                    // then fails again on each retry.
                    retryCount++
                    
                    if (retryCount <= endpoint.retryCount) {
                        Log.w(TAG, "Reintentando request a $url (intento $retryCount/${endpoint.retryCount})")
                        // The delay grows linearly: attempt n waits n seconds. delay suspends, so
                        // cancelling the caller's coroutine ends the wait.
                        delay(1000L * retryCount) // Espera creciente entre reintentos
                    } else {
                        // Rethrowing hands the last exception to makeRequest's catch, which turns
                        // it into a failed APIResponse.
                        throw e
                    }
                } finally {
                    // Runs after every attempt, including the successful return, so the body is
                    // read completely before the connection is released.
                    connection?.disconnect()
                }
            }
            
            APIResponse(
                success = false,
                statusCode = 0,
                body = "",
                headers = emptyMap(),
                error = "Max retries exceeded"
            )
        }
    }
    
    /**
     * Aplica interceptores de request
     */
    private fun applyRequestInterceptors(headers: Map<String, String>, endpointName: String): Map<String, String> {
        // Copies the caller's map, so the interceptors never change the map that was passed in.
        var processedHeaders = headers.toMutableMap()
        
        // Aplicar interceptores en orden de prioridad
        requestInterceptors.values
            .filter { it.isEnabled }
            .sortedBy { it.priority }
            .forEach { interceptor ->
                when (interceptor.name) {
                    "Authentication Interceptor" -> {
                        // Agregar token de autenticación
                        val authToken = getAuthToken()
                        // getAuthToken returns null here, so no Authorization header is added
                        // unless the caller passed one.
                        if (authToken != null) {
                            processedHeaders["Authorization"] = "Bearer $authToken"
                        }
                    }
                    "Logging Interceptor" -> {
                        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Request interceptor aplicado: ${interceptor.name}")
                    }
                    "Retry Interceptor" -> {
                        // Always "0", even on retried attempts, because the headers are built once
                        // before performHTTPRequest's loop starts.
                        processedHeaders["X-Retry-Count"] = "0"
                        processedHeaders["X-Max-Retries"] = maxRetries.toString()
                    }
                    "Cache Interceptor" -> {
                        processedHeaders["Cache-Control"] = "max-age=300"
                    }
                }
            }
        
        // endpointName is not used in any branch, so every endpoint gets the same headers.
        return processedHeaders
    }
    
    /**
     * Aplica interceptores de response
     */
    private fun applyResponseInterceptors(response: APIResponse, endpointName: String): APIResponse {
        // No branch replaces the response, so it is returned unchanged. The metrics are read from
        // the incoming response.
        // Aplicar interceptores en orden de prioridad
        responseInterceptors.values
            .filter { it.isEnabled }
            .sortedBy { it.priority }
            .forEach { interceptor ->
                when (interceptor.name) {
                    "Response Logging" -> {
                        // This debug message is the only output here; the response is neither
                        // inspected nor changed.
                        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Response interceptor aplicado: ${interceptor.name}")
                    }
                    "Metrics Interceptor" -> {
                        // Registrar métricas de performance
                        recordAPIMetric("response_time", response.responseTime ?: 0L)
                        // Records the raw status, which is 0 for a reply that never came through.
                        // A response with no responseTime is recorded as 0 ms above.
                        recordAPIMetric("status_code", response.statusCode.toLong())
                        recordAPIMetric("success", if (response.success) 1L else 0L)
                    }
                }
            }
        
        // Returns the same instance that was passed in, so what is cached and measured is exactly
        // what performHTTPRequest built.
        return response
    }
    
    /**
     * Obtiene token de autenticación (actualmente no hay token disponible)
     */
    private fun getAuthToken(): String? {
        // With no token, the authentication interceptor adds no header.
        return null
    }
    
    /**
     * Actualiza las métricas de API
     */
    private fun updateAPIMetrics(response: APIResponse) {
        // Runs for replies and for exceptions, but not for cache hits or for calls refused before
        // any request is made.
        totalRequests.incrementAndGet()
        
        if (response.success) {
            successfulRequests.incrementAndGet()
        } else {
            failedRequests.incrementAndGet()
        }
        
        response.responseTime?.let { responseTime ->
            totalResponseTime.addAndGet(responseTime)
            // A running mean over all counted requests, computed with integer division. After
            // replies of 100 ms and 300 ms the average is 400 / 2 = 200. A later exception without
            // timing raises totalRequests but leaves the stored average unchanged until the next
            // timed reply.
            averageResponseTime.set(totalResponseTime.get() / totalRequests.get())
        }
        
        // Registrar evento
        AnalyticsManager.trackEvent("api_request", mapOf<String, Any>(
            "success" to response.success,
            "status_code" to response.statusCode,
            "response_time" to (response.responseTime ?: 0L),
            "timestamp" to System.currentTimeMillis()
        ))
    }
    
    /**
     * Actualiza el estado de un endpoint
     */
    private fun updateEndpointState(endpointName: String, response: APIResponse) {
        // The first reply for an endpoint starts from a healthy, zeroed state.
        val currentState = apiStates[endpointName] ?: APIState(
            endpointName = endpointName,
            isHealthy = true,
            lastRequestTime = 0,
            lastSuccessTime = 0,
            consecutiveFailures = 0,
            averageResponseTime = 0
        )
        
        // Copies the current state so the map always holds an immutable snapshot.
        // averageResponseTime takes the latest reply's time, or keeps the old value when there is
        // none.
        val newState = currentState.copy(
            lastRequestTime = System.currentTimeMillis(),
            lastSuccessTime = if (response.success) System.currentTimeMillis() else currentState.lastSuccessTime,
            consecutiveFailures = if (response.success) 0 else currentState.consecutiveFailures + 1,
            averageResponseTime = (response.responseTime ?: currentState.averageResponseTime),
            isHealthy = response.success || currentState.consecutiveFailures + 1 < 5
        )
        
        // A plain read, copy and put, so two replies for the same endpoint arriving together can
        // overwrite each other's update.
        apiStates[endpointName] = newState
    }
    
    /**
     * Registra métricas de API
     */
    private fun recordAPIMetric(metricName: String, value: Long) {
        // Metrics only go to the debug log and are not kept.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "M\u00e9trica de API: $metricName = $value")
    }
    
    /**
     * Verifica si la conectividad de red está disponible
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network or null capabilities count as offline. Only the INTERNET
        // capability is checked, not whether the network is validated.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    
    /**
     * Obtiene estadísticas generales de APIs
     */
    fun getAPIStats(): APIStats {
        // Percentage in the range 0 to 100, and 0.0 before any request so there is no division by
        // zero. For example 3 successes out of 4 give 75.0.
        val successRate = if (totalRequests.get() > 0) {
            (successfulRequests.get().toDouble() / totalRequests.get().toDouble()) * 100
        } else 0.0
        
        val endpointsCount = apiEndpoints.size
        val enabledEndpointsCount = apiEndpoints.values.count { it.isEnabled }
        // Counts only endpoints that have had a reply, so untouched endpoints do not count as
        // healthy.
        val healthyEndpointsCount = apiStates.values.count { it.isHealthy }
        
        return APIStats(
            isAPIManagementEnabled = isAPIManagementEnabled,
            totalRequests = totalRequests.get(),
            successfulRequests = successfulRequests.get(),
            failedRequests = failedRequests.get(),
            successRate = successRate,
            averageResponseTime = averageResponseTime.get(),
            totalResponseTime = totalResponseTime.get(),
            endpointsCount = endpointsCount,
            enabledEndpointsCount = enabledEndpointsCount,
            healthyEndpointsCount = healthyEndpointsCount
        )
    }
    
    /**
     * Obtiene el estado de todos los endpoints
     */
    fun getEndpointsStatus(): Map<String, APIState> {
        // Returns a copy, so callers cannot change apiStates through it.
        return apiStates.toMap()
    }
    
    /**
     * Habilita/deshabilita un endpoint
     */
    fun setEndpointEnabled(endpointName: String, enabled: Boolean) {
        val endpoint = apiEndpoints[endpointName]
        if (endpoint != null) {
            // Replaces the immutable entry with a copy. Unknown ids are ignored without any event,
            // and the next initialize with management enabled puts back the default flags.
            apiEndpoints[endpointName] = endpoint.copy(isEnabled = enabled)
            
            // Registrar evento
            AnalyticsManager.trackEvent("api_endpoint_config_changed", mapOf<String, Any>(
                "endpoint_name" to endpointName,
                "enabled" to enabled
            ))
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Endpoint $endpointName ${if (enabled) "habilitado" else "deshabilitado"}")
        }
    }
    
    /**
     * Configura parámetros de reintentos
     */
    fun configureAPI(
        retryEnabled: Boolean = true,
        maxRetries: Int = 3,
        requestTimeout: Long = 30000L
    ) {
        // Only stores these values. Per-request retries and timeouts still come from each
        // endpoint's own settings.
        isRetryEnabled.set(retryEnabled)
        this.maxRetries = maxRetries
        // The parameter names shadow the fields, so this. is needed to write the fields and not
        // the parameters.
        this.requestTimeout = requestTimeout
        
        // Registrar evento
        AnalyticsManager.trackEvent("api_configuration_changed", mapOf<String, Any>(
            "retry_enabled" to retryEnabled,
            "max_retries" to maxRetries,
            "request_timeout" to requestTimeout
        ))
        
        // The analytics event and this log run on every call, even when the values have not
        // changed.
        DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Configuraci\u00f3n de API actualizada")
    }
    
    /**
     * Limpia caché de requests
     */
    fun clearRequestCache() {
        // Does nothing while management is disabled.
        if (!isAPIManagementEnabled) return
        
        try {
            // Limpiar caché expirado
            requestCache.entries.removeAll { entry -> entry.value.isExpired() }
            
            DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Cach\u00e9 de requests limpiado")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando cach\u00e9 de requests: ${e.message}", e)
        }
    }
    
    /**
     * Genera reporte de APIs
     */
    fun generateAPIReport(): String {
        // Snapshots the counters once, so the summary figures agree with each other even while
        // requests continue.
        val stats = getAPIStats()
        val report = StringBuilder()
        
        report.appendLine("=== REPORTE DE API ===")
        // Prints raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Gesti\u00f3n de API habilitada: ${stats.isAPIManagementEnabled}")
        report.appendLine("Total requests: ${stats.totalRequests}")
        report.appendLine("Requests exitosos: ${stats.successfulRequests}")
        report.appendLine("Requests fallidos: ${stats.failedRequests}")
        // String.format uses the default locale, so the decimal separator may be a comma depending
        // on the device.
        report.appendLine("Tasa de \u00e9xito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Tiempo promedio de respuesta: ${stats.averageResponseTime}ms")
        report.appendLine("Tiempo total de respuesta: ${stats.totalResponseTime}ms")
        report.appendLine("Total endpoints: ${stats.endpointsCount}")
        report.appendLine("Endpoints habilitados: ${stats.enabledEndpointsCount}")
        report.appendLine("Endpoints saludables: ${stats.healthyEndpointsCount}")
        report.appendLine()
        
        report.appendLine("--- ENDPOINTS ---")
        // ConcurrentHashMap iteration order is not fixed, so endpoint order can change between
        // reports.
        apiEndpoints.forEach { (name, endpoint) ->
            val state = apiStates[name]
            report.appendLine("$name: ${if (endpoint.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  URL: ${endpoint.baseUrl}")
            report.appendLine("  Versi\u00f3n: ${endpoint.version}")
            report.appendLine("  Timeout: ${endpoint.timeout}ms")
            report.appendLine("  Reintentos: ${endpoint.retryCount}")
            // An endpoint that has never had a reply shows "Desconocido" and "Nunca", and 0
            // consecutive failures.
            report.appendLine("  Saludable: ${state?.isHealthy ?: "Desconocido"}")
            report.appendLine("  \u00daltima request: ${state?.lastRequestTime ?: "Nunca"}")
            report.appendLine("  Fallos consecutivos: ${state?.consecutiveFailures ?: 0}")
            report.appendLine()
        }
        
        report.appendLine("--- INTERCEPTORS ---")
        report.appendLine("Request Interceptors:")
        // Lists interceptors by map key and enabled flag only. Priority is not shown.
        requestInterceptors.forEach { (name, interceptor) ->
            report.appendLine("  $name: ${if (interceptor.isEnabled) "HABILITADO" else "DESHABILITADO"}")
        }
        
        report.appendLine("Response Interceptors:")
        responseInterceptors.forEach { (name, interceptor) ->
            report.appendLine("  $name: ${if (interceptor.isEnabled) "HABILITADO" else "DESHABILITADO"}")
        }
        
        return report.toString()
    }
    
    /**
     * Estadísticas de API
     */
    data class APIStats(
        val isAPIManagementEnabled: Boolean,
        val totalRequests: Long,
        val successfulRequests: Long,
        val failedRequests: Long,
        val successRate: Double,
        val averageResponseTime: Long,
        val totalResponseTime: Long,
        val endpointsCount: Int,
        val enabledEndpointsCount: Int,
        val healthyEndpointsCount: Int
    )
    
    /**
     * Cancels only apiScope. Counters, caches and maps keep their contents, and initialize creates
     * a new scope the next time it runs.
     */
    fun shutdown() {
        apiScope.cancel()
        Log.d(TAG, "\ud83c\udf10 APIManager detenido")
    }
}
