/*
 * Holds a menu entry's title, vector icon and selected flag.
 */
package com.example.trancredit

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val title: String,
    val icon: ImageVector,
    val isSelected: Boolean
)
