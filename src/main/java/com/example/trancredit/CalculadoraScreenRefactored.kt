/*
 * Runs the loan calculator that is backed by CalculadoraViewModel. The amount and days are typed
 * into local state and sent as raw strings to calcularPrestamo on each tap. The screen then
 * redraws from the view model's uiState flow: a progress bar while loading, the error text if
 * there is one, and otherwise interest, total and installment formatted by formatearMoneda.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.trancredit.presentation.viewmodel.CalculadoraViewModel

/**
 * Calculadora de MainActivityRefactored: monto y días dan interés, total y cuota.
 */
@Composable
fun CalculadoraScreenRefactored(
    navController: NavHostController,
    viewModel: CalculadoraViewModel
) {
    // collectAsState recomposes the screen each time the view model emits a new state.
    val uiState by viewModel.uiState.collectAsState()
    // The fields are seeded from uiState only on first composition, and remember keeps later edits
    // local. A later change to uiState.monto or uiState.dias does not overwrite what the user
    // typed.
    var monto by remember { mutableStateOf(uiState.monto) }
    var dias by remember { mutableStateOf(uiState.dias) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            TextButton(onClick = { navController.popBackStack() }) { Text("Volver") }
            Text("Calculadora", style = MaterialTheme.typography.headlineSmall)
        }
        OutlinedTextField(
            value = monto,
            onValueChange = { monto = it },
            label = { Text("Monto") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = dias,
            onValueChange = { dias = it },
            label = { Text("Días") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        // Both values reach the view model as unparsed text, so this screen does no validation of
        // its own.
        Button(onClick = { viewModel.calcularPrestamo(monto, dias) }) { Text("Calcular") }
        if (uiState.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // An error takes priority over results. Results show only when total is above 0.0, so a
        // state whose total is zero or negative shows no result lines.
        if (uiState.error.isNotEmpty()) {
            Text(uiState.error, color = MaterialTheme.colorScheme.error)
        } else if (uiState.total > 0.0) {
            Text("Interés: ${viewModel.formatearMoneda(uiState.interes)}")
            Text("Total: ${viewModel.formatearMoneda(uiState.total)}")
            Text("Cuota: ${viewModel.formatearMoneda(uiState.cuota)}")
        }
    }
}
