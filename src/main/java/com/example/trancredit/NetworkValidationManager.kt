/*
 * Decides whether the device's current network is good enough to start an operation, and returns a
 * verdict with a message and a quality grade. The public entry point runs three checks in a fixed
 * order: connectivity from the active network's capabilities, a grade from its transport and
 * cellular downstream bandwidth, then a stability probe that repeats the connectivity check three
 * times, one second apart. The first check that fails returns at once, so the later ones are
 * skipped. A per-operation wrapper sends each CriticalOperation to that entry point and rewrites
 * the message for sync and upload. The object keeps no mutable state between calls.
 */
package com.example.trancredit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Manager para validación de red antes de operaciones críticas
 */
object NetworkValidationManager {
    
    private const val TAG = "NetworkValidationManager"
    /**
     * Reported through getNetworkStats together with MIN_NETWORK_QUALITY_THRESHOLD; the validation
     * path here applies fixed limits instead (bandwidth cutoffs and a 0.8 stability ratio).
     */
    private const val NETWORK_CHECK_TIMEOUT = 5000L // 5 segundos
    private const val MIN_NETWORK_QUALITY_THRESHOLD = 0.7
    
    /**
     * The flags take three combinations: isValid=false and canProceed=false means blocked (no
     * connection or an exception), isValid=false and canProceed=true means a warning (poor or
     * unstable), and true/true means the network passed every check.
     */
    data class NetworkValidationResult(
        val isValid: Boolean,
        val canProceed: Boolean,
        val message: String,
        val networkQuality: NetworkQuality
    )
    
    /**
     * Values are compared with == only, never by ordinal. The checks never yield NO_CONNECTION;
     * only the connectivity failure branch of the entry point sets it.
     */
    enum class NetworkQuality {
        EXCELLENT,
        GOOD,
        FAIR,
        POOR,
        NO_CONNECTION,
        UNKNOWN
    }
    
    /**
     * Each value maps to one branch of validateNetworkForOperation, so adding a value requires a
     * new branch there.
     */
    enum class CriticalOperation {
        LOGIN,
        SYNC_DATA,
        UPLOAD_DATA,
        DOWNLOAD_DATA
    }
    
    /**
     * Valida la red antes de una operación crítica
     */
    suspend fun validateNetworkBeforeCriticalOperation(
        context: Context,
        operationName: String
    ): NetworkValidationResult {
        
        // operationName only labels the log lines; it does not change which checks run.
        return try {
            Log.d(TAG, "Validando red para operación crítica: $operationName")
            
            // Verificar conectividad básica
            val connectivityResult = checkBasicConnectivity(context)
            // Connected requires both INTERNET and VALIDATED capabilities. A network that is up
            // but not validated is blocked here, before any quality or stability work.
            if (!connectivityResult.isConnected) {
                Log.w(TAG, "Sin conectividad básica para $operationName")
                return NetworkValidationResult(
                    isValid = false,
                    canProceed = false,
                    message = "Sin conexión a internet",
                    networkQuality = NetworkQuality.NO_CONNECTION
                )
            }
            
            // Verificar calidad de la red
            val qualityResult = checkNetworkQuality(context)
            // Only POOR stops here. UNKNOWN, for example from null capabilities or an unrecognised
            // transport, is not POOR, so it continues to the stability probe.
            if (qualityResult.quality == NetworkQuality.POOR) {
                Log.w(TAG, "Calidad de red pobre para $operationName")
                return NetworkValidationResult(
                    isValid = false,
                    canProceed = true, // Permitir continuar pero con advertencia
                    message = "Conexión lenta detectada. La operación puede tardar más.",
                    networkQuality = qualityResult.quality
                )
            }
            
            // Verificar estabilidad de la red
            val stabilityResult = checkNetworkStability(context)
            // A POOR network returns before reaching this point, so the stability probe with its
            // two one-second delays runs only for FAIR or better, or for UNKNOWN.
            if (!stabilityResult.isStable) {
                Log.w(TAG, "Red inestable para $operationName")
                return NetworkValidationResult(
                    isValid = false,
                    canProceed = true, // Permitir continuar pero con advertencia
                    message = "Conexión inestable. Se recomienda reintentar si falla.",
                    networkQuality = qualityResult.quality
                )
            }
            
            // Si todo está bien
            Log.d(TAG, "Red validada exitosamente para $operationName")
            // Reached only after all three checks pass. It still carries the quality grade, so
            // FAIR and UNKNOWN can come back with isValid=true.
            NetworkValidationResult(
                isValid = true,
                canProceed = true,
                message = "Red validada correctamente",
                networkQuality = qualityResult.quality
            )
            
        } catch (e: Exception) {
            // Cancellation must propagate so the caller's coroutine stops. Without this check, a
            // cancel during the stability delays would be turned into a blocked UNKNOWN result.
            if (e is CancellationException) throw e
            Log.e(TAG, "Error validando red para $operationName: ${e.message}", e)
            
            // Registrar métrica de error
            ErrorHandler.recordErrorMetric(
                "network_validation_error",
                "NetworkValidationManager",
                e
            )
            
            // Any exception thrown by the checks, other than a cancellation, ends here as UNKNOWN,
            // and the operation is blocked.
            NetworkValidationResult(
                isValid = false,
                canProceed = false,
                message = "Error validando conexión",
                networkQuality = NetworkQuality.UNKNOWN
            )
        }
    }
    
    /**
     * Verifica la conectividad básica
     */
    private fun checkBasicConnectivity(context: Context): ConnectivityResult {
        // Never throws: any exception, including a failed cast of the system service, becomes a
        // not-connected result, so the callers only have to read isConnected.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            
            if (activeNetwork == null) {
                Log.w(TAG, "No hay red activa")
                return ConnectivityResult(false, "No hay red activa")
            }
            
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities == null) {
                Log.w(TAG, "No se pueden obtener capacidades de red")
                return ConnectivityResult(false, "No se pueden obtener capacidades de red")
            }
            
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            
            // Example: a captive-portal Wi-Fi network can have INTERNET without VALIDATED, which
            // gives isConnected=false.
            val isConnected = hasInternet && isValidated
            Log.d(TAG, "Conectividad básica: $isConnected (Internet: $hasInternet, Validado: $isValidated)")
            
            ConnectivityResult(isConnected, if (isConnected) "Conectado" else "Sin conexión a internet")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando conectividad: ${e.message}", e)
            ConnectivityResult(false, "Error verificando conectividad")
        }
    }
    
    /**
     * Verifica la calidad de la red
     */
    private suspend fun checkNetworkQuality(context: Context): NetworkQualityResult {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            
            // A null here returns UNKNOWN with score 0.0, not POOR, so the caller does not treat
            // it as a slow network.
            if (networkCapabilities == null) {
                return NetworkQualityResult(NetworkQuality.UNKNOWN, 0.0)
            }
            
            // Order matters: a network reporting both Wi-Fi and cellular transports matches Wi-Fi
            // first and is graded EXCELLENT without any bandwidth check.
            val quality = when {
                // WiFi
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    Log.d(TAG, "Red WiFi detectada")
                    NetworkQuality.EXCELLENT
                }
                
                // Ethernet
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    Log.d(TAG, "Red Ethernet detectada")
                    NetworkQuality.EXCELLENT
                }
                
                // Móvil con verificación de velocidad
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    val bandwidth = networkCapabilities.linkDownstreamBandwidthKbps
                    // Both bounds are strict. For example, 15000 Kbps gives GOOD, exactly 10000
                    // gives FAIR, and exactly 1000 gives POOR.
                    when {
                        bandwidth > 10000 -> { // > 10 Mbps
                            Log.d(TAG, "Red móvil rápida detectada: ${bandwidth}Kbps")
                            NetworkQuality.GOOD
                        }
                        bandwidth > 1000 -> { // > 1 Mbps
                            Log.d(TAG, "Red móvil moderada detectada: ${bandwidth}Kbps")
                            NetworkQuality.FAIR
                        }
                        else -> {
                            Log.d(TAG, "Red móvil lenta detectada: ${bandwidth}Kbps")
                            NetworkQuality.POOR
                        }
                    }
                }
                
                else -> {
                    Log.w(TAG, "Tipo de red desconocido")
                    NetworkQuality.UNKNOWN
                }
            }
            
            // The when must cover every enum value, so NO_CONNECTION gets a score even though the
            // classification above never produces it.
            val qualityScore = when (quality) {
                NetworkQuality.EXCELLENT -> 1.0
                NetworkQuality.GOOD -> 0.8
                NetworkQuality.FAIR -> 0.6
                NetworkQuality.POOR -> 0.3
                NetworkQuality.NO_CONNECTION -> 0.0
                NetworkQuality.UNKNOWN -> 0.5
            }
            
            Log.d(TAG, "Calidad de red: $quality (score: $qualityScore)")
            NetworkQualityResult(quality, qualityScore)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando calidad de red: ${e.message}", e)
            NetworkQualityResult(NetworkQuality.UNKNOWN, 0.0)
        }
    }
    
    /**
     * Verifica la estabilidad de la red
     */
    private suspend fun checkNetworkStability(context: Context): NetworkStabilityResult {
        // Takes at least about two seconds: three checks with a delay between them but none after
        // the last.
        return try {
            Log.d(TAG, "Verificando estabilidad de red")
            
            // Realizar múltiples verificaciones de conectividad
            val checks = mutableListOf<Boolean>()
            // With three checks, a ratio of 0.8 or more means all three must succeed, because 2/3
            // is about 0.67.
            val checkCount = 3
            val checkInterval = 1000L // 1 segundo entre verificaciones
            
            repeat(checkCount) {
                val connectivityResult = checkBasicConnectivity(context)
                checks.add(connectivityResult.isConnected)
                
                Log.d(TAG, "Verificación de estabilidad ${it + 1}/$checkCount: ${connectivityResult.isConnected}")
                
                // The last check skips the delay so the result is not held back an extra second.
                if (it < checkCount - 1) {
                    delay(checkInterval)
                }
            }
            
            val successfulChecks = checks.count { it }
            val stabilityRatio = successfulChecks.toDouble() / checkCount
            // Example: checks true, false, true give 2 successes, a ratio of 0.667, and therefore
            // isStable=false.
            val isStable = stabilityRatio >= 0.8 // 80% de verificaciones exitosas
            
            Log.d(TAG, "Estabilidad de red: $isStable ($successfulChecks/$checkCount verificaciones exitosas)")
            
            NetworkStabilityResult(isStable, stabilityRatio, successfulChecks, checkCount)
            
        } catch (e: Exception) {
            // Cancellation during delay is rethrown. Any other failure gives an unstable result
            // with zero counts, which the caller reports as a warning that still allows the
            // operation to proceed.
            if (e is CancellationException) throw e
            Log.e(TAG, "Error verificando estabilidad de red: ${e.message}", e)
            NetworkStabilityResult(false, 0.0, 0, 0)
        }
    }
    
    /**
     * Valida la red para una operación específica
     */
    suspend fun validateNetworkForOperation(
        context: Context,
        operation: CriticalOperation
    ): NetworkValidationResult {
        
        // LOGIN and DOWNLOAD_DATA return the base verdict unchanged; only SYNC_DATA and
        // UPLOAD_DATA adjust it.
        return when (operation) {
            CriticalOperation.LOGIN -> {
                Log.d(TAG, "Validando red para login")
                validateNetworkBeforeCriticalOperation(context, "Login")
            }
            
            CriticalOperation.SYNC_DATA -> {
                Log.d(TAG, "Validando red para sincronización")
                val result = validateNetworkBeforeCriticalOperation(context, "Sincronización")
                
                // Para sincronización, requerir calidad mejor
                if (result.networkQuality == NetworkQuality.POOR) {
                    // The base result for POOR already has isValid=false and canProceed=true. This
                    // copy keeps canProceed and only swaps in a sync-specific message.
                    result.copy(
                        isValid = false,
                        message = "Conexión muy lenta para sincronización. Intenta más tarde."
                    )
                } else {
                    result
                }
            }
            
            CriticalOperation.UPLOAD_DATA -> {
                Log.d(TAG, "Validando red para subida de datos")
                val result = validateNetworkBeforeCriticalOperation(context, "Subida de datos")
                
                // Para subida de datos, indicar que se requiere conexión estable
                if (!result.isValid) {
                    // Applies to every invalid result, including no connection and the exception
                    // case, so those lose their specific message while their canProceed value is
                    // kept.
                    result.copy(
                        message = "Se requiere conexión estable para subir datos"
                    )
                } else {
                    result
                }
            }
            
            CriticalOperation.DOWNLOAD_DATA -> {
                Log.d(TAG, "Validando red para descarga de datos")
                validateNetworkBeforeCriticalOperation(context, "Descarga de datos")
            }
        }
    }
    
    /**
     * Obtiene estadísticas de conectividad
     */
    fun getNetworkStats(): Map<String, Any> {
        // Returns a new snapshot on each call; last_check_time is the current clock at call time,
        // not the time of a previous validation.
        return try {
            mapOf(
                "last_check_time" to System.currentTimeMillis(),
                "validation_timeout" to NETWORK_CHECK_TIMEOUT,
                "min_quality_threshold" to MIN_NETWORK_QUALITY_THRESHOLD
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo estadísticas de red: ${e.message}", e)
            mapOf(
                "error" to (e.message ?: "Error desconocido")
            )
        }
    }
    
    // Data classes internas
    private data class ConnectivityResult(
        val isConnected: Boolean,
        val message: String
    )
    
    private data class NetworkQualityResult(
        val quality: NetworkQuality,
        val score: Double
    )
    
    /**
     * totalChecks is zero only in the exception case, where the ratio is fixed at 0.0 rather than
     * computed.
     */
    private data class NetworkStabilityResult(
        val isStable: Boolean,
        val stabilityRatio: Double,
        val successfulChecks: Int,
        val totalChecks: Int
    )
}
