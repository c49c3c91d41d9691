/*
 * Computes a loan installment from text states that it shares with the add-loan form. It parses
 * the amount and the days, looks up the rate for that term with obtenerInteresPorDias, and writes
 * the formatted installment and total back into the cuota and total states. isCalculatingCuota
 * acts as a busy flag. Invalid input, a missing rate or any exception leave cuota and total empty,
 * and callers treat that as "no installment computed".
 */
package com.example.trancredit

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps references to the caller's MutableState objects, so every write made here is seen right
 * away by the composables that read those states.
 */
class CalcularCuota(
    private val monto: MutableState<String>,
    private val dias: MutableState<String>,
    private val isCalculatingCuota: MutableState<Boolean>,
    private val cuota: MutableState<String>,
    private val total: MutableState<String>
) {
    suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            // Both separators are stripped before parsing, so "1.500.000" becomes 1500000.
            val montoLimpio = monto.value.replace(".", "").replace(",", "")
            val montoVal = montoLimpio.toDoubleOrNull()
            // toIntOrNull rejects a fractional day count such as "10.5", which then counts as
            // invalid input.
            val diasVal = dias.value.toIntOrNull()
            
            Log.d("CalcularCuota", "=== INICIANDO CÁLCULO ===")
            Log.d("CalcularCuota", "Monto original: '${monto.value}' -> Limpio: '$montoLimpio' -> Valor: $montoVal")
            Log.d("CalcularCuota", "Días original: '${dias.value}' -> Valor: $diasVal")
            
            // Both values must parse and be positive; diasVal > 0 keeps the per-day division below
            // from dividing by zero.
            if (montoVal != null && diasVal != null && montoVal > 0.0 && diasVal > 0) {
                // Set only once the input is valid; every exit path below resets it to false.
                isCalculatingCuota.value = true
                
                // The returned rate is a fraction of the amount, not a percentage, as the
                // multiplication below and the ×100 in the log show.
                val interes = obtenerInteresPorDias(diasVal)
                Log.d("CalcularCuota", "Interés obtenido: $interes")
                
                // With no rate for this term, both results are cleared rather than left from a
                // previous calculation.
                if (interes == null) {
                    Log.w("CalcularCuota", "No se encontró interés para $diasVal días")
                    cuota.value = ""
                    total.value = ""
                    isCalculatingCuota.value = false
                    return
                }
                
                // Cálculo de la cuota:
                // 1. Interés total = monto * interes
                val interesTotal = montoVal * interes
                
                // 2. Valor cuota = (monto + interés total) / días
                val valorCuota = (montoVal + interesTotal) / diasVal
                
                // 3. Monto total = monto + interés total
                val montoTotal = montoVal + interesTotal
                
                Log.d("CalcularCuota", "=== CÁLCULO DETALLADO ===")
                Log.d("CalcularCuota", "Monto: $montoVal")
                Log.d("CalcularCuota", "Días: $diasVal")
                // toInt truncates the percentage, so 0.155 logs as 15%.
                Log.d("CalcularCuota", "Interés: $interes (${(interes * 100).toInt()}%)")
                Log.d("CalcularCuota", "Interés total: $montoVal * $interes = $interesTotal")
                Log.d("CalcularCuota", "Valor cuota: ($montoVal + $interesTotal) / $diasVal = $valorCuota")
                Log.d("CalcularCuota", "Monto total: $montoVal + $interesTotal = $montoTotal")
                // formatearMoneda is called here only for the log. The stored values are formatted
                // again below from the same numbers.
                Log.d("CalcularCuota", "Cuota formateada: ${formatearMoneda(valorCuota)}")
                Log.d("CalcularCuota", "=== FIN CÁLCULO ===")
                
                // Example: monto 100000, interes 0.2 and 20 days give cuota 6000 and total 120000.
                cuota.value = formatearMoneda(valorCuota)
                total.value = formatearMoneda(montoTotal)
                isCalculatingCuota.value = false
            } else {
                // Reached when either value fails to parse or is zero or negative. For example,
                // "0" days or an empty amount both land here and clear the outputs.
                Log.w("CalcularCuota", "Valores inválidos: montoVal=$montoVal, diasVal=$diasVal")
                cuota.value = ""
                total.value = ""
                isCalculatingCuota.value = false
            }
        } catch (e: Exception) {
            // Any failure clears both outputs and the busy flag, the same as the invalid-input
            // branch.
            Log.e("CalcularCuota", "Error en cálculo: ${e.message}", e)
            cuota.value = ""
            total.value = ""
            isCalculatingCuota.value = false
        }
    }
}
