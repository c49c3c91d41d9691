package com.example.trancredit

// Eventos de seguridad ordenados por el timestamp de su auditoría, más recientes primero
internal val SECURITY_EVENT_DESCENDING_COMPARATOR =
    compareByDescending<AuditManager.SecurityEvent> { it.auditLog.timestamp }
