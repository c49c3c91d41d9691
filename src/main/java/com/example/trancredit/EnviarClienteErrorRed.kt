package com.example.trancredit

/**
 * Función auxiliar para notificar error de red en envío de cliente
 * @param e Excepción generada
 * @param onResult Callback con el resultado
 */
internal fun notificarErrorEnvioCliente(e: Exception, onResult: (Boolean, String) -> Unit) {
    // ErrorHandler supplies the message text; the result is always false.
    onResult(false, ErrorHandler.handleNetworkError(e, "envío de cliente"))
}
