package com.example.trancredit

/**
 * Handler para mensajes relacionados con red
 */
suspend fun networkMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleNetworkMessage(message)
}
