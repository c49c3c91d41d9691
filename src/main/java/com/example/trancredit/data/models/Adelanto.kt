package com.example.trancredit.data.models

/**
 * Modelo de datos para representar un Adelanto
 */
data class Adelanto(
    val id: String = "",
    val prestamoId: String = "", // ID del préstamo al que se aplica el adelanto
    val clienteNombre: String = "",
    val clienteApellido: String = "",
    val clienteCuil: String = "",
    val monto: String = "",
    val fecha: String = "",
    val observaciones: String = "",
    val usuario: String = "",
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Obtiene el nombre completo del cliente
     */
    fun getClienteNombreCompleto(): String {
        // trim drops the joining space when either name part is empty.
        return "$clienteNombre $clienteApellido".trim()
    }
    
    /**
     * Convierte el monto string a Double para cálculos
     */
    fun getMontoNumerico(): Double {
        // Accepts a decimal comma, so "1500,50" gives 1500.5; blank or unparseable text gives 0.0
        // instead of throwing.
        return monto.replace(",", ".").toDoubleOrNull() ?: 0.0
    }
    
    /**
     * Valida que el adelanto tenga datos válidos
     */
    fun esValido(): Boolean {
        return prestamoId.isNotBlank() && 
               clienteNombre.isNotBlank() && 
               clienteApellido.isNotBlank() && 
               clienteCuil.isNotBlank() && 
               monto.isNotBlank() &&
               fecha.isNotBlank()
    }
    
    /**
     * Formatea el monto para mostrar
     */
    fun montoFormateado(): String {
        // String.format uses the default locale, so the decimal separator shown can be a comma.
        return String.format("$%.2f", getMontoNumerico())
    }
}
