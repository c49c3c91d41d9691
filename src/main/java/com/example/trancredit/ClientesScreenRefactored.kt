/*
 * Shows clients for the layout backed by ClientesViewModel. All displayed state comes from
 * uiState. Search, refresh, locality filter, add and select are each a single call on the view
 * model, and the user is passed wherever visibility depends on it. EncabezadoConBusqueda draws the
 * shared header. An inline six-field form builds a new Cliente. Tapping a card asks the view model
 * to load that client into clienteSeleccionado, and the detail dialog opens from that value.
 */
package com.example.trancredit

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.trancredit.data.models.Cliente
import com.example.trancredit.presentation.viewmodel.ClientesViewModel

/**
 * Clientes de MainActivityRefactored: lista, búsqueda, filtro por localidad, detalle y alta.
 */
@Composable
fun ClientesScreenRefactored(
    navController: NavHostController,
    viewModel: ClientesViewModel,
    usuario: UsuarioLogueado?
) {
    // collectAsState recomposes the list whenever the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    var busqueda by remember { mutableStateOf("") }
    var mostrarAlta by remember { mutableStateOf(false) }
    // campos and valores are matched by index, and Agregar reads valores[0] as nombre through
    // valores[5] as localidad. Both lists must keep the same order and length.
    val campos = listOf("Nombre", "Apellido", "CUIL", "Mail", "Clave", "Localidad")
    // mutableStateListOf makes each edit recompose the field. remember keeps the typed values when
    // the form is hidden and shown again.
    val valores = remember { mutableStateListOf("", "", "", "", "", "") }

    // agregarCliente recarga con el usuario guardado en el view model
    LaunchedEffect(usuario) {
        viewModel.setUsuario(usuario)
        // The effect is keyed on usuario, so the list reloads for a new user whenever that value
        // changes.
        viewModel.cargarClientes(usuario)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The header, chips, form and error all share one lazy item, so they scroll away together
        // with the list.
        item {
            // The header's error argument is an empty string, so the header never shows an error.
            // uiState.errorMessage is shown further down instead.
            EncabezadoConBusqueda("Clientes", navController, uiState.isLoading, "",
                "Buscar cliente", busqueda, { busqueda = it }, { viewModel.buscarClientes(busqueda, usuario) }, { viewModel.refrescarClientes(usuario) })
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per locality from uiState. The chip equal to localidadFiltrada shows as
                // selected, and tapping any chip sends its locality and the user to the view
                // model.
                uiState.localidades.forEach { localidad ->
                    FilterChip(
                        selected = localidad == uiState.localidadFiltrada,
                        onClick = { viewModel.filtrarClientesPorLocalidad(localidad, usuario) },
                        label = { Text(localidad) }
                    )
                }
            }
            // Toggles the form on each tap. Hiding the form keeps the typed values.
            OutlinedButton(onClick = { mostrarAlta = !mostrarAlta }, modifier = Modifier.fillMaxWidth()) {
                Text("Nuevo cliente")
            }
            if (mostrarAlta) {
                campos.forEachIndexed { i, campo ->
                    OutlinedTextField(
                        value = valores[i],
                        onValueChange = { valores[i] = it },
                        label = { Text(campo) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Disabled while an add is in progress. resetAddSuccess runs before the new
                // request so that the previous success message does not stay on screen.
                Button(
                    enabled = !uiState.isAddingCliente,
                    onClick = {
                        viewModel.resetAddSuccess()
                        viewModel.agregarCliente(
                            Cliente(
                                nombre = valores[0], apellido = valores[1], cuil = valores[2],
                                mail = valores[3], clave = valores[4], localidad = valores[5]
                            )
                        )
                    }
                ) { Text("Agregar") }
                // The progress bar and the success text depend only on uiState, so they show only
                // while the form is open.
                if (uiState.isAddingCliente) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (uiState.addSuccess) Text("Cliente agregado", color = MaterialTheme.colorScheme.primary)
            }
            if (uiState.errorMessage.isNotEmpty()) {
                Text(uiState.errorMessage, color = MaterialTheme.colorScheme.error)
            }
        }
        // A click only asks the view model for the client by CUIL. The dialog below opens once
        // uiState.clienteSeleccionado is set.
        items(uiState.clientes) { cliente ->
            Card(modifier = Modifier.fillMaxWidth().clickable { viewModel.obtenerClientePorCuil(cliente.cuil) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(cliente.getNombreCompleto(), style = MaterialTheme.typography.titleMedium)
                    Text("CUIL: ${cliente.cuilFormateado()} · ${cliente.localidad}")
                }
            }
        }
    }

    // Dismissing and Cerrar both call clearClienteSeleccionado, and clearing that value is what
    // removes the dialog.
    uiState.clienteSeleccionado?.let { cliente ->
        AlertDialog(
            onDismissRequest = { viewModel.clearClienteSeleccionado() },
            confirmButton = { TextButton(onClick = { viewModel.clearClienteSeleccionado() }) { Text("Cerrar") } },
            title = { Text(cliente.getNombreCompleto()) },
            text = {
                Column {
                    Text("CUIL: ${cliente.cuilFormateado()}")
                    Text("Mail: ${cliente.mail}")
                    Text("Localidad: ${cliente.localidad}")
                    // Phone and address are optional and get a line only when they are not blank.
                    if (cliente.telefono.isNotBlank()) Text("Teléfono: ${cliente.telefono}")
                    if (cliente.direccion.isNotBlank()) Text("Dirección: ${cliente.direccion}")
                }
            }
        )
    }
}

/**
 * Cabecera de las listas del layout refactorizado: volver, título, carga, error, búsqueda y sus
 * botones Buscar y Refrescar.
 */
@Composable
internal fun EncabezadoConBusqueda(
    titulo: String,
    navController: NavHostController,
    cargando: Boolean,
    error: String,
    etiqueta: String,
    busqueda: String,
    onBusqueda: (String) -> Unit,
    onBuscar: () -> Unit,
    onRefrescar: () -> Unit
) {
    // Emits its children with no wrapping container, so the calling layout arranges them.
    Row {
        TextButton(onClick = { navController.popBackStack() }) { Text("Volver") }
        Text(titulo, style = MaterialTheme.typography.headlineSmall)
    }
    // The progress bar and the error line appear only when the caller passes true or a non-empty
    // message.
    if (cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    // The field holds no state of its own: its text comes from busqueda, and each keystroke goes
    // back through onBusqueda.
    OutlinedTextField(
        value = busqueda,
        onValueChange = onBusqueda,
        label = { Text(etiqueta) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // Buscar and Refrescar only invoke the callbacks. The caller decides what text and user they
    // use.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onBuscar) { Text("Buscar") }
        Button(onClick = onRefrescar) { Text("Refrescar") }
    }
}
