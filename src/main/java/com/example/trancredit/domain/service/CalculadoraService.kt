/*
 * Computes loan figures for a credit app: interest for an amount and term, totals, daily
 * installments, progress, remaining balance and the number of business days a loan is behind.
 * Interest bands come from the cache repository when it has them and otherwise from the Google
 * Sheets repository, which then fills the cache. Late-day counts are cached by start date, payment
 * count and status. Each suspend method runs on the IO dispatcher and returns null, zero or an
 * empty list instead of throwing. Most of the rest are plain helpers for formatting and validating
 * input.
 */
package com.example.trancredit.domain.service

import android.util.Log
import com.example.trancredit.data.models.Interes
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CalculadoraService(
    private val googleSheetsRepository: GoogleSheetsRepository,
    private val cacheRepository: CacheRepository
) {
    
    /**
     * Uses the first band whose contieneDias accepts dias, so list order decides when bands
     * overlap. Returns null when no band matches, which includes the case where obtenerIntereses
     * could not load any rates and gave an empty list.
     */
    suspend fun calcularInteres(monto: Double, dias: Int): Double? = withContext(Dispatchers.IO) {
        return@withContext try {
            val intereses = obtenerIntereses()
            val interesAplicable = intereses.find { it.contieneDias(dias) }
            interesAplicable?.calcularInteres(monto)
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error calculando interés: ${e.message}")
            null
        }
    }
    
    /**
     * Same band lookup as calcularInteres, but returns the band's porcentaje instead of applying
     * it to an amount.
     */
    suspend fun obtenerInteresPorDias(dias: Int): Double? = withContext(Dispatchers.IO) {
        return@withContext try {
            val intereses = obtenerIntereses()
            val interesAplicable = intereses.find { it.contieneDias(dias) }
            interesAplicable?.porcentaje
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error obteniendo interés por días: ${e.message}")
            null
        }
    }
    
    fun calcularTotal(monto: Double, interes: Double): Double {
        return monto + interes
    }
    
    /**
     * Splits the total into one installment per day. For example, 1100.0 over 20 days gives 55.0.
     * Zero or negative days give 0.0 rather than an infinity or a negative share.
     */
    fun calcularCuota(total: Double, dias: Int): Double {
        return if (dias > 0) total / dias else 0.0
    }
    
    /**
     * The cache key joins all three inputs, so a new payment count or status is computed afresh.
     * Today's date is not part of the key, so a cached count is returned unchanged for as long as
     * the cache keeps it.
     */
    suspend fun calcularDiasAtraso(fechaInicio: String, contadorPagos: Int, estadoPrestamo: String = "Activo"): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            // Generar clave de cache
            val cacheKey = "${fechaInicio}_${contadorPagos}_${estadoPrestamo}"
            
            // Verificar cache primero
            val diasAtrasoCache = cacheRepository.getDiasAtraso(cacheKey)
            if (diasAtrasoCache != null) {
                Log.d("CalculadoraService", "Días de atraso obtenidos del caché: $diasAtrasoCache")
                return@withContext diasAtrasoCache
            }
            
            // Parsear la fecha de inicio
            val fechaInicioDate = parsearFechaFlexible(fechaInicio)
            // A date that matches none of the patterns counts as zero days late, not as an error.
            if (fechaInicioDate == null) {
                Log.e("CalculadoraService", "Error parseando fecha de inicio: $fechaInicio")
                return@withContext 0
            }
            
            // Obtener fecha actual
            val fechaActual = Date()
            
            // Calcular días laborables entre las fechas
            val diasLaborables = contarDiasLaborables(fechaInicioDate, fechaActual)
            
            // Calcular días de atraso (días laborables menos días pagados)
            val diasAtraso = maxOf(0, diasLaborables - contadorPagos)
            
            // Guardar en cache
            cacheRepository.putDiasAtraso(cacheKey, diasAtraso)
            
            Log.d("CalculadoraService", "Días de atraso calculados: $diasAtraso")
            // Example: a Monday start checked on the Friday of the next week gives 10 business
            // days. With 7 payments the loan is 3 days late, and with 12 it is 0 because of the
            // floor.
            diasAtraso
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error calculando días de atraso: ${e.message}")
            0
        }
    }
    
    /**
     * Counts weekdays from fechaInicio through fechaFin, including both ends when they fall on
     * weekdays. Holidays are not excluded. A start after the end gives 0.
     */
    suspend fun contarDiasLaborables(fechaInicio: Date, fechaFin: Date): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            val calendar = Calendar.getInstance()
            var fechaActual = fechaInicio
            var diasLaborables = 0
            
            // Each step keeps the start's time of day. A midnight start from parsearFechaFlexible
            // against a current-time end therefore counts today.
            while (fechaActual.before(fechaFin) || fechaActual == fechaFin) {
                calendar.time = fechaActual
                val diaSemana = calendar.get(Calendar.DAY_OF_WEEK)
                
                // Excluir sábados (7) y domingos (1)
                if (diaSemana != Calendar.SATURDAY && diaSemana != Calendar.SUNDAY) {
                    diasLaborables++
                }
                
                // Avanzar al siguiente día
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                fechaActual = calendar.time
            }
            
            Log.d("CalculadoraService", "Días laborables calculados: $diasLaborables")
            diasLaborables
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error contando días laborables: ${e.message}")
            0
        }
    }
    
     /**
      * Tries each pattern in turn and returns null when none of them parses.
      */
     internal fun parsearFechaFlexible(fechaString: String): Date? {
        try {
            val formatos = listOf(
                "dd/MM/yy",
                "dd-MM-yy",
                "dd/MM/yyyy",
                "dd-MM-yyyy", 
                "yyyy-MM-dd"
            )
            
            for (formato in formatos) {
                try {
                    val dateFormat = SimpleDateFormat(formato, Locale.getDefault())
                    // The first pattern that parses wins, so the order matters: "yy" takes a
                    // two-digit year in this century and a four-digit one as written, and a
                    // strict parse refuses a year in the day's place. The parse can succeed on
                    // only the leading part of the string.
                    dateFormat.isLenient = false
                    return dateFormat.parse(fechaString)
                } catch (e: Exception) {
                    // Intentar con el siguiente formato
                }
            }
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error parseando fecha: ${e.message}")
        }
        return null
    }
    
    /**
     * A non-null cached list is returned as is, even if it is empty. An empty answer from the
     * sheet is not cached, so the next call asks the sheet again.
     */
    private suspend fun obtenerIntereses(): List<Interes> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Verificar cache primero
            val interesesCache = cacheRepository.getIntereses()
            if (interesesCache != null) {
                return@withContext interesesCache
            }
            
            // Obtener de la API y guardar en cache
            val interesesApi = googleSheetsRepository.obtenerIntereses()
            if (interesesApi.isNotEmpty()) {
                cacheRepository.putIntereses(interesesApi)
            }
            interesesApi
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error obteniendo intereses: ${e.message}")
            emptyList()
        }
    }
    
    fun formatearMoneda(valor: String): String {
        return try {
            // A comma counts as a decimal point, as in esMontoValido, so "1500,50" and "1500.50"
            // print as "$1500.50"; "1.500,50" does not parse and is returned as it is.
            val numero = valor.replace(",", ".").toDoubleOrNull()
            if (numero != null) {
                "$${String.format("%.2f", numero)}"
            } else {
                valor
            }
        } catch (e: Exception) {
            Log.e("CalculadoraService", "Error formateando moneda: ${e.message}")
            valor
        }
    }
    
    /**
     * String.format uses the default locale, so on some devices the decimal separator printed is a
     * comma.
     */
    fun formatearMoneda(valor: Double): String {
        return "$${String.format("%.2f", valor)}"
    }
    
    /**
     * After the comma becomes a point, only values above zero pass. "0", "-5" and "abc" give
     * false.
     */
    fun esMontoValido(monto: String): Boolean {
        return try {
            val numero = monto.replace(",", ".").toDoubleOrNull()
            numero != null && numero > 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Accepts whole positive numbers only. "10.5" fails because toIntOrNull takes no decimals.
     */
    fun sonDiasValidos(dias: String): Boolean {
        return try {
            val numero = dias.toIntOrNull()
            numero != null && numero > 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * The fraction is truncated toward zero: 7 of 30 payments gives 23. The result goes above 100
     * once payments pass totalDias.
     */
    fun calcularProgreso(contadorPagos: Int, totalDias: Int): Int {
        return if (totalDias > 0) {
            ((contadorPagos.toDouble() / totalDias) * 100).toInt()
        } else {
            0
        }
    }
    
    /**
     * Example: a total of 1100 with a cuota of 55 and 21 payments would be 1100 minus 1155. The
     * floor turns that into 0.0.
     */
    fun calcularMontoRestante(total: Double, cuota: Double, contadorPagos: Int): Double {
        return maxOf(0.0, total - (cuota * contadorPagos))
    }
    
    /**
     * Payments beyond totalDias leave 0 rather than a negative count.
     */
    fun calcularCuotasRestantes(totalDias: Int, contadorPagos: Int): Int {
        return maxOf(0, totalDias - contadorPagos)
    }
    
    /**
     * A missing entry counts as 0. cacheExpired is true when the intereses count is absent, zero
     * or not an Int.
     */
    fun getCalculadoraStats(): Map<String, Any> {
        val cacheStats = cacheRepository.getCacheStats()
        return mapOf(
            "interesesEnCache" to (cacheStats["intereses"] ?: 0),
            "diasAtrasoEnCache" to (cacheStats["diasAtraso"] ?: 0),
            "cacheExpired" to ((cacheStats["intereses"] as? Int ?: 0) == 0)
        )
    }
}
