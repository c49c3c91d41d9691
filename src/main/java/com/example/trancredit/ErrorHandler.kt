/*
 * Turns throwables into short Spanish messages for users and logs each one under a single tag. It
 * first classifies by NetworkException type, and otherwise by case-insensitive keyword matches on
 * the exception message. A shared CoroutineExceptionHandler and SupervisorJob are exposed for
 * coroutine scopes; the handler logs each uncaught failure and sends NetworkException to a
 * recovery step that only writes logs by type. Other helpers check whether an Activity context is
 * destroyed or finishing, reset CredencialesCache and UsuarioGlobal, and log error metrics. The
 * object keeps no mutable state of its own, but cleanupOnError changes those two shared holders.
 */
package com.example.trancredit

import android.app.Activity
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.CancellationException

/**
 * Manejador centralizado de errores para la aplicación TranCredit
 * Proporciona manejo consistente de excepciones y recuperación automática
 */

object ErrorHandler {
    
    /**
     * Every log call in this object uses this one tag, so all of its output can be filtered
     * together in logcat.
     */
    private const val TAG = "ErrorHandler"
    
    /**
     * CoroutineExceptionHandler global para capturar excepciones no manejadas
     * en coroutines y prevenir crashes de la aplicación
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { context, exception ->
        Log.e(TAG, "Excepción no manejada en coroutine: ${exception.message}")
        Log.e(TAG, "Contexto: $context")
        // stackTraceToString prints the whole trace, including any chained causes, as a single log
        // entry.
        Log.e(TAG, "Stack trace: ${exception.stackTraceToString()}")
        
        // Manejar específicamente errores de red para recuperación automática
        when (exception) {
            is NetworkManager.NetworkException -> {
                Log.w(TAG, "Error de red detectado, aplicando recuperación automática")
                handleNetworkRecovery(exception)
            }
            is CancellationException -> {
                Log.i(TAG, "Coroutine cancelada normalmente")
            }
            else -> {
                // Para otros errores críticos, solo registrar sin recuperación específica
                Log.e(TAG, "Error crítico no manejado: ${exception.javaClass.simpleName}")
            }
        }
    }
    
    /**
     * SupervisorJob para evitar que los fallos de los hijos afecten al padre
     */
    val supervisorJob: CompletableJob = SupervisorJob()
    
    /**
     * Manejo de recuperación para errores de red
     */
    private fun handleNetworkRecovery(error: NetworkManager.NetworkException) {
        // Each branch only writes a log entry. SSL problems are logged at error level, and lost
        // connectivity and every other type at warning level.
        when (error.type) {
            NetworkManager.NetworkException.Type.NO_CONNECTIVITY -> {
                Log.w(TAG, "Sin conectividad detectada, programando reintento automático")
            }
            NetworkManager.NetworkException.Type.SSL_ERROR -> {
                Log.e(TAG, "Error SSL detectado, requiere intervención manual")
            }
            else -> {
                Log.w(TAG, "Error de red recuperable detectado")
            }
        }
    }
    
    /**
     * Manejo robusto de errores de red con clasificación detallada
     */
    fun handleNetworkError(error: Throwable, context: String): String {
        Log.e(TAG, "Error de red en $context: ${error.message}")
        Log.e(TAG, "Tipo de error: ${error.javaClass.simpleName}")
        
        // NetworkException is checked before any message keywords. The inner when is used as a
        // value and has no else, so every Type constant needs a branch here; adding a constant to
        // Type means adding a branch.
        return when (error) {
            is NetworkManager.NetworkException -> {
                Log.w(TAG, "NetworkException detectada: ${error.type}")
                when (error.type) {
                    NetworkManager.NetworkException.Type.NO_CONNECTIVITY -> {
                        Log.w(TAG, "Sin conectividad detectada en $context")
                        "Sin conexión a internet. Verifica tu conexión."
                    }
                    NetworkManager.NetworkException.Type.SSL_ERROR -> {
                        Log.e(TAG, "Error SSL detectado en $context")
                        "Error de seguridad. Verifica la conexión."
                    }
                    // Errors on the client side are shown to the user with the "try later" server
                    // message.
                    NetworkManager.NetworkException.Type.CLIENT_ERROR -> {
                        Log.w(TAG, "Error del cliente detectado en $context")
                        "Error del servidor. Intenta más tarde."
                    }
                    NetworkManager.NetworkException.Type.NETWORK_ERROR -> {
                        Log.w(TAG, "Error de red detectado en $context")
                        "Error de red. Verifica tu conexión a internet."
                    }
                    NetworkManager.NetworkException.Type.MAX_RETRIES_EXCEEDED -> {
                        Log.e(TAG, "Reintentos agotados en $context")
                        "Error de conexión. Se agotaron los reintentos."
                    }
                }
            }
            else -> {
                // Clasificación genérica para errores no específicos de red
                when {
                    // Keywords are tested in order and the first match wins. For example, "network
                    // timeout" gives the timeout message, and "connection to host refused" gives
                    // the host message, because host is tested before connection. A null message
                    // fails every test, since null == true is false, and falls through to "Error
                    // de conexión: Error desconocido".
                    error.message?.contains("timeout", ignoreCase = true) == true -> {
                        Log.w(TAG, "Timeout detectado en $context")
                        "Error de conexión: Tiempo de espera agotado"
                    }
                    error.message?.contains("network", ignoreCase = true) == true -> {
                        Log.w(TAG, "Error de red genérico en $context")
                        "Error de conexión: Verifica tu conexión a internet"
                    }
                    error.message?.contains("host", ignoreCase = true) == true -> {
                        Log.w(TAG, "Error de host en $context")
                        "Error de conexión: No se puede conectar al servidor"
                    }
                    error.message?.contains("connection", ignoreCase = true) == true -> {
                        Log.w(TAG, "Error de conexión en $context")
                        "Error de conexión: No se puede establecer la conexión"
                    }
                    else -> {
                        // Unmatched messages are still shown to the user verbatim after the
                        // generic prefix.
                        Log.e(TAG, "Error de red no clasificado en $context: ${error.message}")
                        "Error de conexión: ${error.message ?: "Error desconocido"}"
                    }
                }
            }
        }
    }
    
    /**
     * Manejo de errores de autenticación con clasificación específica
     */
    fun handleAuthError(error: Throwable, context: String): String {
        Log.e(TAG, "Error de autenticación en $context: ${error.message}")
        Log.e(TAG, "Tipo de error de auth: ${error.javaClass.simpleName}")
        
        // Only the message text is inspected here, never the exception type. The first keyword
        // that matches wins, so "invalid token credentials" returns "Credenciales inválidas"
        // rather than the token message. A null message falls to the generic branch.
        return when {
            error.message?.contains("credentials", ignoreCase = true) == true -> {
                Log.w(TAG, "Credenciales inválidas detectadas en $context")
                "Credenciales inválidas"
            }
            error.message?.contains("unauthorized", ignoreCase = true) == true -> {
                Log.w(TAG, "Usuario no autorizado en $context")
                "Usuario no autorizado"
            }
            error.message?.contains("forbidden", ignoreCase = true) == true -> {
                Log.w(TAG, "Acceso prohibido en $context")
                "Acceso prohibido"
            }
            error.message?.contains("token", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de token en $context")
                "Error de autenticación: Token inválido"
            }
            else -> {
                Log.e(TAG, "Error de autenticación no clasificado en $context: ${error.message}")
                "Error de autenticación: ${error.message ?: "Error desconocido"}"
            }
        }
    }
    
    /**
     * Manejo de errores generales con clasificación detallada
     */
    fun handleGeneralError(error: Throwable, context: String): String {
        Log.e(TAG, "Error general en $context: ${error.message}")
        Log.e(TAG, "Tipo de error: ${error.javaClass.simpleName}")
        // Unlike the network and auth handlers, this one also logs the full stack trace for every
        // error.
        Log.e(TAG, "Stack trace: ${error.stackTraceToString()}")
        
        // These are type checks, so subclasses match as well. For example, a NumberFormatException
        // is an IllegalArgumentException and returns "Error: " plus its own message. When the
        // message is null, each branch supplies its own fallback text.
        return when {
            error is NullPointerException -> {
                Log.e(TAG, "NullPointerException detectada en $context")
                "Error: Valor nulo inesperado"
            }
            error is IllegalArgumentException -> {
                Log.w(TAG, "Argumento inválido en $context: ${error.message}")
                "Error: ${error.message ?: "Argumento inválido"}"
            }
            error is IllegalStateException -> {
                Log.w(TAG, "Estado inválido en $context: ${error.message}")
                "Error: ${error.message ?: "Estado inválido"}"
            }
            else -> {
                Log.e(TAG, "Error general no clasificado en $context: ${error.message}")
                "Error: ${error.message ?: "Error desconocido"}"
            }
        }
    }
    
    /**
     * Verificación de estado de la aplicación
     */
    fun isAppInValidState(context: Context): Boolean {
        // Only Activity contexts are inspected. An Application or Service context skips both
        // checks and is reported as valid. The early returns inside try exit the function directly
        // with false.
        return try {
            // Verificar si el contexto es válido
            if (context is Activity) {
                if (context.isDestroyed) {
                    Log.e(TAG, "Contexto de actividad destruido")
                    return false
                }
                if (context.isFinishing) {
                    Log.e(TAG, "Contexto de actividad terminando")
                    return false
                }
            }
            
            Log.d(TAG, "Estado de la aplicación válido")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando estado de la app: ${e.message}", e)
            // Any exception raised while reading the Activity flags is treated as an invalid state
            // rather than passed on to the caller.
            false
        }
    }
    
    /**
     * Limpieza de recursos en caso de error
     */
    fun cleanupOnError() {
        // Each reset step has its own try, so a failure while clearing the credential cache still
        // lets the user reset run. The outer catch only guards the logging around them.
        try {
            Log.w(TAG, "Iniciando limpieza de recursos por error")
            
            // Limpiar caché de credenciales
            try {
                com.example.trancredit.CredencialesCache.clear()
                Log.d(TAG, "Caché de credenciales limpiado")
            } catch (e: Exception) {
                Log.e(TAG, "Error limpiando caché de credenciales: ${e.message}")
            }
            
            // Limpiar datos de usuario
            try {
                // Clearing the global user means any screen that reads UsuarioGlobal afterwards
                // gets null.
                com.example.trancredit.UsuarioGlobal.setUsuario(null)
                Log.d(TAG, "Usuario global limpiado")
            } catch (e: Exception) {
                Log.e(TAG, "Error limpiando usuario global: ${e.message}")
            }
            
            Log.d(TAG, "Limpieza de recursos completada")
        } catch (e: Exception) {
            Log.e(TAG, "Error durante la limpieza: ${e.message}", e)
        }
    }
    
    /**
     * Manejo de errores de validación de datos
     */
    fun handleValidationError(error: Throwable, context: String, fieldName: String = ""): String {
        // With the default blank fieldName, the field suffix is left out of the log line.
        val fieldInfo = if (fieldName.isNotEmpty()) " - Campo: $fieldName" else ""
        Log.w(TAG, "Error de validación en $context$fieldInfo: ${error.message}")
        
        // The first keyword that matches wins. For example, "invalid email format" returns "Email
        // inválido", not "Formato inválido". The amount and required checks accept both the
        // English and the Spanish word.
        return when {
            error.message?.contains("email", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de validación de email en $context")
                "Email inválido"
            }
            error.message?.contains("phone", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de validación de teléfono en $context")
                "Teléfono inválido"
            }
            error.message?.contains("date", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de validación de fecha en $context")
                "Fecha inválida"
            }
            error.message?.contains("amount", ignoreCase = true) == true || error.message?.contains("monto", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de validación de monto en $context")
                "Monto inválido"
            }
            // The returned text interpolates fieldName, so with the default blank name it reads
            // "Campo requerido: " with nothing after it.
            error.message?.contains("required", ignoreCase = true) == true || error.message?.contains("requerido", ignoreCase = true) == true -> {
                Log.w(TAG, "Campo requerido faltante en $context")
                "Campo requerido: $fieldName"
            }
            error.message?.contains("format", ignoreCase = true) == true -> {
                Log.w(TAG, "Error de formato en $context")
                "Formato inválido"
            }
            else -> {
                Log.w(TAG, "Error de validación no clasificado en $context: ${error.message}")
                "Error de validación: ${error.message ?: "Datos inválidos"}"
            }
        }
    }
    
    /**
     * Registro de métricas de error en el log
     */
    fun recordErrorMetric(errorType: String, context: String, error: Throwable) {
        // The metric is only written to the log, once at debug and once at info level; nothing is
        // stored or counted. A null error message appears as the text "null".
        try {
            Log.d(TAG, "Registrando métrica de error: $errorType en $context")
            Log.i(TAG, "Métrica de error - Tipo: $errorType, Contexto: $context, Mensaje: ${error.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Error registrando métrica: ${e.message}")
        }
    }
}
