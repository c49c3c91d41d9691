package com.example.trancredit

import androidx.compose.ui.unit.dp

/**
 * Border Radius Scale - Bordes redondeados consistentes y armónicos
 */
object CornerRadius {
    /**
     * Steps run 4, 8, 12, 16, then jump to 24 dp for xxl.
     */
    val sm = 4.dp
    val md = 8.dp
    val lg = 12.dp
    val xl = 16.dp
    val xxl = 24.dp
}
