package com.example.trancredit.data.models

/**
 * Modelo de datos para representar un Cliente
 */
data class Cliente(
    val id: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val cuil: String = "",
    val mail: String = "",
    val clave: String = "",
    val localidad: String = "",
    val telefono: String = "", // Campo opcional, puede estar vacío
    val direccion: String = "", // Campo opcional, puede estar vacío
    val observaciones: String = "", // Campo opcional, puede estar vacío
    val esAdmin: Boolean = false, // Indica si el usuario es administrador (true) o cliente (false)
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Obtiene el nombre completo del cliente
     */
    fun getNombreCompleto(): String {
        // trim drops the joining space when either part is empty.
        return "$nombre $apellido".trim()
    }
    
    /**
     * Valida que el cliente tenga datos válidos
     */
    fun esValido(): Boolean {
        // Only these four are required; clave, telefono, direccion and observaciones may be blank.
        return nombre.isNotBlank() && 
               apellido.isNotBlank() && 
               cuil.isNotBlank() && 
               mail.isNotBlank()
    }
    
    /**
     * Formatea el CUIL con guiones
     */
    fun cuilFormateado(): String {
        // Only an 11-character value gets dashes, split 2-8-1: "20123456789" becomes
        // "20-12345678-9". Any other length is returned as stored.
        return if (cuil.length == 11) {
            "${cuil.substring(0, 2)}-${cuil.substring(2, 10)}-${cuil.substring(10)}"
        } else {
            cuil
        }
    }
}
