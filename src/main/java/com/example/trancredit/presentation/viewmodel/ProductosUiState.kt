package com.example.trancredit.presentation.viewmodel

import com.example.trancredit.data.models.Producto

/**
 * Estado UI para la pantalla de productos
 */
data class ProductosUiState(
    val isLoading: Boolean = false,
    val productos: List<Producto> = emptyList(),
    val productosFiltrados: List<Producto> = emptyList(),
    val categorias: List<String> = emptyList(),
    val productoSeleccionado: Producto? = null,
    val criterio: String = "",
    val categoriaSeleccionada: String = "",
    val error: String = ""
)
