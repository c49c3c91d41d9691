package com.example.trancredit

import androidx.compose.ui.unit.dp

/**
 * Sistema de elevaciones tokenizado para la aplicación TranCredit
 * Define sombras y elevaciones consistentes para jerarquía visual
 */
object Elevation {
    /**
     * Values rise with the size name; none means no shadow.
     */
    val none = 0.dp
    val sm = 2.dp
    val md = 4.dp
    val lg = 8.dp
    val xl = 12.dp
    val xxl = 16.dp
}
