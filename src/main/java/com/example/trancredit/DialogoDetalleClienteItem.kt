/*
 * Renders a client's details and loan list as one lazy-list item, and drives dialogs and toggles
 * only through MutableState objects the caller owns. The invoke operator prints the client fields,
 * then shows one of three loan views: a loading message, an empty message, or active and finalized
 * groups split by estado. Before being counted or listed, finalized loans pass through
 * debeOcultarPrestamoFinalizado, which drops those finished more than 30 days ago. Add-loan
 * buttons and the password and role lines appear only for a logged-in administrator. Clicks never
 * open a dialog themselves; they write a flag, and for detail views also the selected loan, for
 * the caller to act on.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Every MutableState passed in belongs to the caller, so changes made here persist across
 * recompositions and are visible to the dialogs the caller draws from the same objects.
 */
internal class DialogoDetalleClienteItem(
    private val cliente: Cliente,
    private val usuarioActual: UsuarioLogueado?,
    private val scope: CoroutineScope,
    private val isLoadingPrestamos: MutableState<Boolean>,
    private val prestamosCliente: MutableState<List<Prestamo>>,
    private val mostrarAgregarPrestamoDialog: MutableState<Boolean>,
    private val mostrarPrestamoDetailDialog: MutableState<Boolean>,
    private val prestamoSeleccionado: MutableState<Prestamo?>,
    private val mostrarPrestamosFinalizados: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text("Nombre: " + cliente.nombre, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("Apellido: " + cliente.apellido, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("CUIL: " + cliente.cuil, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("Mail: " + cliente.mail, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("Celular: " + cliente.celular, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("Dirección: " + cliente.direccion, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        Text("Localidad: " + cliente.localidad, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
        ConsistentSpacer(SpacingSize.Small)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Préstamos:", color = Color(0xFFFF6B35), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The click only holds isLoadingPrestamos true for 500 ms, swapping the loan list for
            // the loading text during that time. It touches neither prestamosCliente nor any other
            // state.
            IconButton(
                onClick = {
                    scope.launch {
                        isLoadingPrestamos.value = true
                        // delay suspends the launched coroutine rather than the UI thread, so the
                        // screen keeps recomposing and shows the loading text meanwhile.
                        delay(500)
                        isLoadingPrestamos.value = false
                    }
                },
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Refresh, contentDescription = "Recargar préstamos")
            }
        }
        // Loading takes priority: while the flag is true the list is hidden even if
        // prestamosCliente already holds loans.
        if (isLoadingPrestamos.value) {
            Text("Cargando préstamos...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
        } else if (prestamosCliente.value.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sin préstamos asociados", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                // The null check lets Kotlin smart-cast usuarioActual, so esAdmin can be read
                // without a safe call. A null user is treated as a non-admin.
                if (usuarioActual != null && usuarioActual.esAdmin) {
                    Button(
                        onClick = { mostrarAgregarPrestamoDialog.value = true },
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B35))
                    ) {
                        Text("Agregar Préstamo")
                    }
                }
            }
        } else {
            // The comparison is exact and case-sensitive. Any estado other than "Finalizado",
            // including an unknown value or a different spelling, lands in the active group.
            val prestamosActivos = prestamosCliente.value.filter { it.estado != "Finalizado" }
            // A loan can be in neither group. For example, a loan marked "Finalizado" 40 days ago
            // is not active and is also filtered out here, so it is never shown.
            val prestamosFinalizados = prestamosCliente.value.filter {
                it.estado == "Finalizado" && !debeOcultarPrestamoFinalizado(it)
            }
            if (prestamosActivos.isNotEmpty()) {
                Text(
                    "Préstamos Activos:",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFF4CAF50),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                prestamosActivos.forEach { prestamo ->
                    Column(modifier = Modifier.padding(start = 16.dp, top = 4.dp)) {
                        Text(
                            "• Monto: $" + prestamo.monto + " | Cuota: $" + prestamo.cuota,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp
                        )
                        // Both writes happen in one click handler, so the next recomposition sees
                        // the open flag and the chosen loan together.
                        Button(
                            onClick = {
                                mostrarPrestamoDetailDialog.value = true
                                prestamoSeleccionado.value = prestamo
                            },
                            modifier = Modifier.fillMaxWidth().height(32.dp).padding(top = 2.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B35))
                        ) {
                            Text("Ver Detalle del Préstamo")
                        }
                    }
                }
            }
            // The header and count appear only if a finalized loan survives the 30-day filter.
            // When every finished loan is older, the whole section disappears.
            if (prestamosFinalizados.isNotEmpty()) {
                ConsistentSpacer(SpacingSize.Small)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the size after filtering. With three finalized loans, one of
                    // them older than 30 days, the header reads "(2)".
                    Text(
                        "Préstamos Finalizados (" + prestamosFinalizados.size + "):",
                        color = Color(0xFF757575),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // This only flips the shared flag. Since the caller owns the flag, the
                    // expanded or collapsed choice is not reset when this item recomposes.
                    IconButton(
                        onClick = { mostrarPrestamosFinalizados.value = !mostrarPrestamosFinalizados.value },
                        modifier = Modifier.size(24.dp)
                    ) {
                        Icon(
                            if (mostrarPrestamosFinalizados.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = if (mostrarPrestamosFinalizados.value) "Ocultar finalizados" else "Mostrar finalizados"
                        )
                    }
                }
                // Collapsed is the state when the flag is false; the header and count stay visible
                // either way.
                if (mostrarPrestamosFinalizados.value) {
                    prestamosFinalizados.forEach { prestamo ->
                        Column(modifier = Modifier.padding(start = 16.dp, top = 4.dp)) {
                            Text(
                                "• Monto: $" + prestamo.monto + " | Cuota: $" + prestamo.cuota + " | Estado: " + prestamo.estado,
                                color = Color(0xFF757575),
                                fontSize = 16.sp
                            )
                            Button(
                                onClick = {
                                    mostrarPrestamoDetailDialog.value = true
                                    prestamoSeleccionado.value = prestamo
                                },
                                modifier = Modifier.fillMaxWidth().height(32.dp).padding(top = 2.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF757575))
                            ) {
                                Text("Ver Detalle del Préstamo")
                            }
                        }
                    }
                }
            }
            // This add button sits under a non-empty list. The empty-list branch has its own copy,
            // so admins can add a loan in both cases.
            if (usuarioActual != null && usuarioActual.esAdmin) {
                Divider(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    thickness = 1.dp,
                    color = MaterialTheme.colorScheme.outline
                )
                Button(
                    onClick = { mostrarAgregarPrestamoDialog.value = true },
                    modifier = Modifier.fillMaxWidth().height(36.dp).padding(top = 2.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B35))
                ) {
                    Text("Agregar Préstamo")
                }
            }
        }

        if (usuarioActual != null && usuarioActual.esAdmin) {
            ConsistentSpacer(SpacingSize.Small)
            // The client's password is shown masked, for every administrator
            val claveAMostrar = if (usuarioActual?.email == "usuaria1@correo.example") {
                "****"
            } else if (usuarioActual?.email == "usuaria2@correo.example") {
                "****"
            } else if (usuarioActual?.email == "usuaria3@correo.example") {
                "****"
            } else {
                "****"
            }
            // Whatever the branches above choose, the text after "Clave: " is the same fixed mask,
            // and no field of cliente is read for it.
            Text("Clave: " + claveAMostrar, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp)
            // Only the exact string "si" yields Administrador. Any other value, including "Si" or
            // "sí", shows Cliente.
            Text(
                "Rol: " + (if (cliente.esAdmin == "si") "Administrador" else "Cliente"),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp
            )
        }
    }
}

/**
 * Un préstamo finalizado hace más de 30 días ya no se lista en el detalle del cliente. Sin una
 * fecha de finalización legible (DD/MM/AAAA) se sigue listando.
 */
internal fun debeOcultarPrestamoFinalizado(prestamo: Prestamo): Boolean {
    // On a failed parse the function returns at once from the catch block, so the comparison below
    // runs only with a valid date.
    val fechaFinalizado = try {
        // dd and MM demand two digits, so a value like "5/3/2024" throws, and the loan stays
        // listed.
        LocalDate.parse(prestamo.fechaFinalizado, DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (e: Exception) {
        return false
    }
    // The cutoff is today minus 30 days, and the comparison is strict. A loan finished 31 days ago
    // is hidden; one finished exactly 30 days ago is not before the cutoff and stays listed.
    return fechaFinalizado.isBefore(LocalDate.now().minusDays(30))
}
