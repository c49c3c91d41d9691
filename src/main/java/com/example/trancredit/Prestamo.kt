package com.example.trancredit

/**
 * Data class para los préstamos
 */
data class Prestamo(
    val id: String,
    val clienteNombre: String,
    val clienteApellido: String,
    val clienteCuil: String,
    val clienteTelefono: String = "",
    val monto: String,
    val cuota: String,
    val total: String,
    val dias: String,
    val fechaInicio: String,
    val fechaVencimiento: String,
    val estado: String,
    val observaciones: String,
    val localidad: String,
    val contadorPagos: Int = 0, // Cantidad de pagos registrados
    val fechaFinalizado: String = "" // Fecha de finalización
)
