/*
 * Holds a catalog item whose price is stored as text, parsing it into a number for validation and
 * a two-decimal display string.
 */
package com.example.trancredit.data.models

data class Producto(
    val id: String = "",
    val nombre: String = "",
    val descripcion: String = "",
    val precio: String = "",
    val imagen: String = "",
    val categoria: String = "",
    val stock: Int = 0,
    val activo: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Accepts a comma as decimal separator, so "12,5" reads as 12.5; unparsable text gives 0.0.
     */
    val precioNumerico: Double
        get() = precio.replace(",", ".").toDoubleOrNull() ?: 0.0

    fun esValido(): Boolean {
        // A price such as "0" or "abc" parses to 0.0 and fails the last check.
        return nombre.isNotBlank() &&
                precio.isNotBlank() &&
                precioNumerico > 0.0
    }

    fun tieneImagenValida(): Boolean {
        return imagen.isNotBlank() &&
                (imagen.startsWith("http://") || imagen.startsWith("https://"))
    }

    fun precioFormateado(): String {
        // For 12.5 this yields "$12.50" under the default locale's formatting.
        return String.format("$%.2f", precioNumerico)
    }
}
