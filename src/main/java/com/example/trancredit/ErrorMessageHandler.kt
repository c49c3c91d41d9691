package com.example.trancredit

/**
 * Handler para mensajes relacionados con errores
 */
suspend fun errorMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleErrorMessage(message)
}
