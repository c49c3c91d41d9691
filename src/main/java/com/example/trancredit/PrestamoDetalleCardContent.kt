/*
 * Renders a loan's client details as card content: a heading, the client's name, CUIL and
 * locality, and a phone row when a phone is present. The class only holds the Prestamo, and
 * `content` reads its fields each time it composes. The phone row's button hands the Android
 * context, the phone string and the full name to abrirWhatsApp.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * content is a composable lambda with a ColumnScope receiver, so it can be passed as the content of
 * a column-based card.
 */
class PrestamoDetalleCardContent(
    private val prestamo: Prestamo
) {
    // Contenido de la tarjeta con los datos del cliente
    val content: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp)) {
            // Fixed ARGB colour, so this heading keeps the same colour under light and dark
            // themes, unlike the theme-driven rows below.
            Text(
                "Información del Cliente",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFFF6B35)
            )
            ConsistentSpacer(SpacingSize.Small)

            // First and last name are joined with one space, e.g. "Ana" and "Pérez" give "Nombre:
            // Ana Pérez"; an empty surname leaves a trailing space.
            Text(
                "Nombre: ${prestamo.clienteNombre} ${prestamo.clienteApellido}",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            )
            // CUIL and locality use onSurfaceVariant while the name uses onSurface, so the name
            // stands out from the secondary details.
            Text(
                "CUIL: ${prestamo.clienteCuil}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp
            )
            Text(
                "Localidad: ${prestamo.localidad}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp
            )

            // Teléfono con botón WhatsApp
            if (prestamo.clienteTelefono.isNotBlank()) {
                // Read here in composable scope because the onClick lambda is not composable and
                // cannot access CompositionLocals itself; the captured context is used at click
                // time.
                val context = LocalContext.current
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text all width left over after the button, so a long
                    // number wraps instead of pushing the button out of the row.
                    Text(
                        "Teléfono: ${prestamo.clienteTelefono}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The phone is passed exactly as stored, and the name uses the same
                    // space-joined form as the Nombre row.
                    Button(
                        onClick = {
                            abrirWhatsApp(
                                context,
                                prestamo.clienteTelefono,
                                "${prestamo.clienteNombre} ${prestamo.clienteApellido}"
                            )
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF25D366) // Color verde de WhatsApp
                        ),
                        modifier = Modifier.padding(start = 8.dp)
                    ) {
                        // White is hard-coded to contrast with the fixed green container, which
                        // does not follow the theme.
                        Text(
                            "WhatsApp",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
