/*
 * Holds one transfer record; every field is a string defaulting to empty, except timestamp, which
 * defaults to the creation time in milliseconds.
 */
package com.example.trancredit

data class Transferencia(
    val id: String = "",
    val clienteNombre: String = "",
    val clienteApellido: String = "",
    val clienteCuil: String = "",
    val monto: String = "",
    val fecha: String = "",
    val timestamp: String = System.currentTimeMillis().toString(),
    val usuario: String = "",
    val observaciones: String = "",
    val prestamoId: String = ""
)
