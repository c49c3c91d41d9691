/*
 * Keeps the client screen's state in a single StateFlow and updates it from ClientesService calls
 * run in viewModelScope. Each loading action launches a coroutine that sets a busy flag, calls the
 * service, and then copies either the results or an error message into the state. The user stored
 * by setUsuario is the one agregarCliente passes to cargarClientes after a successful add.
 * addSuccess and clienteSeleccionado stay set until resetAddSuccess or clearClienteSeleccionado
 * resets them.
 */
package com.example.trancredit.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.models.Cliente
import com.example.trancredit.domain.service.ClientesService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ClientesViewModel(
    private val clientesService: ClientesService
) : ViewModel() {

    /**
     * Every update below builds a copy of the current value, so any field an action does not name
     * keeps its previous value. Only this class can write the state, because outside callers see
     * just the read-only uiState.
     */
    private val _uiState = MutableStateFlow(ClientesUiState())
    val uiState: StateFlow<ClientesUiState> = _uiState.asStateFlow()

    /**
     * The three service calls run one after another. If any of them throws, none of the results
     * are stored, and the previous lists remain alongside the new error message.
     */
    fun cargarClientes(usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            // The old error is cleared up front, so a message left over from an earlier failure
            // does not show during a new load.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = "")
            try {
                val clientes = clientesService.obtenerClientes(usuario)
                val estadisticas = clientesService.obtenerEstadisticasClientes(usuario)
                val localidades = clientesService.obtenerLocalidades(usuario)
                _uiState.value = _uiState.value.copy(
                    clientes = clientes,
                    estadisticas = estadisticas,
                    localidades = localidades,
                    isLoading = false,
                    errorMessage = ""
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Error cargando clientes: ${e.message}",
                    isLoading = false
                )
            }
        }
    }

    /**
     * Uses its own isAddingCliente flag instead of isLoading, so the list's loading indicator and
     * the add form's busy state stay separate.
     */
    fun agregarCliente(cliente: Cliente) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isAddingCliente = true, errorMessage = "")
            try {
                // 1. Validar campos localmente
                val (esValido, errorValidacion) = clientesService.validarCliente(cliente)
                if (!esValido) {
                    _uiState.value = _uiState.value.copy(isAddingCliente = false, errorMessage = errorValidacion)
                    // Only exits this coroutine, so the service add is skipped when validation
                    // fails and errorValidacion is shown.
                    return@launch
                }

                // 2. Intentar agregar
                val exito = clientesService.agregarCliente(cliente)
                if (exito) {
                    _uiState.value = _uiState.value.copy(isAddingCliente = false, addSuccess = true, errorMessage = "")
                    // cargarClientes launches a separate coroutine, so this one ends without
                    // waiting for the refresh. The user passed here is the stored one, which is
                    // null if setUsuario was never called.
                    cargarClientes(_uiState.value.usuario) // refrescar lista
                } else {
                    // 3. Si falla → datos duplicados
                    _uiState.value = _uiState.value.copy(
                        isAddingCliente = false,
                        errorMessage = "⚠️ Este correo o CUIL ya se encuentra registrado en el sistema. " +
                                "Si olvidó su clave, contáctese con su representante de zona para que le brinde su clave."

                    )
                }

            } catch (e: Exception) {
                // 4. Cualquier otro error inesperado
                _uiState.value = _uiState.value.copy(
                    isAddingCliente = false,
                    errorMessage = "Error agregando cliente: ${e.message}"
                )
            }
        }
    }

    fun buscarClientes(criterio: String, usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // terminoBusqueda records the criterion that produced the list now shown.
                val clientes = clientesService.buscarClientes(criterio, usuario)
                _uiState.value = _uiState.value.copy(
                    clientes = clientes,
                    isLoading = false,
                    terminoBusqueda = criterio
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Error buscando clientes: ${e.message}"
                )
            }
        }
    }

    /**
     * Only the client list is replaced by the filtered one. estadisticas and localidades keep the
     * values from the last full load.
     */
    fun filtrarClientesPorLocalidad(localidad: String, usuario: UsuarioLogueado?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val clientes = clientesService.obtenerClientesPorLocalidad(localidad, usuario)
                _uiState.value = _uiState.value.copy(
                    clientes = clientes,
                    isLoading = false,
                    localidadFiltrada = localidad
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Error filtrando clientes: ${e.message}"
                )
            }
        }
    }

    fun obtenerClientePorCuil(cuil: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // The result goes to clienteSeleccionado and leaves the client list untouched.
                val cliente = clientesService.obtenerClientePorCuil(cuil)
                _uiState.value = _uiState.value.copy(
                    clienteSeleccionado = cliente,
                    isLoading = false
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Error obteniendo cliente: ${e.message}"
                )
            }
        }
    }

    fun refrescarClientes(usuario: UsuarioLogueado?) {
        // The cache clear runs synchronously, before cargarClientes launches its load.
        clientesService.limpiarCache()
        cargarClientes(usuario)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = "")
    }

    fun resetAddSuccess() {
        _uiState.value = _uiState.value.copy(addSuccess = false)
    }

    /**
     * Only stores the user and starts no load. This stored value is what a successful add uses for
     * its refresh.
     */
    fun setUsuario(usuario: UsuarioLogueado?) {
        _uiState.value = _uiState.value.copy(usuario = usuario)
    }

    fun clearClienteSeleccionado() {
        _uiState.value = _uiState.value.copy(clienteSeleccionado = null)
    }
}
