/*
 * Holds the loan screen's state for the UI as one immutable PrestamosUiState in a StateFlow. Each
 * public action launches a coroutine in viewModelScope, calls PrestamosService, and swaps in a
 * copied state. Loading, searching and filtering set isLoading and replace the prestamos list on
 * success. On any exception they put a message in error and leave the earlier list in place. The
 * usuario stored by setUsuario is what actualizarContadorPagos reloads with after a successful
 * update, so setUsuario has to run first for that reload to carry a user. An empty error string
 * means there is no error.
 */
package com.example.trancredit.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.domain.service.PrestamosService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para la gestión completa de préstamos
 */
class PrestamosViewModel(
    private val prestamosService: PrestamosService
) : ViewModel() {
    
    /**
     * Every method writes this backing state through copy(), so any field not named in a copy
     * keeps its previous value.
     */
    private val _uiState = MutableStateFlow(PrestamosUiState())
    val uiState: StateFlow<PrestamosUiState> = _uiState.asStateFlow()
    
    /**
     * Cargar todos los préstamos del usuario
     */
    fun cargarPrestamos(usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            // Clearing error here removes a message left by an earlier failed action before the
            // new load starts.
            _uiState.value = _uiState.value.copy(isLoading = true, error = "")
            
            try {
                // Carga de préstamos y luego de sus estadísticas
                val prestamos = prestamosService.obtenerPrestamos(usuario)
                // Statistics are fetched only after the list call returns. If either call throws,
                // the catch keeps the old prestamos and estadisticas and only sets the error.
                val estadisticas = prestamosService.obtenerEstadisticasPrestamos(usuario)
                
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    prestamos = prestamos,
                    estadisticas = estadisticas,
                    error = ""
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error cargando préstamos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Actualizar contador de pagos
     */
    fun actualizarContadorPagos(prestamoId: String, nuevoContador: Int, diasPrestamo: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isRefreshing = true)
            
            try {
                val exito = prestamosService.actualizarContadorPagos(prestamoId, nuevoContador, diasPrestamo)
                
                // On success, isRefreshing drops to false first. cargarPrestamos then launches its
                // own coroutine, so isLoading, not isRefreshing, covers the reload.
                if (exito) {
                    _uiState.value = _uiState.value.copy(isRefreshing = false)
                    // Recargar préstamos después de actualización
                    cargarPrestamos(_uiState.value.usuario)
                } else {
                    // A false result from the service gives this fixed message with no detail,
                    // unlike the exception path below.
                    _uiState.value = _uiState.value.copy(
                        isRefreshing = false,
                        error = "Error actualizando contador de pagos"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isRefreshing = false,
                    error = "Error actualizando contador: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Buscar préstamos por criterio
     */
    fun buscarPrestamos(criterio: String, usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            try {
                val prestamosFiltrados = prestamosService.buscarPrestamos(criterio, usuario)
                
                // criterioBusqueda is recorded only when the search succeeds, so after a failure
                // the state still holds the previous criterion.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    prestamos = prestamosFiltrados,
                    criterioBusqueda = criterio
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error buscando préstamos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Filtrar por estado
     */
    fun filtrarPrestamosPorEstado(estado: PrestamoEstado, usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            
            try {
                val prestamosFiltrados = when (estado) {
                    PrestamoEstado.TODOS -> prestamosService.obtenerPrestamos(usuario)
                    PrestamoEstado.ACTIVOS -> prestamosService.obtenerPrestamosActivos(usuario)
                    PrestamoEstado.FINALIZADOS -> prestamosService.obtenerPrestamosFinalizados(usuario)
                    PrestamoEstado.CON_ATRASO -> prestamosService.obtenerPrestamosConAtraso(usuario)
                }
                
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    prestamos = prestamosFiltrados,
                    filtroEstado = estado
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Error filtrando préstamos: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Refrescar datos limpiando la caché
     */
    fun refrescarPrestamos(usuario: UsuarioLogueado?) {
        // The cache is cleared synchronously, before cargarPrestamos launches its coroutine, so
        // the reload's service calls run after the clearing.
        prestamosService.limpiarCache()
        cargarPrestamos(usuario)
    }
    
    /**
     * Limpiar errores
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = "")
    }
    
    /**
     * Actualizar información del usuario
     */
    fun setUsuario(usuario: UsuarioLogueado?) {
        // This only stores the user and loads nothing. actualizarContadorPagos reads it later for
        // its reload.
        _uiState.value = _uiState.value.copy(usuario = usuario)
    }
}
