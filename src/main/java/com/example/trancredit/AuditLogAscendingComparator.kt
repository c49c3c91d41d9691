package com.example.trancredit

// Orden ascendente por timestamp, usado al limpiar auditorías antiguas
internal val AUDIT_LOG_ASCENDING_COMPARATOR =
    compareBy<AuditManager.AuditLog> { it.timestamp }
