package com.example.trancredit.presentation.viewmodel

import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Prestamo

/**
 * Estado UI para la pantalla de préstamos
 */
data class PrestamosUiState(
    // === ESTADOS DE CARGA ===
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    
    // === DATOS Y USUARIO ===
    val prestamos: List<Prestamo> = emptyList(),
    val estadisticas: Map<String, Any> = emptyMap(),
    val usuario: UsuarioLogueado? = null,
    
    // === FILTROS Y BÚSQUEDA ===
    val criterioBusqueda: String = "",
    val filtroEstado: PrestamoEstado = PrestamoEstado.TODOS,
    
    // === ERROR ===
    val error: String = "",
)
