/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.trancredit.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Tema de la app
 */
@Composable
fun TranCreditTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
