/*
 * Collects monto and días as text and, on Calcular, launches CalcularCuota with the screen's
 * states; the result card then reads cuota and total from those same states. While
 * isCalculatingCuota is true, both lines show "Calculando..." instead of their values.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * Calculadora: con monto y días da la cuota diaria y el total según la tabla de interés.
 */
@Composable
fun CalculadoraScreen(navController: NavHostController) {
    // remember keeps these values only across recompositions, so leaving the screen or a
    // configuration change starts them empty again.
    val monto = remember { mutableStateOf("") }
    val dias = remember { mutableStateOf("") }
    val isCalculatingCuota = remember { mutableStateOf(false) }
    val cuota = remember { mutableStateOf("") }
    val total = remember { mutableStateOf("") }
    // This scope is cancelled when the screen leaves composition, which also cancels any
    // calculation still running.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        EncabezadoPantalla("Calculadora", navController)
        ConsistentSpacer(SpacingSize.Medium)
        // KeyboardType.Number only picks the soft keyboard, so pasted or hardware-typed text
        // reaches monto unfiltered.
        OutlinedTextField(
            value = monto.value,
            onValueChange = { monto.value = it },
            label = { Text("Monto") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        ConsistentSpacer(SpacingSize.Small)
        OutlinedTextField(
            value = dias.value,
            onValueChange = { dias.value = it },
            label = { Text("Días") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        ConsistentSpacer(SpacingSize.Medium)
        // Each tap launches a new CalcularCuota, and the button stays enabled while one runs.
        // Quick taps therefore start overlapping calculations that all write the same states.
        AnimatedButton(
            text = "Calcular",
            modifier = Modifier.fillMaxWidth(),
            onClick = { scope.launch { CalcularCuota(monto, dias, isCalculatingCuota, cuota, total).invoke(this) } }
        )
        ConsistentSpacer(SpacingSize.Medium)
        AnimatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(Spacing.md)) {
                Text("Cuota: ${if (isCalculatingCuota.value) "Calculando..." else cuota.value}", style = MaterialTheme.typography.titleMedium)
                ConsistentSpacer(SpacingSize.Small)
                Text("Total: ${if (isCalculatingCuota.value) "Calculando..." else total.value}", style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
