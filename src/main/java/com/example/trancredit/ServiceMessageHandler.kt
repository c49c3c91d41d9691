package com.example.trancredit

/**
 * Handler para mensajes relacionados con servicios
 */
suspend fun serviceMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleServiceMessage(message)
}
