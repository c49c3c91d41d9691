package com.example.trancredit

import android.util.Log
import kotlinx.coroutines.delay
import java.util.concurrent.ConcurrentHashMap

/**
 * Gestor de recuperación de errores para operaciones de red
 */
object ErrorRecoveryManager {

    private const val TAG = "ErrorRecoveryManager"

    // Configuración de reintentos por tipo de error
    private val retryConfig = mapOf(
        ErrorType.NETWORK_TEMPORAL to RetryConfig(
            maxRetries = 5,
            baseDelay = 1000L,
            maxDelay = 30000L
        ),
        ErrorType.NETWORK_PERMANENT to RetryConfig(
            maxRetries = 2,
            baseDelay = 5000L,
            maxDelay = 60000L
        ),
        ErrorType.DATA_VALIDATION to RetryConfig(
            maxRetries = 0, // No reintentar errores de validación
            baseDelay = 0L,
            maxDelay = 0L
        ),
        ErrorType.AUTHENTICATION to RetryConfig(
            maxRetries = 1,
            baseDelay = 2000L,
            maxDelay = 10000L
        ),
        ErrorType.RATE_LIMIT to RetryConfig(
            maxRetries = 3,
            baseDelay = 10000L,
            maxDelay = 60000L
        ),
        ErrorType.UNKNOWN to RetryConfig(
            maxRetries = 2,
            baseDelay = 3000L,
            maxDelay = 15000L
        )
    )

    // Historial de errores para análisis
    private val errorHistory = ConcurrentHashMap<String, MutableList<ErrorRecord>>()

    /**
     * Tipos de error clasificados
     */
    enum class ErrorType {
        NETWORK_TEMPORAL,    // Timeout, conexión intermitente
        NETWORK_PERMANENT,
        DATA_VALIDATION,     // Datos inválidos
        AUTHENTICATION,      // Error de credenciales
        RATE_LIMIT,         // Demasiadas peticiones
        UNKNOWN             // Error no clasificado
    }

    /**
     * Configuración de reintentos
     */
    data class RetryConfig(
        val maxRetries: Int,
        val baseDelay: Long,
        val maxDelay: Long
    )

    /**
     * Registro de error para análisis
     */
    data class ErrorRecord(
        val timestamp: Long,
        val errorType: ErrorType,
        val errorMessage: String,
        val operation: String,
        val retryAttempt: Int
    )

    /**
     * Resultado de recuperación
     */
    data class RecoveryResult(
        val success: Boolean,
        val finalError: Throwable?,
        val attempts: Int,
        val totalTimeMs: Long
    )

    /**
     * Clasificar el tipo de error
     */
    fun classifyError(error: Throwable, @Suppress("UNUSED_PARAMETER") context: String): ErrorType {
        /**
         * The first match wins, so order matters. "Invalid credentials" becomes AUTHENTICATION
         * because "credentials" is checked before "invalid". A message with both "network" and
         * "rate limit" becomes NETWORK_TEMPORAL. A null message becomes UNKNOWN.
         */
        return when {
            // Errores de red temporales
            error.message?.contains("timeout", ignoreCase = true) == true -> ErrorType.NETWORK_TEMPORAL
            error.message?.contains("network", ignoreCase = true) == true -> ErrorType.NETWORK_TEMPORAL
            // This is a substring test, so "connection" and "disconnected" also match.
            error.message?.contains("connect", ignoreCase = true) == true -> ErrorType.NETWORK_TEMPORAL

            // Errores de autenticación
            error.message?.contains("credentials", ignoreCase = true) == true -> ErrorType.AUTHENTICATION
            error.message?.contains("unauthorized", ignoreCase = true) == true -> ErrorType.AUTHENTICATION

            // Errores de rate limit
            error.message?.contains("rate limit", ignoreCase = true) == true -> ErrorType.RATE_LIMIT
            error.message?.contains("too many requests", ignoreCase = true) == true -> ErrorType.RATE_LIMIT

            // Errores de validación
            error.message?.contains("validation", ignoreCase = true) == true -> ErrorType.DATA_VALIDATION
            error.message?.contains("invalid", ignoreCase = true) == true -> ErrorType.DATA_VALIDATION

            // Por defecto, error no clasificado
            else -> ErrorType.UNKNOWN
        }
    }

    /**
     * Ejecutar operación con recuperación automática
     */
    suspend fun <T> executeWithRecovery(
        operation: suspend () -> T,
        operationName: String,
        context: String = "unknown"
    ): RecoveryResult {
        val startTime = System.currentTimeMillis()
        var attempt = 0
        var lastError: Throwable? = null

        // Every configured maxRetries is 5 or less, so the break below always ends the loop first.
        // This guard only takes effect if a config goes above 10, and then caps the run at 11
        // calls.
        while (attempt <= 10) { // Límite de seguridad del bucle de intentos
            attempt++

            try {
                Log.d(TAG, "Intento $attempt para operación: $operationName")

                val result = operation()

                val totalTime = System.currentTimeMillis() - startTime
                Log.d(TAG, "Operación exitosa: $operationName (intentos: $attempt, tiempo: ${totalTime}ms)")

                return RecoveryResult(
                    success = true,
                    finalError = null,
                    attempts = attempt,
                    totalTimeMs = totalTime
                )

            } catch (e: Throwable) {
                lastError = e
                // The error is classified again on every failure, so the retry limit and delay
                // follow the latest error's type, not the first one's.
                val errorType = classifyError(e, context)

                // Registrar error
                recordError(operationName, errorType, e.message ?: "Error desconocido", attempt)

                Log.w(TAG, "Error en intento $attempt para $operationName: ${e.message} (tipo: $errorType)")

                // Verificar si debemos reintentar
                val config = retryConfig[errorType] ?: retryConfig[ErrorType.UNKNOWN]!!

                // The attempt count includes the first call, so maxRetries is the total number of
                // calls. NETWORK_TEMPORAL makes at most 5 calls, AUTHENTICATION 1, and
                // DATA_VALIDATION (0) stops after the first failure.
                if (attempt >= config.maxRetries) {
                    Log.e(TAG, "Máximo de reintentos alcanzado para $operationName")
                    break
                }

                // Calcular delay con backoff exponencial
                val delay = calculateDelay(attempt, config.baseDelay, config.maxDelay)

                Log.d(TAG, "Esperando ${delay}ms antes del siguiente intento")
                delay(delay)
            }
        }

        val totalTime = System.currentTimeMillis() - startTime
        Log.e(TAG, "Operación falló después de $attempt intentos: $operationName")

        return RecoveryResult(
            success = false,
            finalError = lastError,
            attempts = attempt,
            totalTimeMs = totalTime
        )
    }

    /**
     * Calcular delay con backoff exponencial
     */
    private fun calculateDelay(attempt: Int, baseDelay: Long, maxDelay: Long): Long {
        // Backoff exponencial: baseDelay * (2 ^ (attempt - 1))
        val exponentialDelay = baseDelay * (1L shl (attempt - 1))

        // Limitar al máximo
        return minOf(exponentialDelay, maxDelay)
    }

    /**
     * Registrar error para análisis
     */
    private fun recordError(operation: String, errorType: ErrorType, message: String, retryAttempt: Int) {
        val record = ErrorRecord(
            timestamp = System.currentTimeMillis(),
            errorType = errorType,
            errorMessage = message,
            operation = operation,
            retryAttempt = retryAttempt
        )

        // The list is a plain ArrayList: every use of it holds its lock.
        val operationHistory = errorHistory.getOrPut(operation) { mutableListOf() }
        synchronized(operationHistory) {
            operationHistory.add(record)

            // Mantener solo los últimos 50 errores por operación
            if (operationHistory.size > 50) {
                // Each call adds exactly one record, so removing a single oldest entry keeps the
                // list at 50 or fewer.
                operationHistory.removeAt(0)
            }
        }
    }

    /**
     * Obtener estadísticas de errores para una operación
     */
    fun getErrorStats(operation: String): ErrorStats? {
        val history = errorHistory[operation]?.let { synchronized(it) { it.toList() } } ?: return null

        val totalErrors = history.size
        val errorTypes = history.groupBy { it.errorType }
        // If the list is ever empty, average() returns NaN.
        val avgRetries = history.map { it.retryAttempt }.average()
        val lastError = history.lastOrNull()

        return ErrorStats(
            operation = operation,
            totalErrors = totalErrors,
            errorTypes = errorTypes.mapValues { it.value.size },
            averageRetries = avgRetries,
            lastError = lastError,
            errorRate = calculateErrorRate(operation)
        )
    }

    /**
     * Calcular tasa de errores por minuto: sobre la última hora si hubo errores en ella,
     * si no sobre el último día
     */
    private fun calculateErrorRate(operation: String): Double {
        val history = errorHistory[operation]?.let { synchronized(it) { it.toList() } } ?: return 0.0
        if (history.isEmpty()) return 0.0

        val now = System.currentTimeMillis()
        // The history holds at most 50 records, so the rate is at most 50 / 60 ≈ 0.83 per minute.
        val lastHour = history.count { now - it.timestamp < 60 * 60 * 1000L }
        val lastDay = history.count { now - it.timestamp < 24 * 60 * 60 * 1000L }

        return when {
            // For example, 12 errors in the last hour give 0.2 errors per minute.
            lastHour > 0 -> lastHour / 60.0 // errores por minuto
            // This branch runs only when no error falls within the last hour. Its result is at
            // most 50 / 1440 ≈ 0.035.
            lastDay > 0 -> lastDay / 1440.0
            else -> 0.0
        }
    }

    // Estadísticas de errores
    data class ErrorStats(
        val operation: String,
        val totalErrors: Int,
        val errorTypes: Map<ErrorType, Int>,
        val averageRetries: Double,
        val lastError: ErrorRecord?,
        val errorRate: Double // errores por minuto
    )

    /**
     * Limpiar historial de errores
     */
    fun clearErrorHistory() {
        /**
         * This clears every operation's history, so afterwards getErrorStats returns null and the
         * other checks report no problems.
         */
        errorHistory.clear()
        Log.d(TAG, "Historial de errores limpiado")
    }

    /**
     * Obtener resumen general de errores del sistema
     */
    fun getOverallErrorStats(): OverallErrorStats {
        val allErrors = errorHistory.values.flatMap { synchronized(it) { it.toList() } }
        val totalErrors = allErrors.size
        val errorTypes = allErrors.groupBy { it.errorType }
        val operations = errorHistory.keys.toList()

        return OverallErrorStats(
            totalErrors = totalErrors,
            errorTypes = errorTypes.mapValues { it.value.size },
            operations = operations,
            mostFrequentError = errorTypes.maxByOrNull { it.value.size }?.key,
            averageErrorsPerOperation = if (operations.isNotEmpty()) totalErrors.toDouble() / operations.size else 0.0
        )
    }

    // Estadísticas generales
    data class OverallErrorStats(
        val totalErrors: Int,
        val errorTypes: Map<ErrorType, Int>,
        val operations: List<String>,
        val mostFrequentError: ErrorType?,
        val averageErrorsPerOperation: Double
    )

    /**
     * Verificar si una operación está experimentando problemas sistemáticos
     */
    fun isOperationFailing(operation: String): Boolean {
        val stats = getErrorStats(operation) ?: return false

        /**
         * The day-based rate can never pass 0.1, so this is true only when more than 6 errors fall
         * within the last hour.
         */
        return stats.errorRate > 0.1 // Más de 1 error cada 10 minutos
    }

    /**
     * Obtener recomendaciones de recuperación basadas en errores
     */
    fun getRecoveryRecommendations(operation: String): List<String> {
        val stats = getErrorStats(operation) ?: return emptyList()
        val recommendations = mutableListOf<String>()

        // Solo se aplica la primera recomendación que corresponda
        when {
            (stats.errorTypes[ErrorType.NETWORK_TEMPORAL] ?: 0) > 5 -> {
                recommendations.add("Verificar conectividad de red")
                recommendations.add("Considerar usar WiFi en lugar de datos móviles")
            }

            (stats.errorTypes[ErrorType.AUTHENTICATION] ?: 0) > 2 -> {
                recommendations.add("Verificar credenciales de usuario")
                recommendations.add("Reiniciar sesión")
            }

            (stats.errorTypes[ErrorType.RATE_LIMIT] ?: 0) > 3 -> {
                recommendations.add("Reducir frecuencia de operaciones")
                recommendations.add("Implementar delays más largos entre intentos")
            }

            // Recomendaciones generales
            stats.errorRate > 0.5 -> {
                recommendations.add("Operación experimentando muchos errores")
                recommendations.add("Considerar modo offline temporal")
            }
        }

        return recommendations
    }
}
