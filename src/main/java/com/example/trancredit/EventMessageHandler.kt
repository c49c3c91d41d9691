package com.example.trancredit

/**
 * Handler para mensajes relacionados con eventos
 */
suspend fun eventMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleEventMessage(message)
}
