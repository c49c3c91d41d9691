package com.example.trancredit

// Acciones de usuario ordenadas por el timestamp de su auditoría, más recientes primero
internal val USER_ACTION_DESCENDING_COMPARATOR =
    compareByDescending<AuditManager.UserAction> { it.auditLog.timestamp }
