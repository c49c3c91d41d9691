package com.example.trancredit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Una imagen sobre toda la pantalla, con fondo negro y un botón para cerrarla.
 */
@Composable
fun PantallaCompletaScreen(imagenUrl: String, onClose: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            model = imagenUrl,
            contentDescription = "Imagen en pantalla completa",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        AnimatedIconButton(
            icon = Icons.Filled.Close,
            contentDescription = "Cerrar",
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopEnd).padding(Spacing.md),
            tint = Color.White
        )
    }
}
