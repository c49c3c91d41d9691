/*
 * Loads products through a cache. cargarProductosDesdeGoogleSheets serves ProductosCache whenever
 * get returns a list and otherwise falls through to recargarProductos. recargarProductos calls the
 * obtenerProductos action, maps each row with productoDesdeJson and stores the result.
 * productoDesdeJson also serves callers that already hold product JSON.
 */
package com.example.trancredit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Devuelve los productos de ProductosCache mientras estén vigentes; si no, los trae de la hoja.
 */
suspend fun cargarProductosDesdeGoogleSheets(): List<Producto> = ProductosCache.get() ?: recargarProductos()

/**
 * Trae todos los productos de la hoja (acción obtenerProductos), sin mirar la caché, y los guarda
 * en ProductosCache. Las imágenes adicionales llegan en una sola cadena separada por comas.
 * Un error de red o de respuesta se propaga al llamador.
 */
suspend fun recargarProductos(): List<Producto> = withContext(Dispatchers.IO) {
    // A response that is not an array throws here, and then ProductosCache.put is never reached.
    val respuesta = JSONArray(enviarAccionAppsScript(JSONObject().put("action", "obtenerProductos")))
    // Each row goes through productoDesdeJson. An imagenes value of "a, b,," yields the list [a,
    // b], because entries are trimmed and blank ones are dropped.
    val productos = (0 until respuesta.length()).map { i -> productoDesdeJson(respuesta.getJSONObject(i)) }
    ProductosCache.put(productos)
    productos
}

/**
 * Un producto de la hoja o del JSON de NavegarDetalleProducto: las imágenes adicionales llegan en
 * una sola cadena separada por comas.
 */
fun productoDesdeJson(p: JSONObject) = Producto(
    nombre = p.optString("nombre"),
    descripcion = p.optString("descripcion"),
    precio = p.optString("precio"),
    stock = p.optString("stock"),
    categoria = p.optString("categoria"),
    codigo = p.optString("codigo"),
    imagen = p.optString("imagen"),
    imagenes = p.optString("imagenes").split(",").map { it.trim() }.filter { it.isNotEmpty() },
    timestamp = p.optString("timestamp")
)
