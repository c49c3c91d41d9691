/*
 * Turns loan inputs into one CalculadoraUiState and publishes it through a read-only StateFlow.
 * Each asynchronous action starts a coroutine in viewModelScope and hands validation and
 * arithmetic to CalculadoraService. It then writes back a copy of the latest state with only its
 * own fields changed. The other methods pass straight through to the service and never touch
 * state. Because every write copies the current value, results from earlier calls, such as
 * diasAtraso or interesPorDias, stay until they are overwritten or resetCalculadora runs.
 */
package com.example.trancredit.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.trancredit.domain.service.CalculadoraService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para cálculos financieros de préstamos
 * Gestiona el estado y lógica de la pantalla de calculadora
 */
class CalculadoraViewModel(
    private val calculadoraService: CalculadoraService
) : ViewModel() {

    /**
     * This is the only writable holder of the state. Every update replaces the value with a new
     * copied object, so collectors of uiState see each change.
     */
    private val _uiState = MutableStateFlow(CalculadoraUiState())
    val uiState: StateFlow<CalculadoraUiState> = _uiState.asStateFlow()

    /**
     * Calcula un préstamo completo con todos los valores
     */
    fun calcularPrestamo(monto: String, dias: String) {
        viewModelScope.launch {
            // Clears any earlier error before validating so an old message does not remain shown.
            // Every exit path below sets isLoading back to false.
            _uiState.value = _uiState.value.copy(isLoading = true, error = "")

            try {
                // Validaciones
                if (!calculadoraService.esMontoValido(monto)) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Monto inválido"
                    )
                    // return@launch ends only the coroutine. The outer function has already
                    // returned, and the loading flag was turned off just above.
                    return@launch
                }

                if (!calculadoraService.sonDiasValidos(dias)) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Días inválidos"
                    )
                    return@launch
                }

                // Cálculos
                val montoNumerico = monto.replace(",", ".").toDouble()
                // Parsing happens only after both service checks pass. If parsing still throws,
                // the catch block reports it and clears isLoading.
                val diasNumericos = dias.toInt()

                val interes = calculadoraService.calcularInteres(montoNumerico, diasNumericos)

                // A null interest means the service produced no rate for this term. The message
                // quotes the raw dias text the user entered.
                if (interes == null) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "No se pudo calcular el interés para $dias días"
                    )
                    return@launch
                }

                // The steps must run in order: total needs the computed interest, and cuota is
                // derived from that total and the number of days.
                val total = calculadoraService.calcularTotal(montoNumerico, interes)
                val cuota = calculadoraService.calcularCuota(total, diasNumericos)

                // The input strings are stored only when the calculation succeeds. A failed
                // attempt keeps the previous monto and dias.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    monto = monto,
                    dias = dias,
                    interes = interes,
                    total = total,
                    cuota = cuota,
                    error = ""
                )

            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error calculando préstamo: ${e.message}"
                )
            }
        }
    }

    /**
     * Obtiene tasa de interés para un plazo específico
     */
    fun obtenerInteresPorDias(dias: Int) {
        // Does not set isLoading, so it never changes the loading indicator. On failure the
        // previous interesPorDias value is left in place.
        viewModelScope.launch {
            try {
                val interes = calculadoraService.obtenerInteresPorDias(dias)
                _uiState.value = _uiState.value.copy(interesPorDias = interes)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    error = "Error obteniendo interés: ${e.message}"
                )
            }
        }
    }

    /**
     * Calcula días de atraso de un préstamo
     */
    fun calcularDiasAtraso(fechaInicio: String, contadorPagos: Int, estadoPrestamo: String = "Activo") {
        // Unlike calcularPrestamo, this does not clear error first. An earlier error message can
        // therefore remain next to a new diasAtraso.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                val diasAtraso = calculadoraService.calcularDiasAtraso(
                    fechaInicio = fechaInicio,
                    contadorPagos = contadorPagos,
                    estadoPrestamo = estadoPrestamo
                )

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    diasAtraso = diasAtraso
                )

            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error calculando días de atraso: ${e.message}"
                )
            }
        }
    }

    /**
     * Formatea moneda con formato apropiado
     */
    fun formatearMoneda(valor: String): String {
        // Kotlin picks between this overload and the Double one by the argument's static type.
        return calculadoraService.formatearMoneda(valor)
    }

    /**
     * Formatea moneda desde Double
     */
    fun formatearMoneda(valor: Double): String {
        return calculadoraService.formatearMoneda(valor)
    }

    /**
     * Valida si un monto es válido
     */
    fun esMontoValido(monto: String): Boolean {
        return calculadoraService.esMontoValido(monto)
    }

    /**
     * Valida si días son válidos
     */
    fun sonDiasValidos(dias: String): Boolean {
        return calculadoraService.sonDiasValidos(dias)
    }

    /**
     * Calcula progreso de pago
     */
    fun calcularProgreso(contadorPagos: Int, totalDias: Int): Int {
        return calculadoraService.calcularProgreso(contadorPagos, totalDias)
    }

    /**
     * Calcula monto restante por pagar
     */
    fun calcularMontoRestante(total: Double, cuota: Double, contadorPagos: Int): Double {
        return calculadoraService.calcularMontoRestante(total, cuota, contadorPagos)
    }

    /**
     * Calcula cuotas restantes
     */
    fun calcularCuotasRestantes(totalDias: Int, contadorPagos: Int): Int {
        return calculadoraService.calcularCuotasRestantes(totalDias, contadorPagos)
    }

    /**
     * Limpia el error
     */
    fun clearError() {
        // Resets only the error text. The calculated results and inputs stay as they are.
        _uiState.value = _uiState.value.copy(error = "")
    }

    /**
     * Limpia el estado de la calculadora
     */
    fun resetCalculadora() {
        // Replaces the whole state with defaults, including isLoading. A coroutine that is still
        // running can later write its result on top of this reset.
        _uiState.value = CalculadoraUiState()
    }

    /**
     * Actualiza los valores de entrada
     */
    fun setValores(monto: String, dias: String) {
        // Does not recalculate anything. The interes, total and cuota fields keep their last
        // computed values and may no longer match these inputs.
        _uiState.value = _uiState.value.copy(
            monto = monto,
            dias = dias
        )
    }
}
