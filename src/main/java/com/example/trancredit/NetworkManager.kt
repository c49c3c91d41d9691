package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Gestor centralizado de peticiones de red con reintentos automáticos y configuraciones adaptativas
 * Ajusta los timeouts según el tipo de conexión y aplica estrategias de reintento
 */
object NetworkManager {
    
    private const val TAG = "NetworkManager"
    private const val MAX_RETRIES = 3
    /**
     * Indexed by attempt number for every attempt except the last, so it needs at least
     * MAX_RETRIES - 1 entries.
     */
    private val RETRY_DELAYS = listOf(1500L, 3000L, 6000L) // Delays en ms para cada reintento
    
    // Tipos de conexión detectados
    private enum class ConnectionType {
        FAST,      // WiFi, Ethernet
        NORMAL,    // Celular >= 10 Mbps
        SLOW       // Celular lento o red desconocida
    }
    
    /**
     * Detecta el tipo de conexión actual para ajustar timeouts
     */
    private fun getConnectionType(context: Context): ConnectionType {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no capabilities, the longest (SLOW) timeouts are used.
            val network = connectivityManager.activeNetwork ?: return ConnectionType.SLOW
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return ConnectionType.SLOW
            
            when {
                // WiFi and Ethernet are checked before cellular, so a network reporting several
                // transports counts as FAST.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.FAST
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.FAST
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    // Verificar velocidad aproximada de la conexión celular
                    if (networkCapabilities.linkDownstreamBandwidthKbps >= 10000) { // >= 10 Mbps
                        // linkDownstreamBandwidthKbps is the reported estimate; 10000 Kbps or more
                        // is NORMAL.
                        ConnectionType.NORMAL
                    } else {
                        ConnectionType.SLOW
                    }
                }
                else -> ConnectionType.SLOW
            }
        } catch (e: Exception) {
            // Any failure, such as a permission error, falls back to SLOW instead of aborting the
            // request.
            Log.e(TAG, "Error determinando tipo de conexión: ${e.message}")
            ConnectionType.SLOW
        }
    }
    
    /**
     * Crea un cliente OkHttpClient con timeouts adaptativos según la conexión
     */
    fun createAdaptiveClient(context: Context): OkHttpClient {
        // The type is sampled once, so the client keeps these timeouts even if the network changes
        // afterwards.
        val connectionType = getConnectionType(context)
        
        // Values are seconds: for example, SLOW gives 25 s connect, 40 s read and 35 s write.
        val (connectTimeout, readTimeout, writeTimeout) = when (connectionType) {
            ConnectionType.FAST -> Triple(FAST_TIMEOUT_CONNECT, FAST_TIMEOUT_READ, FAST_TIMEOUT_WRITE)
            ConnectionType.NORMAL -> Triple(NORMAL_TIMEOUT_CONNECT, NORMAL_TIMEOUT_READ, NORMAL_TIMEOUT_WRITE)
            ConnectionType.SLOW -> Triple(SLOW_TIMEOUT_CONNECT, SLOW_TIMEOUT_READ, SLOW_TIMEOUT_WRITE)
        }
        
        Log.d(TAG, "Creando cliente con timeouts adaptativos: $connectionType " +
                "(connect: ${connectTimeout}s, read: ${readTimeout}s, write: ${writeTimeout}s)")
        
        return OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * Crea un cliente OkHttpClient para operaciones críticas con timeouts extendidos
     */
    fun createCriticalOperationClient(): OkHttpClient {
        Log.d(TAG, "Creando cliente para operaciones críticas con timeouts extendidos")
        return OkHttpClient.Builder()
            .connectTimeout(CRITICAL_OPERATION_TIMEOUT_CONNECT, TimeUnit.SECONDS)
            .readTimeout(CRITICAL_OPERATION_TIMEOUT_READ, TimeUnit.SECONDS)
            .writeTimeout(CRITICAL_OPERATION_TIMEOUT_WRITE, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * Timeouts (segundos) para conexiones rápidas
     */
    private const val FAST_TIMEOUT_CONNECT = 8L
    private const val FAST_TIMEOUT_READ = 12L
    private const val FAST_TIMEOUT_WRITE = 10L
    
    /**
     * Timeouts (segundos) para conexiones normales
     */
    private const val NORMAL_TIMEOUT_CONNECT = 15L
    private const val NORMAL_TIMEOUT_READ = 20L
    private const val NORMAL_TIMEOUT_WRITE = 18L
    
    /**
     * Timeouts (segundos) extendidos para conexiones lentas
     */
    private const val SLOW_TIMEOUT_CONNECT = 25L
    private const val SLOW_TIMEOUT_READ = 40L
    private const val SLOW_TIMEOUT_WRITE = 35L
    
    /**
     * Timeouts (segundos) para operaciones críticas
     */
    private const val CRITICAL_OPERATION_TIMEOUT_CONNECT = 20L
    private const val CRITICAL_OPERATION_TIMEOUT_READ = 30L
    private const val CRITICAL_OPERATION_TIMEOUT_WRITE = 25L
    
    /**
     * Verifica si hay una red activa con transporte WiFi, celular o Ethernet
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            
            // Verificar conectividad básica
            val hasTransport = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
            
            // Only the transport is checked, not whether the network is validated, so a connected
            // network without internet access still yields true.
            hasTransport
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando conectividad: ${e.message}")
            false
        }
    }
    
    /**
     * Ejecuta una petición HTTP con reintentos automáticos y timeouts adaptativos
     * @param context Contexto para determinar el tipo de conexión
     * @param request Request de OkHttp a ejecutar
     * @param operationName Nombre de la operación para logs
     * @return Response de OkHttp
     * @throws NetworkException si no hay conexión o fallan todos los intentos
     */
    suspend fun executeWithRetry(
        context: Context,
        request: Request,
        operationName: String = "HTTP Request"
    ): Response {
        // Verificar conectividad antes de intentar
        if (!isNetworkAvailable(context)) {
            Log.w(TAG, "Sin conectividad para $operationName")
            // Thrown before any attempt, so no retry waits happen.
            throw NetworkException("Sin conexión a internet", NetworkException.Type.NO_CONNECTIVITY)
        }
        
        // One client serves every attempt, with timeouts chosen from the network at entry.
        val client = createAdaptiveClient(context)
        var lastException: Exception? = null
        
        // MAX_RETRIES is the total number of attempts, including the first.
        repeat(MAX_RETRIES) { attempt ->
            try {
                Log.d(TAG, "Intento ${attempt + 1}/$MAX_RETRIES para $operationName")
                
                // execute() blocks the current thread; only delay() suspends, so the caller
                // chooses the dispatcher.
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    Log.d(TAG, "Éxito en intento ${attempt + 1} para $operationName - Código: ${response.code}")
                    // Non-local return out of the inline repeat; the caller owns the response and
                    // must close it.
                    return response
                } else {
                    Log.w(TAG, "Respuesta no exitosa en intento ${attempt + 1} para $operationName: ${response.code}")
                    // The status code stays readable after close.
                    response.close()
                    
                    // Para ciertos códigos de error, no tiene sentido reintentar
                    when (response.code) {
                        in 400..499 -> {
                            Log.e(TAG, "Error del cliente detectado: ${response.code} - No se reintentará")
                            // Caught by the NetworkException clause below and rethrown unchanged.
                            // Unsuccessful codes outside 400..599 fall through and are retried
                            // like 5xx, without setting lastException.
                            throw NetworkException("Error del cliente: ${response.code}", NetworkException.Type.CLIENT_ERROR)
                        }
                        in 500..599 -> {
                            Log.w(TAG, "Error del servidor detectado: ${response.code} - Se reintentará")
                        }
                    }
                }
            } catch (e: IOException) {
                lastException = e
                Log.w(TAG, "Error de red en intento ${attempt + 1} para $operationName: ${e.message}")
                
                // Errores específicos que no tiene sentido reintentar
                when {
                    // Matching is on message text, not exception type; a null message matches
                    // nothing, so the error is retried. The original exception is not attached as
                    // cause.
                    e.message?.contains("certificate", ignoreCase = true) == true ||
                        e.message?.contains("handshake", ignoreCase = true) == true -> {
                        Log.e(TAG, "Error SSL detectado - No se reintentará")
                        throw NetworkException("Error de certificado SSL", NetworkException.Type.SSL_ERROR)
                    }
                    e.message?.contains("unknownhost", ignoreCase = true) == true ||
                        e.message?.contains("host not found", ignoreCase = true) == true -> {
                        Log.e(TAG, "Error DNS detectado - No se reintentará")
                        throw NetworkException("Error DNS: No se puede resolver el host", NetworkException.Type.NETWORK_ERROR)
                    }
                }
            } catch (e: NetworkException) {
                // Los errores no reintentables se propagan directamente
                throw e
            } catch (e: Exception) {
                // Every other exception is also retried.
                lastException = e
                Log.w(TAG, "Error general en intento ${attempt + 1} para $operationName: ${e.message}")
                Log.w(TAG, "Tipo de excepción: ${e.javaClass.simpleName}")
            }
            
            // Esperar antes del siguiente intento (excepto en el último)
            if (attempt < MAX_RETRIES - 1) {
                // With the current table the waits are 1500 ms after the first attempt and 3000 ms
                // after the second, so 4.5 s in total.
                val delayTime = RETRY_DELAYS[attempt]
                Log.d(TAG, "Esperando ${delayTime}ms antes del siguiente intento para $operationName")
                delay(delayTime)
            }
        }
        
        // Si llegamos aquí, todos los intentos fallaron
        Log.e(TAG, "Todos los intentos fallaron para $operationName")
        // The cause is null when every attempt ended with an HTTP status rather than an exception.
        throw NetworkException(
            "Falló después de $MAX_RETRIES intentos: ${lastException?.message}", 
            NetworkException.Type.MAX_RETRIES_EXCEEDED,
            lastException
        )
    }
    
    /**
     * Versión simple para operaciones que no necesitan reintentos especiales
     */
    suspend fun executeSimple(
        context: Context,
        request: Request,
        operationName: String = "HTTP Request"
    ): Response {
        if (!isNetworkAvailable(context)) {
            throw NetworkException("Sin conexión a internet", NetworkException.Type.NO_CONNECTIVITY)
        }
        
        val client = createAdaptiveClient(context)
        
        return try {
            Log.d(TAG, "Ejecutando $operationName")
            // Single attempt. Non-2xx responses are returned as they are, so the caller must check
            // isSuccessful and close the body.
            client.newCall(request).execute()
        } catch (e: Exception) {
            Log.e(TAG, "Error en $operationName: ${e.message}")
            // Every exception is wrapped as NETWORK_ERROR, so callers cannot tell SSL or DNS
            // failures apart here.
            throw NetworkException("Error en $operationName: ${e.message}", NetworkException.Type.NETWORK_ERROR, e)
        }
    }
    
    /**
     * Excepción personalizada para errores de red
     */
    class NetworkException(
        message: String,
        val type: Type,
        cause: Throwable? = null
    ) : Exception(message, cause) {
        
        enum class Type {
            NO_CONNECTIVITY,
            CLIENT_ERROR,
            SSL_ERROR,
            NETWORK_ERROR,
            MAX_RETRIES_EXCEEDED
        }
        
        /**
         * Determina si el error es recuperable y vale la pena reintentar
         */
        fun isRetryable(): Boolean {
            return when (type) {
                // MAX_RETRIES_EXCEEDED and NO_CONNECTIVITY count as retryable, so a caller may
                // repeat the whole executeWithRetry cycle.
                Type.NO_CONNECTIVITY -> true
                Type.NETWORK_ERROR -> true
                Type.MAX_RETRIES_EXCEEDED -> true
                Type.CLIENT_ERROR -> false
                Type.SSL_ERROR -> false
            }
        }
    }
}
