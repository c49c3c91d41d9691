package com.example.trancredit

import androidx.compose.ui.unit.dp

/**
 * Sistema de tamaños de iconos tokenizado para la aplicación TranCredit
 * Define tamaños consistentes para iconos en la interfaz
 */
object IconSize {
    /**
     * Sizes ascend from xs to xxl; md matches the common 24.dp icon size.
     */
    val xs = 16.dp
    val sm = 20.dp
    val md = 24.dp
    val lg = 32.dp
    val xl = 40.dp
    val xxl = 48.dp
}
