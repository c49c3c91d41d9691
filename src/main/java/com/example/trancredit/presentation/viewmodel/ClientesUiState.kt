package com.example.trancredit.presentation.viewmodel

import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Cliente

/**
 * Immutable UI state for the clients screen. Every field has a default, so ClientesUiState() is an
 * idle, empty state; change fields with copy().
 */
data class ClientesUiState(
    val isLoading: Boolean = false,           // Controla el loading general clientes
    val isAddingCliente: Boolean = false,            // Controla el loading al agregar cliente
    val addSuccess: Boolean = false,     // Indica si se agregó bien
    val clientes: List<Cliente> = emptyList(),// Lista de clientes
    val estadisticas: Map<String, Any> = emptyMap(), // Resumen
    val localidades: List<String> = emptyList(),     // Para los filtros
    // Estado de Usuario
    val usuario: UsuarioLogueado? = null,
    val clienteSeleccionado: Cliente? = null,
    val terminoBusqueda: String = "",
    val localidadFiltrada: String = "",
    val errorMessage: String = "",
)
