/*
 * Shows the product catalog as one lazy list: the first item holds the header, the search box and
 * the category chips, and one card follows for each product. Everything shown comes from the view
 * model's uiState. The only local state is the search text, which goes to buscarProductos only
 * through the search callback and not on each keystroke. Chip and card taps call the view model.
 * The detail dialog appears whenever productoSeleccionado is set, so opening and closing it are
 * state changes, not navigation.
 */
package com.example.trancredit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.trancredit.presentation.viewmodel.ProductosViewModel

/**
 * Productos de MainActivityRefactored: catálogo, búsqueda, filtro por categoría, detalle y
 * refresco.
 */
@Composable
fun ProductosScreenRefactored(
    navController: NavHostController,
    viewModel: ProductosViewModel
) {
    val uiState by viewModel.uiState.collectAsState()
    // Seeded once from the current criterio. remember has no key, so later changes to criterio do
    // not rewrite the box, which is why the Todas chip resets it by hand.
    var busqueda by remember { mutableStateOf(uiState.criterio) }

    // Keyed on Unit, so the load runs when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.cargarProductos() }
    // Las categorías salen de la lista cargada
    LaunchedEffect(uiState.productos) { viewModel.obtenerCategorias() }

    // Sin búsqueda ni categoría se muestra el catálogo completo
    val productos = if (uiState.criterio.isEmpty() && uiState.categoriaSeleccionada.isEmpty()) {
        uiState.productos
    } else {
        // Any active search or category switches to this list. For example, an empty criterio with
        // a selected category still shows productosFiltrados.
        uiState.productosFiltrados
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // The search callback reads busqueda when it runs, so it searches whatever text the
            // box holds at that moment. Refresh goes to refrescarProductos.
            EncabezadoConBusqueda("Productos", navController, uiState.isLoading, uiState.error,
                "Buscar producto", busqueda, { busqueda = it }, { viewModel.buscarProductos(busqueda) }, { viewModel.refrescarProductos() })
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Marked selected under the same condition that picks the full list above. Its tap
                // also clears the local text, since busqueda lives in this composable and a
                // view-model call cannot change it.
                FilterChip(
                    selected = uiState.categoriaSeleccionada.isEmpty() && uiState.criterio.isEmpty(),
                    onClick = { busqueda = ""; viewModel.limpiarFiltros() },
                    label = { Text("Todas") }
                )
                // A category tap leaves the local search text as it is.
                uiState.categorias.forEach { categoria ->
                    FilterChip(
                        selected = categoria == uiState.categoriaSeleccionada,
                        onClick = { viewModel.filtrarProductosPorCategoria(categoria) },
                        label = { Text(categoria) }
                    )
                }
            }
        }
        items(productos) { producto ->
            Card(modifier = Modifier.fillMaxWidth().clickable { viewModel.obtenerProductoPorId(producto.id) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(producto.nombre, style = MaterialTheme.typography.titleMedium)
                    Text("${producto.precioFormateado()} · ${producto.categoria}")
                }
            }
        }
    }

    uiState.productoSeleccionado?.let { producto ->
        AlertDialog(
            onDismissRequest = { viewModel.clearProductoSeleccionado() },
            confirmButton = { TextButton(onClick = { viewModel.clearProductoSeleccionado() }) { Text("Cerrar") } },
            title = { Text(producto.nombre) },
            text = {
                Column {
                    Text(producto.descripcion)
                    Text("Precio: ${producto.precioFormateado()}")
                    Text("Categoría: ${producto.categoria}")
                    Text("Stock: ${producto.stock}")
                }
            }
        )
    }
}
