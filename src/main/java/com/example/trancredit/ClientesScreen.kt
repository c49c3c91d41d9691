/*
 * Builds the client screen and its dialogs. Clients are fetched from the spreadsheet backend,
 * narrowed by clientesVisibles to those the logged-in user may see, filtered by the search text
 * and shown as cards. The detail dialog's loan list and dialog flags live in MutableState holders
 * owned here and passed to DialogoDetalleClienteItem, and the add-loan and loan-detail dialogs
 * drawn below read those same holders. Adding a loan computes the installment with CalcularCuota,
 * posts it with agregarPrestamo, and then reloads the client's loans without the cache.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Trae los clientes de la hoja (acción obtenerClientes). El celular viene del campo telefono.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun cargarClientesDesdeGoogleSheets(): List<Cliente> = withContext(Dispatchers.IO) {
    // A body that is not a JSON array throws here, and the exception reaches the caller.
    val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerClientes")))
    (0 until respuesta.length()).map { i ->
        val c = respuesta.getJSONObject(i)
        // The phone number is read from the telefono key and stored as celular. esAdmin falls back
        // to "no" when the key is absent.
        Cliente(
            nombre = c.optString("nombre"),
            apellido = c.optString("apellido"),
            cuil = c.optString("cuil"),
            mail = c.optString("mail"),
            celular = c.optString("telefono"),
            direccion = c.optString("direccion"),
            localidad = c.optString("localidad"),
            clave = c.optString("clave"),
            esAdmin = c.optString("esAdmin", "no")
        )
    }
}

/**
 * Los clientes que el usuario puede ver: todos si puedeVerTodosLosClientes; si no, el cliente con
 * su mismo CUIL (se comparan solo los dígitos). Sin usuario, ninguno.
 */
fun clientesVisibles(clientes: List<Cliente>, usuario: UsuarioLogueado?): List<Cliente> = when {
    // With no user there is nothing to show. Because this check comes first, the later branches
    // can use usuario without null checks.
    usuario == null -> emptyList()
    usuario.puedeVerTodosLosClientes() -> clientes
    else -> clientes.filter { it.cuil.filter(Char::isDigit) == usuario.cuil.filter(Char::isDigit) }
}

/**
 * Los préstamos de un cliente, por CUIL. Con recargar trae de nuevo todos los préstamos de la hoja
 * (y renueva PrestamosCache); si no, usa la caché mientras esté vigente.
 */
private suspend fun prestamosDelCliente(cuil: String, recargar: Boolean): List<Prestamo> {
    // With recargar set, the cache is skipped and cargarPrestamosDesdeGoogleSheets refreshes it.
    // Without it, a null from PrestamosCache.get falls through to the same fetch.
    val prestamos = (if (recargar) null else PrestamosCache.get()) ?: cargarPrestamosDesdeGoogleSheets()
    // Matching here compares the exact CUIL text, punctuation included.
    return prestamos.filter { it.clienteCuil == cuil }
}

/**
 * Pantalla de clientes: los que el usuario puede ver, una búsqueda, el detalle de un cliente con
 * sus préstamos y el alta de un préstamo.
 */
@Composable
fun ClientesScreen(navController: NavHostController) {
    // The user is read from UsuarioGlobal on every composition. The LaunchedEffect keyed on it
    // restarts the client load only when a different user value appears.
    val usuario = UsuarioGlobal.getUsuarioActual()
    val scope = rememberCoroutineScope()
    var clientes by remember { mutableStateOf<List<Cliente>>(emptyList()) }
    // cargando starts true, so the spinner shows from the first frame until the initial load ends.
    var cargando by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busqueda by remember { mutableStateOf("") }
    var clienteDetalle by remember { mutableStateOf<Cliente?>(null) }
    // Estados que comparte el detalle del cliente (DialogoDetalleClienteItem)
    val isLoadingPrestamos = remember { mutableStateOf(false) }
    val prestamosCliente = remember { mutableStateOf<List<Prestamo>>(emptyList()) }
    val mostrarAgregarPrestamoDialog = remember { mutableStateOf(false) }
    val mostrarPrestamoDetailDialog = remember { mutableStateOf(false) }
    val prestamoSeleccionado = remember { mutableStateOf<Prestamo?>(null) }
    // Reset to false each time a client card is opened, so every detail dialog starts with
    // finished loans hidden.
    val mostrarPrestamosFinalizados = remember { mutableStateOf(false) }

    // A failed load leaves clientes empty and sets error, and the when below then shows the error
    // instead of the list.
    LaunchedEffect(usuario) {
        try {
            clientes = clientesVisibles(cargarClientesDesdeGoogleSheets(), usuario)
        } catch (e: Exception) {
            error = "Error al cargar clientes: ${e.message}"
        }
        // Cleared after both the success and the failure path, so a finished load always removes
        // the spinner.
        cargando = false
    }

    // The coroutine belongs to the screen's scope, so closing the detail dialog does not cancel a
    // load in progress.
    fun cargarPrestamos(cliente: Cliente, recargar: Boolean) {
        scope.launch {
            isLoadingPrestamos.value = true
            // A failed fetch shows an empty loan list with no error text, which looks the same as
            // a client without loans.
            prestamosCliente.value = try {
                prestamosDelCliente(cliente.cuil, recargar)
            } catch (e: Exception) {
                emptyList()
            }
            isLoadingPrestamos.value = false
        }
    }

    // The search text is trimmed, and an empty text matches every client because contains("") is
    // always true.
    val texto = busqueda.trim()
    // First and last name are joined with a space, so a query that spans both names matches. Every
    // field is compared case-insensitively.
    val filtrados = clientes.filter { c ->
        listOf("${c.nombre} ${c.apellido}", c.cuil, c.mail, c.localidad).any { it.contains(texto, ignoreCase = true) }
    }

    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        EncabezadoPantalla("Clientes", navController)
        ConsistentSpacer(SpacingSize.Small)
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it },
            label = { Text("Buscar cliente") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The branches are checked in order: loading beats error, and error beats an empty result.
        // "No hay clientes" therefore appears only after a load that ended without error and left
        // no matches.
        when {
            cargando -> CircularProgressIndicator(modifier = Modifier.padding(Spacing.md))
            // error is read again with a fallback because a delegated var cannot be smart-cast
            // after the null check.
            error != null -> Text(error ?: "", color = MaterialTheme.colorScheme.error)
            filtrados.isEmpty() -> Text("No hay clientes", modifier = Modifier.padding(Spacing.md))
            else -> AnimatedLazyColumn(items = filtrados, modifier = Modifier.weight(1f)) { _, cliente ->
                AnimatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        clienteDetalle = cliente
                        mostrarPrestamosFinalizados.value = false
                        cargarPrestamos(cliente, false)
                    }
                ) {
                    Column(modifier = Modifier.padding(Spacing.md)) {
                        Text("${cliente.nombre} ${cliente.apellido}", style = MaterialTheme.typography.titleMedium)
                        Text("${cliente.cuil} · ${cliente.localidad}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }

    // The detail dialog and the add-loan dialog exist only while clienteDetalle is set, so
    // dismissing the detail also removes an open add-loan dialog from the screen.
    clienteDetalle?.let { cliente ->
        AlertDialog(
            onDismissRequest = { clienteDetalle = null },
            title = { Text("Detalle del Cliente") },
            text = {
                LazyColumn {
                    item {
                        // The call returns something that is invoked with this item's scope. The
                        // holders passed in are the same ones that the add-loan and loan-detail
                        // dialogs below read.
                        DialogoDetalleClienteItem(
                            cliente, usuario, scope, isLoadingPrestamos, prestamosCliente, mostrarAgregarPrestamoDialog,
                            mostrarPrestamoDetailDialog, prestamoSeleccionado, mostrarPrestamosFinalizados
                        )(this)
                    }
                }
            },
            confirmButton = { AnimatedButton(text = "Cerrar", variant = ButtonVariant.Outlined, onClick = { clienteDetalle = null }) }
        )
        if (mostrarAgregarPrestamoDialog.value) {
            // onGuardado closes this dialog and reloads with recargar true, so the new loan comes
            // from the backend instead of the cache.
            AgregarPrestamoDialogo(
                clientes = clientes,
                cliente = cliente,
                onDismiss = { mostrarAgregarPrestamoDialog.value = false },
                onGuardado = {
                    mostrarAgregarPrestamoDialog.value = false
                    cargarPrestamos(cliente, true)
                }
            )
        }
    }

    // Copied into a local val so the null check below smart-casts it inside the dialog body.
    val prestamo = prestamoSeleccionado.value
    // Drawn outside clienteDetalle's block, so it depends only on its own flag and the selected
    // loan.
    if (mostrarPrestamoDetailDialog.value && prestamo != null) {
        AlertDialog(
            onDismissRequest = { mostrarPrestamoDetailDialog.value = false },
            title = { Text("Detalle del Préstamo") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    Text("Monto: $" + prestamo.monto)
                    Text("Cuota: $" + prestamo.cuota + " | Total: $" + prestamo.total)
                    Text("Días: " + prestamo.dias + " | Pagos: " + prestamo.contadorPagos)
                    Text("Inicio: " + prestamo.fechaInicio + " | Estado: " + prestamo.estado)
                    // Observations get a line only when they contain something other than
                    // whitespace.
                    if (prestamo.observaciones.isNotBlank()) Text("Observaciones: " + prestamo.observaciones)
                    ConsistentSpacer(SpacingSize.Small)
                    Card(content = PrestamoDetalleCardContent(prestamo).content)
                }
            },
            confirmButton = {
                AnimatedButton(text = "Cerrar", variant = ButtonVariant.Outlined, onClick = { mostrarPrestamoDetailDialog.value = false })
            }
        )
    }
}

/**
 * Alta de un préstamo: los campos de AgregarPrestamoCampos, con el selector de cliente y el de
 * fecha. Al guardar envía el préstamo a la hoja (acción agregarPrestamo) y avisa con onGuardado.
 */
@Composable
private fun AgregarPrestamoDialogo(clientes: List<Cliente>, cliente: Cliente, onDismiss: () -> Unit, onGuardado: () -> Unit) {
    // All form state is remembered inside this dialog. Closing and reopening it starts with empty
    // fields, and only the client passed in is carried over.
    val scope = rememberCoroutineScope()
    val diasFocusRequester = remember { FocusRequester() }
    val mostrarSelectorClientes = remember { mutableStateOf(false) }
    // Starts on the client whose detail is open. The client picker below can replace it.
    val clienteSeleccionado = remember { mutableStateOf<Cliente?>(cliente) }
    val monto = remember { mutableStateOf("") }
    val dias = remember { mutableStateOf("") }
    val diasFocused = remember { mutableStateOf(false) }
    val isCalculatingCuota = remember { mutableStateOf(false) }
    val cuota = remember { mutableStateOf("") }
    val total = remember { mutableStateOf("") }
    val fechaInicio = remember { mutableStateOf("") }
    val selectedDay = remember { mutableStateOf<Int?>(null) }
    val selectedMonth = remember { mutableStateOf<Int?>(null) }
    val selectedYear = remember { mutableStateOf<Int?>(null) }
    val mostrarSelectorFecha = remember { mutableStateOf(false) }
    val observaciones = remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var guardando by remember { mutableStateOf(false) }
    // Each call starts a new CalcularCuota run on this dialog's scope and returns its Job. Guardar
    // joins that Job before it reads cuota.
    val calcularCuota = {
        scope.launch { CalcularCuota(monto, dias, isCalculatingCuota, cuota, total).invoke(this) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar Préstamo") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                AgregarPrestamoCampos(
                    diasFocusRequester, calcularCuota, mostrarSelectorClientes, clienteSeleccionado, monto, dias,
                    diasFocused, isCalculatingCuota, cuota, fechaInicio, selectedDay, selectedMonth, selectedYear,
                    mostrarSelectorFecha, observaciones
                ).Content()
                mensaje?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            AnimatedButton(
                text = "Guardar",
                enabled = !guardando,
                onClick = {
                    val elegido = clienteSeleccionado.value
                    if (elegido == null || monto.value.isBlank() || dias.value.isBlank() || fechaInicio.value.isBlank()) {
                        mensaje = "Complete cliente, monto, días y fecha"
                        return@AnimatedButton
                    }
                    guardando = true
                    mensaje = null
                    scope.launch {
                        // La cuota se calcula también aquí: tocar Guardar no quita el foco de días
                        calcularCuota().join()
                        // An empty cuota means CalcularCuota rejected the input or found no rate,
                        // so nothing is sent.
                        mensaje = if (cuota.value.isBlank()) {
                            "No se pudo calcular la cuota para esos días"
                        } else try {
                            // The amount is sent with separators stripped, the same way
                            // CalcularCuota parses it. cuota and total lose a leading $ if they
                            // have one. The loan always starts as Activo with zero payments.
                            val json = JSONObject()
                                .put("action", "agregarPrestamo")
                                .put("clienteNombre", elegido.nombre)
                                .put("clienteApellido", elegido.apellido)
                                .put("clienteCuil", elegido.cuil)
                                .put("clienteTelefono", elegido.celular)
                                .put("monto", monto.value.replace(".", "").replace(",", ""))
                                .put("cuota", cuota.value.removePrefix("$"))
                                .put("total", total.value.removePrefix("$"))
                                .put("dias", dias.value)
                                .put("fechaInicio", fechaInicio.value)
                                .put("estado", "Activo")
                                .put("observaciones", observaciones.value)
                                .put("localidad", elegido.localidad)
                                .put("contadorPagos", 0)
                            // Only the network call runs on the IO dispatcher. The result comes
                            // back to the launching dispatcher, where the Compose state is
                            // written.
                            val respuesta = JSONObject(withContext(Dispatchers.IO) { enviarAccionAppsScript(json) })
                            // A response without success set to true becomes an error message
                            // built from its error field.
                            if (respuesta.optBoolean("success")) null else "Error al guardar el préstamo: ${respuesta.optString("error")}"
                        } catch (e: Exception) {
                            "Error al guardar el préstamo: ${e.message}"
                        }
                        // guardando is cleared on every outcome. onGuardado runs only when mensaje
                        // is still null, and only the successful response leaves it null.
                        guardando = false
                        if (mensaje == null) onGuardado()
                    }
                }
            )
        },
        dismissButton = { AnimatedButton(text = "Cancelar", variant = ButtonVariant.Outlined, onClick = onDismiss) }
    )

    // Lists every client passed in. Picking one only changes clienteSeleccionado and closes the
    // picker, while the form fields keep their values.
    if (mostrarSelectorClientes.value) {
        AlertDialog(
            onDismissRequest = { mostrarSelectorClientes.value = false },
            title = { Text("Seleccionar cliente") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    items(clientes.size) { i ->
                        AnimatedCard(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                clienteSeleccionado.value = clientes[i]
                                mostrarSelectorClientes.value = false
                            }
                        ) {
                            Text("${clientes[i].nombre} ${clientes[i].apellido}", modifier = Modifier.padding(Spacing.md))
                        }
                    }
                }
            },
            confirmButton = {
                AnimatedButton(text = "Cancelar", variant = ButtonVariant.Outlined, onClick = { mostrarSelectorClientes.value = false })
            }
        )
    }

    // The picker owns its working copy of the date and writes fechaInicio and the selected parts
    // itself when Aceptar is pressed.
    if (mostrarSelectorFecha.value) {
        SelectorFechaDialogo(selectedDay, selectedMonth, selectedYear, fechaInicio, mostrarSelectorFecha)
    }
}

/**
 * Selector de fecha: la grilla del mes (lunes primero) con DaySelectorCell, y los primeros días del
 * mes siguiente con NextMonthDayCell. Aceptar escribe la fecha elegida en fechaInicio (DD/MM/AAAA).
 */
@Composable
private fun SelectorFechaDialogo(
    selectedDay: MutableState<Int?>,
    selectedMonth: MutableState<Int?>,
    selectedYear: MutableState<Int?>,
    fechaInicio: MutableState<String>,
    mostrarSelectorFecha: MutableState<Boolean>
) {
    // Today's date is used only as the default when no earlier selection exists.
    val hoy = LocalDate.now()
    // The working day, month and year start from the last accepted choice, or from today. They are
    // copied into the caller's states only on Aceptar, so Cancelar discards any browsing.
    val dia = remember { mutableStateOf(selectedDay.value ?: hoy.dayOfMonth) }
    val mes = remember { mutableStateOf(selectedMonth.value ?: hoy.monthValue) }
    val anio = remember { mutableStateOf(selectedYear.value ?: hoy.year) }
    val primero = LocalDate.of(anio.value, mes.value, 1)
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this is the number of empty cells
    // before day 1 in a Monday-first grid. A month that starts on Wednesday gets 2.
    val blancos = primero.dayOfWeek.value - 1
    val largo = primero.lengthOfMonth()
    // Pads out the last row. For example, 2 blanks plus 31 days make 33 cells; 33 % 7 is 5, so 2
    // next-month days follow. When the last row is already full, (7 - 0) % 7 gives 0.
    val siguientes = (7 - (blancos + largo) % 7) % 7
    // Steps from the first of the shown month through plusMonths, so the year changes when the
    // month wraps. The chosen day is clamped to the new month's length, so 31 becomes 30 in a
    // 30-day month.
    fun cambiarMes(meses: Long) {
        val nuevo = primero.plusMonths(meses)
        mes.value = nuevo.monthValue
        anio.value = nuevo.year
        dia.value = dia.value.coerceAtMost(nuevo.lengthOfMonth())
    }

    // On Aceptar the date is written zero-padded with Locale.ROOT. The digits then stay ASCII
    // under any device locale, and day 5 with month 3 gives 05/03.
    AlertDialog(
        onDismissRequest = { mostrarSelectorFecha.value = false },
        containerColor = Color(0xFF303030),
        titleContentColor = Color.White,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AnimatedIconButton(Icons.Filled.ChevronLeft, "Mes anterior", { cambiarMes(-1) }, tint = Color.White)
                // The month name comes from java.time in Spanish and is followed by the shown
                // year.
                Text(
                    primero.month.getDisplayName(TextStyle.FULL, Locale("es")) + " " + anio.value,
                    modifier = Modifier.weight(1f),
                    color = Color.White
                )
                AnimatedIconButton(Icons.Filled.ChevronRight, "Mes siguiente", { cambiarMes(1) }, tint = Color.White)
            }
        },
        text = {
            LazyVerticalGrid(columns = GridCells.Fixed(7)) {
                // The seven weekday headers fill the first grid row, so the blank cells and day
                // cells below line up under the correct columns.
                items(listOf("L", "M", "M", "J", "V", "S", "D")) { Text(it, color = Color.LightGray) }
                items(blancos) { }
                // Items are zero-based, so it + 1 is the day number passed to each cell.
                items(largo) { DaySelectorCell(it + 1, dia) }
                // Unlike DaySelectorCell, these cells also receive the month and year states along
                // with the day.
                items(siguientes) { NextMonthDayCell(it + 1, mes, anio, dia) }
            }
        },
        confirmButton = {
            AnimatedButton(
                text = "Aceptar",
                onClick = {
                    selectedDay.value = dia.value
                    selectedMonth.value = mes.value
                    selectedYear.value = anio.value
                    fechaInicio.value = String.format(Locale.ROOT, "%02d/%02d/%04d", dia.value, mes.value, anio.value)
                    mostrarSelectorFecha.value = false
                }
            )
        },
        dismissButton = {
            AnimatedButton(text = "Cancelar", variant = ButtonVariant.Outlined, onClick = { mostrarSelectorFecha.value = false })
        }
    )
}
