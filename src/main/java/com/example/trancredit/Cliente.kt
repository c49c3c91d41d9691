/*
 * Holds one client's identity, contact and location data as strings, with esAdmin defaulting to
 * "no".
 */
package com.example.trancredit

data class Cliente(
    val nombre: String,
    val apellido: String,
    val cuil: String,
    val mail: String,
    val celular: String,
    val direccion: String,
    val localidad: String,
    val clave: String,
    val esAdmin: String = "no"
)
