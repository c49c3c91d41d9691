package com.example.trancredit

/**
 * Función auxiliar para notificar error de red al obtener hora
 */
private fun notificarErrorObtencionHora(e: Exception, onResult: (Boolean, String) -> Unit) {
    // Same handling as send errors, labelled for time retrieval; always false.
    onResult(false, ErrorHandler.handleNetworkError(e, "obtención de hora"))
}
