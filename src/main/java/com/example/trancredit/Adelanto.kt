/*
 * Holds one adelanto record; every field is a string, empty by default, except timestamp, which is
 * set to the construction time in milliseconds.
 */
package com.example.trancredit

data class Adelanto(
    val id: String = "",
    val prestamoId: String = "",
    val clienteNombre: String = "",
    val clienteApellido: String = "",
    val clienteCuil: String = "",
    val monto: String = "",
    val fecha: String = "",
    val timestamp: String = System.currentTimeMillis().toString(),
    val usuario: String = "",
    val observaciones: String = ""
)
