/*
 * Renders the add-loan form fields in one column and writes every edit straight into states the
 * caller passed in. Control leaves through three paths: the client button raises
 * mostrarSelectorClientes, leaving the días field with días and monto filled calls calcularCuota,
 * and the calendar icon seeds selectedDay, selectedMonth and selectedYear from fechaInicio before
 * raising mostrarSelectorFecha. Results come back through those same states, namely
 * clienteSeleccionado, cuota with isCalculatingCuota, and fechaInicio, and these fields then show
 * them. diasFocusRequester is attached to the días field, so the caller can move focus there.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Job

/**
 * Holds no state of its own. Every field is a MutableState owned by the caller, so edits made here
 * are seen directly by whoever created them, and calcularCuota, the client selector and the date
 * picker act on that same state.
 */
internal class AgregarPrestamoCampos (
    private val diasFocusRequester: FocusRequester,
    private val calcularCuota: () -> Job,
    private val mostrarSelectorClientes: MutableState<Boolean>,
    private val clienteSeleccionado: MutableState<Cliente?>,
    private val monto: MutableState<String>,
    private val dias: MutableState<String>,
    private val diasFocused: MutableState<Boolean>,
    private val isCalculatingCuota: MutableState<Boolean>,
    private val cuota: MutableState<String>,
    private val fechaInicio: MutableState<String>,
    private val selectedDay: MutableState<Int?>,
    private val selectedMonth: MutableState<Int?>,
    private val selectedYear: MutableState<Int?>,
    private val mostrarSelectorFecha: MutableState<Boolean>,
    private val observaciones: MutableState<String>
    ) {

    /**
     * Reads the shared states directly, so any change to them from this dialog or its parent
     * recomposes these fields.
     */
    @Composable
    fun Content() {
        // The monto and días fields set no keyboard type and filter nothing, so whatever is typed,
        // letters included, is stored as is in the caller's state. The cuota field shows
        // "Calculando..." while isCalculatingCuota is true and cuota otherwise. Being read-only
        // with an empty onValueChange, it only displays what calcularCuota writes. Observaciones
        // takes free text with no length limit here. The días field updates diasFocused on every
        // focus change, not only on blur.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Campo de cliente
            Button(
                onClick = { mostrarSelectorClientes.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2196F3),
                )
            ) {
                // The click only raises mostrarSelectorClientes. The chosen client arrives through
                // clienteSeleccionado, which this label reads.
                TextoBotonCliente(clienteSeleccionado)
            }


            // Campo de monto
            OutlinedTextField(
                value = monto.value,
                onValueChange = { monto.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Monto", color = Color.Black) },
                textStyle = TextStyle(color = Color.Black),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedIndicatorColor = Color.Black,
                    unfocusedIndicatorColor = Color.Gray,
                    focusedLabelColor = Color.Black,
                    unfocusedLabelColor = Color.Gray
                )
            )

            // Campo de días con recálculo de cuota
            OutlinedTextField(
                value = dias.value,
                onValueChange = { dias.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(diasFocusRequester)
                    .onFocusChanged { focusState ->
                        diasFocused.value = focusState.isFocused
                        // Al perder el foco con días y monto llenos, recalcular la cuota
                        if (!focusState.isFocused && dias.value.isNotBlank() && monto.value.isNotBlank()) {
                            // Runs only when focus leaves the días field while both días and monto
                            // are non-blank, so typing alone never recalculates. Neither value is
                            // checked to be numeric here, so "abc" passes. The returned Job is
                            // ignored, so nothing here waits for or cancels it, and each
                            // qualifying blur starts another call.
                            calcularCuota()
                        }
                    },
                label = { Text("Días", color = Color.Black) },
                textStyle = TextStyle(color = Color.Black),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedIndicatorColor = Color.Black,
                    unfocusedIndicatorColor = Color.Gray,
                    focusedLabelColor = Color.Black,
                    unfocusedLabelColor = Color.Gray
                )
            )

            // Cuota calculada (texto en negro)
            OutlinedTextField(
                value = if (isCalculatingCuota.value) "Calculando..." else cuota.value,
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cuota", color = Color.Black) },
                trailingIcon = {
                    IconoCampoCuota(isCalculatingCuota)
                },
                readOnly = true,
                textStyle = TextStyle(color = Color.Black),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedContainerColor = Color(0xFFF5F5F5),
                    unfocusedContainerColor = Color(0xFFF5F5F5),
                    focusedLabelColor = Color.Black,
                    unfocusedLabelColor = Color.Gray
                )
            )

            // Fecha de inicio del préstamo
            OutlinedTextField(
                value = fechaInicio.value,
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Fecha de Préstamo*", color = Color.Black) },
                placeholder = { Text("DD/MM/AAAA", color = Color.Gray) },
                readOnly = true,
                textStyle = TextStyle(color = Color.Black),
                trailingIcon = {
                    IconButton(
                        onClick = {
                            // Parsear fecha actual si existe
                            if (fechaInicio.value.isNotBlank()) {
                                // Every branch below sets day, month and year before the picker
                                // flag is raised, so the picker always opens on either the parsed
                                // date or today's date.
                                try {
                                    // With "15/03/2024" the parts are "15", "03" and "2024", and
                                    // toIntOrNull turns "03" into 3. A part with spaces, such as "
                                    // 15", makes toIntOrNull return null, so that part alone falls
                                    // back to today.
                                    val partes = fechaInicio.value.split("/")
                                    // The split must give exactly three parts. "15/03" or
                                    // "15-03-2024" fall through to today's date.
                                    if (partes.size == 3) {
                                        // Each part falls back on its own. For example,
                                        // "15/xx/2024" gives day 15, the current month and year
                                        // 2024. Parsed numbers are stored as they are, with no
                                        // range adjustment.
                                        selectedDay.value = partes[0].toIntOrNull() ?: LocalDate.now().dayOfMonth
                                        // The fallback uses monthValue, which counts January as 1,
                                        // so a parsed "07" and a July fallback both give 7 and the
                                        // picker always receives a 1-based month.
                                        selectedMonth.value = partes[1].toIntOrNull() ?: LocalDate.now().monthValue
                                        // A two-digit year is kept as written: "15/03/24" stores
                                        // year 24, not 2024.
                                        selectedYear.value = partes[2].toIntOrNull() ?: LocalDate.now().year
                                    } else {
                                        // Formato inesperado: usar la fecha de hoy
                                        val now = LocalDate.now()
                                        // LocalDate.now() uses the system default time zone, so
                                        // "today" follows the device's clock and zone.
                                        selectedDay.value = now.dayOfMonth
                                        // All three parts here come from the single now value read
                                        // just above, so they always describe one date.
                                        selectedMonth.value = now.monthValue
                                        selectedYear.value = now.year
                                    }
                                } catch (e: Exception) {
                                    // Usar valores por defecto si falla el parseo
                                    val now = LocalDate.now()
                                    // Any exception raised while parsing ends here, and all three
                                    // values are overwritten with today's date, including any
                                    // already set from the split.
                                    selectedDay.value = now.dayOfMonth
                                    selectedMonth.value = now.monthValue
                                    selectedYear.value = now.year
                                }
                            } else {
                                // Usar valores por defecto
                                val now = LocalDate.now()
                                // A blank fechaInicio, the initial state, opens the picker on
                                // today's date.
                                selectedDay.value = now.dayOfMonth
                                selectedMonth.value = now.monthValue
                                selectedYear.value = now.year
                            }
                            // Mostrar el selector de fecha
                            mostrarSelectorFecha.value = true
                        }
                    ) {
                        // fechaInicio is read-only and its onValueChange does nothing, so this
                        // button, through the picker that mostrarSelectorFecha shows, is the only
                        // way this screen changes the loan date.
                        Icon(Icons.Default.CalendarMonth, "Seleccionar fecha de préstamo")
                    }
                },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedIndicatorColor = Color.Black,
                    unfocusedIndicatorColor = Color.Gray,
                    focusedLabelColor = Color.Black,
                    unfocusedLabelColor = Color.Gray
                )
            )

            // Campo de observaciones
            OutlinedTextField(
                value = observaciones.value,
                onValueChange = { observaciones.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Observaciones", color = Color.Black) },
                placeholder = { Text("Agregar observaciones del préstamo...", color = Color.DarkGray) },
                textStyle = TextStyle(color = Color.Black),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = Color.Black,
                    unfocusedTextColor = Color.Black,
                    focusedIndicatorColor = Color.Black,
                    unfocusedIndicatorColor = Color.Gray,
                    focusedLabelColor = Color.Black,
                    unfocusedLabelColor = Color.Gray
                )
            )
        }

    }
}
