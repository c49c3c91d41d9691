/*
 * Shows the chosen client's name and surname, or a prompt to choose one. Reading the state's value
 * here recomposes the text when the selection changes.
 */
package com.example.trancredit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Texto del botón de cliente: el cliente elegido, o la invitación a elegir uno.
 */
@Composable
fun TextoBotonCliente(clienteSeleccionado: MutableState<Cliente?>) {
    val cliente = clienteSeleccionado.value
    Text(if (cliente != null) "${cliente.nombre} ${cliente.apellido}" else "Seleccionar cliente")
}
