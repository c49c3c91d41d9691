package com.example.trancredit

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.trancredit.presentation.viewmodel.PrestamoEstado
import com.example.trancredit.presentation.viewmodel.PrestamosViewModel

/**
 * Préstamos de MainActivityRefactored: lista, búsqueda, filtro por estado, registro de pagos y
 * refresco.
 */
@Composable
fun PrestamosScreenRefactored(
    navController: NavHostController,
    viewModel: PrestamosViewModel,
    usuario: UsuarioLogueado?
) {
    val uiState by viewModel.uiState.collectAsState()
    var busqueda by remember { mutableStateOf(uiState.criterioBusqueda) }

    // actualizarContadorPagos recarga con el usuario guardado en el view model
    LaunchedEffect(usuario) {
        viewModel.setUsuario(usuario)
        viewModel.cargarPrestamos(usuario)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            EncabezadoConBusqueda("Préstamos", navController, uiState.isLoading || uiState.isRefreshing, uiState.error,
                "Buscar préstamo", busqueda, { busqueda = it }, { viewModel.buscarPrestamos(busqueda, usuario) }, { viewModel.refrescarPrestamos(usuario) })
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PrestamoEstado.entries.forEach { estado ->
                    FilterChip(
                        selected = estado == uiState.filtroEstado,
                        onClick = { viewModel.filtrarPrestamosPorEstado(estado, usuario) },
                        // TODOS -> "Todos", CON_ATRASO -> "Con atraso"
                        label = { Text(estado.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) }
                    )
                }
            }
        }
        items(uiState.prestamos) { prestamo ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(prestamo.clienteNombreCompleto, style = MaterialTheme.typography.titleMedium)
                    Text("Monto: ${prestamo.monto} · Cuota: ${prestamo.cuota} · ${prestamo.estado}")
                    Text("Pagos: ${prestamo.contadorPagos} de ${prestamo.dias}")
                    Button(
                        enabled = !uiState.isRefreshing,
                        onClick = {
                            viewModel.actualizarContadorPagos(prestamo.id, prestamo.contadorPagos + 1, prestamo.dias)
                        }
                    ) { Text("Registrar pago") }
                }
            }
        }
    }
}
