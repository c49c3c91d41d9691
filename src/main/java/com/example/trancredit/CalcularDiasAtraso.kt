/*
 * Counts a loan's overdue days as the business days from its start date up to a reference date,
 * minus the payments made. The result is cached per start date and payment count.
 */
package com.example.trancredit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Días de atraso de un préstamo: los días hábiles desde fechaInicio (dd/MM/yyyy) hasta hoy, ambos
 * incluidos, sin sábados, domingos ni los feriados de FeriadosManager, menos los pagos
 * registrados; nunca menos de 0. Una fecha que no se puede leer da 0. El resultado queda en
 * DiasAtrasoCache por fecha de inicio y contador.
 */
suspend fun calcularDiasAtraso(fechaInicio: String, contadorPagos: Int, hoy: Date = Date()): Int {
    DiasAtrasoCache.get(fechaInicio, contadorPagos)?.let { return it }
    // With non-lenient parsing, an impossible day or month is rejected instead of rolling into the
    // next month, so such input returns 0.
    val formato = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false }
    val inicio = try { formato.parse(fechaInicio) } catch (e: Exception) { null } ?: return 0
    val dia = Calendar.getInstance().apply { time = inicio }
    var diasHabiles = 0
    // The start date parses to midnight, so the start day is counted, and so is hoy's own day
    // whenever hoy is not earlier than that midnight. A start date after hoy counts no days.
    while (!dia.time.after(hoy)) {
        val diaSemana = dia.get(Calendar.DAY_OF_WEEK)
        if (diaSemana != Calendar.SATURDAY && diaSemana != Calendar.SUNDAY && !FeriadosManager.esFeriado(formato.format(dia.time))) {
            diasHabiles++
        }
        dia.add(Calendar.DAY_OF_MONTH, 1)
    }
    // Example: 10 business days and 3 payments give 7. More payments than business days clamp to
    // 0.
    val diasAtraso = maxOf(0, diasHabiles - contadorPagos)
    DiasAtrasoCache.put(fechaInicio, contadorPagos, diasAtraso)
    return diasAtraso
}
