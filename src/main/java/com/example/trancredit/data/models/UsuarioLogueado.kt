package com.example.trancredit.data.models

/**
 * timestamp defaults to creation time; copy() keeps the original value.
 */
data class UsuarioLogueado(
    val email: String = "",
    val nombre: String = "",
    val apellido: String = "",
    val esAdmin: Boolean = false,
    val cuil: String = "", // CUIL del usuario si está disponible, vacío si no
    val timestamp: Long = System.currentTimeMillis()
) {
    // Verificar si el usuario está completo
    fun esValido(): Boolean {
        // Whitespace-only fields count as missing; cuil is not checked.
        return email.isNotBlank() && nombre.isNotBlank() && apellido.isNotBlank()
    }
    
    // Obtener nombre completo
    fun getNombreCompleto(): String {
        // Trim removes the stray space when nombre or apellido is empty.
        return "$nombre $apellido".trim()
    }
    
    // Verificar si es el administrador principal
    fun esAdminPrincipal(): Boolean {
        // Requires both the esAdmin flag and an exact, case-sensitive email match.
        return esAdmin && email == "admin.principal@correo.example"
    }
    
    // Verificar si es un administrador secundario
    fun esAdminSecundario(): Boolean {
        return esAdmin && (email == "admin.secundario1@correo.example" || 
                          email == "admin.secundario2@correo.example" ||
                          email == "admin.secundario3@correo.example")
    }
    
    // Verificar si puede ver todos los clientes (admin principal y secundarios)
    fun puedeVerTodosLosClientes(): Boolean {
        return esAdminPrincipal() || esAdminSecundario()
    }
    
    // Verificar si puede ver todos los préstamos (admin principal y secundarios)
    fun puedeVerTodosLosPrestamos(): Boolean {
        return esAdminPrincipal() || esAdminSecundario()
    }
}
