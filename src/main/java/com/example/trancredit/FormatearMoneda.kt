/*
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
package com.example.trancredit

/**
 * Un importe como moneda con dos decimales, p. ej. 6000.0 -> "$6000.00".
 */
fun formatearMoneda(valor: Double): String {
    return "$${String.format("%.2f", valor)}"
}
