/*
 * Reads a shared boolean state and draws a 2 dp spinner sized IconSize.sm only while it is true.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Ícono del campo de cuota: un indicador de progreso mientras se calcula, nada en otro caso.
 */
@Composable
fun IconoCampoCuota(isCalculatingCuota: MutableState<Boolean>) {
    // Reading value subscribes this composable, so flipping the flag adds or removes the spinner
    // on the next recomposition.
    if (isCalculatingCuota.value) {
        CircularProgressIndicator(modifier = Modifier.size(IconSize.sm), strokeWidth = 2.dp)
    }
}
