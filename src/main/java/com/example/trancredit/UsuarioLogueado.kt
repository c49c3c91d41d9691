/*
 * Represents a signed-in user; an admin role needs both the esAdmin flag and one of the listed
 * emails.
 */
package com.example.trancredit

data class UsuarioLogueado(
    val email: String,
    val nombre: String,
    val apellido: String,
    val esAdmin: Boolean,
    val cuil: String
) {
    /**
     * The trim removes the extra space, so an empty apellido yields just nombre.
     */
    fun getNombreCompleto(): String = "$nombre $apellido".trim()
    
    fun esValido(): Boolean = email.isNotBlank() && nombre.isNotBlank() && apellido.isNotBlank()
    
    // Administrador principal
    fun esAdminPrincipal(): Boolean = esAdmin && (email == "admin1@usuarios.example")
    
    // Administradores secundarios
    fun esAdminSecundario(): Boolean = esAdmin && (email == "admin2@usuarios.example" || email == "admin3@usuarios.example" || email == "admin4@usuarios.example")
    
    /**
     * Both visibility checks grant exactly the same set of users.
     */
    fun puedeVerTodosLosClientes(): Boolean = esAdminPrincipal() || esAdminSecundario()
    
    fun puedeVerTodosLosPrestamos(): Boolean = esAdminPrincipal() || esAdminSecundario()
}
