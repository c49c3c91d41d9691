/*
 * Fetches all transfers from Google Sheets, caches the full list in TransferenciasCache, and
 * publishes to Compose state only those whose prestamoId matches the given loan. On failure the
 * error is logged and the displayed list keeps its previous value.
 */
package com.example.trancredit

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun cargarTransferenciasPrestamo(
    prestamo: Prestamo,
    cachedTransferencias: List<Transferencia>?,
    isLoadingTransferencias: MutableState<Boolean>,
    transferencias: MutableState<List<Transferencia>>,
    isLoading: MutableState<Boolean>
) {
    try {
        isLoadingTransferencias.value = true
        // Cargar desde Google Sheets
        val transferenciasCargadas = cargarTransferenciasDesdeGoogleSheets()
        // Actualizar el caché global
        TransferenciasCache.set(transferenciasCargadas)
        
        // Filtrar solo las transferencias del préstamo actual
        val transferenciasFiltradas = transferenciasCargadas.filter { it.prestamoId == prestamo.id }
        // For example, if 3 of 40 fetched transfers match, the UI shows 3 while the cache holds
        // all 40.
        transferencias.value = transferenciasFiltradas
        Log.d("TransferenciasModal", "Transferencias filtradas para cliente ${prestamo.clienteCuil}: ${transferenciasFiltradas.size} de ${transferenciasCargadas.size} total")
    } catch (e: Exception) {
        Log.e("TransferenciasModal", "Error cargando transferencias desde Google Sheets: ${e.message}")
        if (cachedTransferencias == null) {
            isLoading.value = false
        }
    } finally {
        // Runs on success and on failure, so both loading flags end up false even when the fetch
        // throws.
        isLoadingTransferencias.value = false
        isLoading.value = false
    }
}
