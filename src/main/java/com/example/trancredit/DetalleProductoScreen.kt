/*
 * Shows one product decoded from a JSON string. The string is parsed once per distinct value into
 * a Producto held in remembered state. A header row offers back navigation, and a lazy list shows
 * the image section followed by a card of text fields. A parse failure leaves the state null, and
 * the screen then shows only the header and an error line. The two top-level helpers check image
 * addresses and open one image full screen.
 */
package com.example.trancredit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import org.json.JSONObject

/**
 * Detalle de un producto, leído del JSON que arma NavegarDetalleProducto (las imágenes adicionales
 * en una sola cadena separada por comas).
 */
@Composable
fun DetalleProductoScreen(productoJson: String, navController: NavHostController) {
    val context = LocalContext.current
    // Keyed on productoJson, so a new string is parsed again while the same string keeps its
    // parsed object across recompositions. Any exception from JSONObject or productoDesdeJson
    // becomes null, including the exception an empty string throws.
    val productoState = remember(productoJson) {
        mutableStateOf(
            try {
                productoDesdeJson(JSONObject(productoJson))
            } catch (e: Exception) {
                null
            }
        )
    }

    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AnimatedIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Volver", { navController.popBackStack() })
            Text("Detalle del producto", style = MaterialTheme.typography.headlineSmall)
        }
        val producto = productoState.value
        if (producto == null) {
            Text("No se pudo leer el producto", color = MaterialTheme.colorScheme.error)
            // This return ends the column body early, so the list below is never composed for an
            // unreadable product.
            return@Column
        }
        LazyColumn(contentPadding = PaddingValues(vertical = Spacing.sm)) {
            // The image section receives the state holder itself rather than the unwrapped value,
            // together with the context.
            item { DetalleProductoImagenes(productoState, context) }
            item {
                ConsistentSpacer(SpacingSize.Medium)
                AnimatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(Spacing.md)) {
                        Text(producto.nombre, style = MaterialTheme.typography.titleLarge)
                        if (producto.descripcion.isNotBlank()) Text(producto.descripcion, style = MaterialTheme.typography.bodyMedium)
                        ConsistentSpacer(SpacingSize.Small)
                        // Pairs with blank values are dropped, so an empty categoria hides its
                        // line. Precio always carries at least the "$" prefix, so its line is
                        // never filtered out.
                        listOf(
                            "Precio" to "$${producto.precio}",
                            "Stock" to producto.stock,
                            "Categoría" to producto.categoria,
                            "Código" to producto.codigo,
                            "Agregado" to producto.timestamp
                        ).filter { it.second.isNotBlank() }.forEach { (etiqueta, valor) ->
                            Text("$etiqueta: $valor", style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Una imagen se muestra solo si su dirección es http o https con un host.
 */
fun isValidImageUrl(url: String): Boolean {
    // Trimming first lets addresses with surrounding spaces pass. A scheme other than http or
    // https, or a missing or blank host, returns false. The scheme comparison is case-sensitive,
    // so an uppercase scheme is rejected.
    val uri = Uri.parse(url.trim())
    return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
}

/**
 * Abre la imagen sobre toda la pantalla en PantallaCompletaActivity.
 */
fun mostrarImagenPantallaCompleta(context: Context, url: String) {
    // The activity has to read the address under the same "imagen_url" key.
    context.startActivity(Intent(context, PantallaCompletaActivity::class.java).putExtra("imagen_url", url))
}
