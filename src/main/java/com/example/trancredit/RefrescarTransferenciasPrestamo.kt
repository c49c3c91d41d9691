/*
 * Re-fetches transfers from Google Sheets, replaces TransferenciasCache with the result and shows
 * only the given loan's transfers. isRefreshing is raised first and cleared in finally, so it
 * never stays true after an error.
 */
package com.example.trancredit

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun refrescarTransferenciasPrestamo(
    prestamo: Prestamo,
    isRefreshing: MutableState<Boolean>,
    transferencias: MutableState<List<Transferencia>>
) {
    try {
        isRefreshing.value = true
        // Passes true to cargarTransferenciasDesdeGoogleSheets, unlike the other two callers,
        // which call it with no arguments.
        val todasLasTransferencias = cargarTransferenciasDesdeGoogleSheets(true)
        TransferenciasCache.set(todasLasTransferencias)

        val transferenciasFiltradas = todasLasTransferencias.filter { it.prestamoId == prestamo.id }
        transferencias.value = transferenciasFiltradas

        Log.d(
            "TransferenciasModal",
            "Transferencias actualizadas desde Google Sheets: ${transferenciasFiltradas.size} transferencias del cliente ${prestamo.clienteCuil} de ${todasLasTransferencias.size} total"
        )
    } catch (e: Exception) {
        Log.e("TransferenciasModal", "Error actualizando transferencias: ${e.message}")
    } finally {
        isRefreshing.value = false
    }
}
