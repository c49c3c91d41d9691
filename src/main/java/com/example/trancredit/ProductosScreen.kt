package com.example.trancredit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Lista de productos: se cargan de la caché o de la hoja, se recargan, se agregan y cada uno abre
 * su detalle.
 */
@Composable
fun ProductosScreen(navController: NavHostController) {
    val productos = remember { mutableStateOf<List<Producto>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Vigente la caché, la primera carga la usa sin consultar la hoja.
    val isFromCache = remember { mutableStateOf(ProductosCache.get() != null) }
    val mostrarDialogo = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { CargarProductos(isLoading, error, productos).invoke() }

    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AnimatedIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Volver", { navController.popBackStack() })
            Text("Productos", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            AnimatedIconButton(Icons.Filled.Refresh, "Recargar", {
                scope.launch { RecargarProductos(isLoading, error, productos, isFromCache).invoke() }
            })
            AnimatedIconButton(Icons.Filled.Add, "Agregar producto", { mostrarDialogo.value = true })
        }
        if (isFromCache.value) Text("Productos desde caché", style = MaterialTheme.typography.bodySmall)
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (isLoading.value) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        val lista = productos.value
        val claves = ProductosItemsKey({ (it as Producto).codigo + "|" + it.nombre + "|" + it.timestamp }, lista)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm)
        ) {
            items(lista.size, key = { claves(it)!! }, contentType = ProductosItemsContentType(ProductosItemsDefaultContentType, lista)) { index ->
                val producto = lista[index]
                AnimatedCard(modifier = Modifier.fillMaxWidth(), onClick = NavegarDetalleProducto(navController, producto)) {
                    Row(modifier = Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Inventory, contentDescription = null, modifier = Modifier.size(IconSize.lg))
                        ConsistentSpacer(SpacingSize.Medium)
                        Column {
                            Text(producto.nombre, style = MaterialTheme.typography.titleMedium)
                            Text("$${producto.precio} · Stock: ${producto.stock}", style = MaterialTheme.typography.bodyMedium)
                            if (producto.categoria.isNotBlank()) Text(producto.categoria, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    if (mostrarDialogo.value) {
        val etiquetas = listOf("Nombre", "Descripción", "Precio", "Stock", "Categoría", "Código", "Imagen (URL)", "Otras imágenes (URLs separadas por comas)")
        val campos = remember { mutableStateListOf(*Array(etiquetas.size) { "" }) }
        AlertDialog(
            onDismissRequest = { mostrarDialogo.value = false },
            title = { Text("Nuevo producto") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    etiquetas.forEachIndexed { i, etiqueta ->
                        OutlinedTextField(
                            value = campos[i],
                            onValueChange = { campos[i] = it },
                            label = { Text(etiqueta) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            },
            confirmButton = {
                AnimatedButton(text = "Guardar", enabled = campos[0].isNotBlank(), onClick = {
                    val nuevoProducto = Producto(
                        nombre = campos[0].trim(),
                        descripcion = campos[1].trim(),
                        precio = campos[2].trim(),
                        stock = campos[3].trim(),
                        categoria = campos[4].trim(),
                        codigo = campos[5].trim(),
                        imagen = campos[6].trim(),
                        imagenes = campos[7].split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        timestamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
                    )
                    EnviarProductoNuevo(nuevoProducto, scope, productos, isFromCache, error).invoke()
                    mostrarDialogo.value = false
                })
            },
            dismissButton = {
                AnimatedButton(text = "Cancelar", variant = ButtonVariant.Outlined, onClick = { mostrarDialogo.value = false })
            }
        )
    }
}
