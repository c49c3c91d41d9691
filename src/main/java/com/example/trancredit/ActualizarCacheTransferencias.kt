/*
 * Reloads all transfers from Google Sheets into TransferenciasCache; any exception is logged and
 * swallowed, never rethrown.
 */
package com.example.trancredit

import android.util.Log

suspend fun actualizarCacheTransferencias() {
    try {
        val todasLasTransferencias = cargarTransferenciasDesdeGoogleSheets()
        TransferenciasCache.set(todasLasTransferencias)
    } catch (e: Exception) {
        Log.e("TransferenciasModal", "Error actualizando caché: ${e.message}")
    }
}
