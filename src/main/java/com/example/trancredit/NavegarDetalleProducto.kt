/*
 * Turns a Producto into a JSON string and navigates to the detalle_producto route with that string
 * as a URL-encoded path argument; invoking the instance performs the navigation, so it can be
 * passed wherever a no-argument callback is expected.
 */
package com.example.trancredit

import android.net.Uri
import androidx.navigation.NavHostController
import org.json.JSONObject

/**
 * Clase que encapsula la navegación a detalle de producto.
 */
class NavegarDetalleProducto(
    private val navController: NavHostController,
    private val producto: Producto
) : () -> Unit {
    override fun invoke() {
        // Crear JSON con los datos del producto
        val json = JSONObject()
        json.put("nombre", producto.nombre)
        json.put("descripcion", producto.descripcion)
        json.put("precio", producto.precio)
        json.put("stock", producto.stock)
        json.put("categoria", producto.categoria)
        json.put("codigo", producto.codigo)
        json.put("imagen", producto.imagen)
        // The image list becomes one comma-joined string, e.g. [a.jpg, b.jpg] gives "a.jpg,b.jpg".
        json.put("imagenes", producto.imagenes.joinToString(","))
        json.put("timestamp", producto.timestamp)

        val productoJson = json.toString()
        // Uri.encode escapes characters such as /, ? and & in the JSON, so the whole object stays
        // a single route segment.
        navController.navigate("detalle_producto/${Uri.encode(productoJson)}")
    }
}
