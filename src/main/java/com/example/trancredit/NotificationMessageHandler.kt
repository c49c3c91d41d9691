package com.example.trancredit

/**
 * Handler para mensajes relacionados con notificaciones
 */
suspend fun notificationMessageHandler(message: CommunicationManager.Message): Boolean {
    return CommunicationManager.handleNotificationMessage(message)
}
