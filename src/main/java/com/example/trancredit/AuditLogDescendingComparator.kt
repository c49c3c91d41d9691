package com.example.trancredit

// Orden descendente por timestamp, del más reciente al más antiguo
internal val AUDIT_LOG_DESCENDING_COMPARATOR =
    compareByDescending<AuditManager.AuditLog> { it.timestamp }
