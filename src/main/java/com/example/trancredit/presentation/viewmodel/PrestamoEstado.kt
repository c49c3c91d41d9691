package com.example.trancredit.presentation.viewmodel

/**
 * Estados de préstamos para filtrado
 */
enum class PrestamoEstado {
    TODOS,              // Mostrar todos los préstamos
    ACTIVOS,            // Solo préstamos activos
    FINALIZADOS,        // Solo préstamos finalizados
    CON_ATRASO          // Solo préstamos con cuota en atraso
}
