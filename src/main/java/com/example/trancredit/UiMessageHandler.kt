package com.example.trancredit

/**
 * Handlers predefinidos para tipos específicos de mensajes
 */

/**
 * Handler para mensajes relacionados con UI
 */
suspend fun uiMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleUIMessage(message)
}
