package com.example.trancredit

/**
 * Handler para mensajes relacionados con datos
 */
suspend fun dataMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleDataMessage(message)
}
