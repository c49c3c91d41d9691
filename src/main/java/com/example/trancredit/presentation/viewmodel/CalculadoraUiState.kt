package com.example.trancredit.presentation.viewmodel

/**
 * Data class para el estado de la calculadora
 */
data class CalculadoraUiState(
    val isLoading: Boolean = false,
    val monto: String = "",
    val dias: String = "",
    val interes: Double = 0.0,
    val total: Double = 0.0,
    val cuota: Double = 0.0,
    val interesPorDias: Double? = null,
    val diasAtraso: Int = 0,
    val error: String = ""
)
