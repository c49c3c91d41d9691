/*
 * Builds a product's image gallery inside a lazy list item. It reads the product from
 * productoState, then collects its main image and each extra image that is non-blank and passes
 * isValidImageUrl. If any remain, they show in a 300 dp horizontal pager, and tapping a page
 * passes that page's URL with the context to mostrarImagenPantallaCompleta. Otherwise a
 * placeholder of the same size with an icon and two messages is shown. productoState must hold a
 * product whenever this runs, because its value is force-unwrapped here and again inside each
 * page.
 */
package com.example.trancredit

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Being an extension on LazyItemScope, this can only be called where a lazy list item receiver is
 * in scope.
 */
@Composable
fun LazyItemScope.DetalleProductoImagenes(
    productoState: MutableState<Producto?>,
    context: Context
) {
    // Recopilar todas las imágenes disponibles del producto
    val todasLasImagenes = mutableListOf<String>()

    // 1. Agregar imagen principal si existe y es válida
    val producto = productoState.value!!
    // The main image is checked first, so when valid it becomes page 0; for example, a valid main
    // image plus two valid extras gives three pages with the main one at index 0.
    if (producto.imagen.isNotBlank() && isValidImageUrl(producto.imagen)) {
        todasLasImagenes.add(producto.imagen)
    }

    // 2. Agregar todas las imágenes adicionales válidas
    for (imagenUrl in producto.imagenes) {
        // No duplicate check is made, so a URL that equals the main image or repeats in the list
        // gets its own page each time.
        if (imagenUrl.isNotBlank() && isValidImageUrl(imagenUrl)) {
            todasLasImagenes.add(imagenUrl)
        }
    }

    // Mostrar galería de imágenes
    if (todasLasImagenes.isNotEmpty()) {
        // Pages are numbered 0 until the list size, so todasLasImagenes[page] stays in range, and
        // the description uses page + 1, so page 0 reads as image 1.
        val pagerState = rememberPagerState(pageCount = { todasLasImagenes.size })

        // Galería de imágenes con PagerState
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
        ) { page ->
            AsyncImage(
                model = todasLasImagenes[page],
                contentDescription = "Imagen ${page + 1} de ${productoState.value!!.nombre}",
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF2A2D35), MaterialTheme.shapes.medium)
                    .clickable {
                        // Abrir imagen en pantalla completa
                        mostrarImagenPantallaCompleta(context, todasLasImagenes[page])
                    },
                contentScale = ContentScale.Fit
            )
        }
    } else {
        // Imagen por defecto si no hay imágenes válidas
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .background(Color(0xFF2A2D35), MaterialTheme.shapes.medium),
            contentAlignment = Alignment.Center
        ) {
            // The Box centres the column as a whole, and Top keeps the icon and texts stacked from
            // its top edge.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Icon(
                    imageVector = Icons.Filled.Inventory,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color(0xFFFF6B35)
                )

                // A medium gap separates the icon from the main message, and a smaller one
                // separates the two texts.
                ConsistentSpacer(SpacingSize.Medium)

                Text(
                    text = "Sin imagen disponible",
                    color = Color.Gray,
                    fontSize = 16.sp
                )

                ConsistentSpacer(SpacingSize.Small)

                Text(
                    text = "Este producto no tiene imagen",
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }
    }

}
