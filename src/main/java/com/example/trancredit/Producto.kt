package com.example.trancredit

/**
 * Data class para representar un producto
 */
data class Producto(
    val nombre: String,
    val descripcion: String,
    val precio: String,
    val stock: String,
    val categoria: String,
    val codigo: String = "", // Código del producto
    val imagen: String = "",
    val imagenes: List<String> = emptyList(),
    val timestamp: String = ""
)
