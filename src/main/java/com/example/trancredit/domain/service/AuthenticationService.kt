/*
 * Authenticates users against a user list read from Google Sheets, with a per-email cache in front
 * of it, and answers role and permission questions about a logged-in user. Both lookup methods run
 * on the IO dispatcher. A cache hit returns early; otherwise the full user list is searched by
 * email and a match is written back to the cache. Any exception is logged and becomes null, so
 * callers see an error and "not found" the same way. The session methods share that cache,
 * invalidating one email or every cached user.
 */
package com.example.trancredit.domain.service

import android.util.Log
import com.example.trancredit.UsuarioLogueado
import com.example.trancredit.data.repository.CacheRepository
import com.example.trancredit.data.repository.GoogleSheetsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Servicio de dominio para la autenticación de usuarios
 */
class AuthenticationService(
    private val googleSheetsRepository: GoogleSheetsRepository,
    private val cacheRepository: CacheRepository
) {
    
    /**
     * Verifica credenciales de usuario
     * @param email Email del usuario
     * @param password Contraseña del usuario, comparada con la de la hoja
     * @param forceRefresh Si es true, fuerza actualización desde Google Sheets ignorando caché
     * @return Usuario con ese email y esa contraseña o null si no se encuentra o hay un error
     */
    suspend fun verificarCredenciales(email: String, password: String, forceRefresh: Boolean = false): UsuarioLogueado? {
        return withContext(Dispatchers.IO) {
            try {
                // Verificar en caché si no se fuerza actualización
                if (!forceRefresh) {
                    // A cached user is returned only if claveCorrecta also accepts the password,
                    // so the cache never skips the password check; if the check fails, control
                    // falls through to the sheet lookup.
                    cacheRepository.getUsuario(email)?.takeIf { googleSheetsRepository.claveCorrecta(email, password) }?.let { usuario ->
                        Log.d("AuthenticationService", "Usuario encontrado en caché: $email")
                        // The labeled return leaves the whole withContext block, so the sheet is
                        // not read on a hit.
                        return@withContext usuario
                    }
                } else {
                    // Invalidar caché del usuario específico
                    cacheRepository.invalidateUsuario(email)
                    Log.d("AuthenticationService", "Forzando actualización para usuario: $email")
                }
                
                // Obtener desde Google Sheets
                val usuarios = googleSheetsRepository.obtenerUsuarios()
                // The email comparison is exact and case-sensitive, and find returns the first
                // matching row if the sheet has duplicates.
                val usuarioEncontrado = usuarios.find { it.email == email && googleSheetsRepository.claveCorrecta(email, password) }
                
                if (usuarioEncontrado != null) {
                    Log.d("AuthenticationService", "Usuario autenticado exitosamente: $email")
                    // Guardar en caché
                    cacheRepository.putUsuario(email, usuarioEncontrado)
                    usuarioEncontrado
                } else {
                    Log.d("AuthenticationService", "Usuario no encontrado: $email")
                    null
                }
                
            } catch (e: Exception) {
                // This catch covers cache and sheet calls alike, so the result is null just as for
                // a failed match.
                Log.e("AuthenticationService", "Error verificando credenciales: ${e.message}")
                null
            }
        }
    }
    
    /**
     * Obtiene un usuario por su email
     */
    suspend fun obtenerUsuarioPorEmail(email: String): UsuarioLogueado? {
        return withContext(Dispatchers.IO) {
            try {
                // Verificar en caché primero
                cacheRepository.getUsuario(email)?.let { return@withContext it }
                
                // Obtener desde Google Sheets
                val usuarios = googleSheetsRepository.obtenerUsuarios()
                val usuario = usuarios.find { it.email == email }
                
                if (usuario != null) {
                    cacheRepository.putUsuario(email, usuario)
                }
                
                usuario
            } catch (e: Exception) {
                Log.e("AuthenticationService", "Error obteniendo usuario: ${e.message}")
                null
            }
        }
    }
    
    /**
     * Verifica si un usuario es administrador
     */
    fun esAdministrador(usuario: UsuarioLogueado?): Boolean {
        // This and the other role checks return false for a null user instead of throwing.
        return usuario?.esAdmin ?: false
    }
    
    /**
     * Verifica si un usuario es administrador principal
     */
    fun esAdministradorPrincipal(usuario: UsuarioLogueado?): Boolean {
        return usuario?.esAdminPrincipal() ?: false
    }
    
    /**
     * Verifica si un usuario es administrador secundario
     */
    fun esAdministradorSecundario(usuario: UsuarioLogueado?): Boolean {
        return usuario?.esAdminSecundario() ?: false
    }
    
    /**
     * Obtiene los permisos de un usuario
     */
    fun puedeVerTodosLosClientes(usuario: UsuarioLogueado?): Boolean {
        return usuario?.puedeVerTodosLosClientes() ?: false
    }
    
    fun puedeVerTodosLosPrestamos(usuario: UsuarioLogueado?): Boolean {
        return usuario?.puedeVerTodosLosPrestamos() ?: false
    }
    
    /**
     * Cierra la sesión de un usuario (limpia caché específico)
     */
    fun limpiarSesion(email: String) {
        cacheRepository.invalidateUsuario(email)
        Log.d("AuthenticationService", "Sesión limpiada para usuario: $email")
    }
    
    /**
     * Limpia todas las sesiones (caché de usuarios)
     */
    fun limpiarTodasLasSesiones() {
        cacheRepository.clearUsuariosCache()
        Log.d("AuthenticationService", "Todas las sesiones limpiadas")
    }
    
    /**
     * Verifica si un email es válido
     */
    fun esEmailValido(email: String): Boolean {
        val emailRegex = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$".toRegex()
        return emailRegex.matches(email)
    }
    
    /**
     * Verifica si una contraseña es válida
     */
    fun esPasswordValida(password: String): Boolean {
        // Only the length is checked: "abcdef" passes and "abcde" fails.
        return password.length >= 6
    }
    
    /**
     * Obtiene estadísticas de autenticación
     */
    fun getAuthStats(): Map<String, Any> {
        val cacheStats = cacheRepository.getCacheStats()
        // If the "usuarios" stat is missing or not an Int, usuariosCount is 0, so cacheExpired
        // reports true while usuariosEnCache passes the raw value through.
        val usuariosCount = cacheStats["usuarios"] as? Int ?: 0
        
        return mapOf(
            "usuariosEnCache" to (cacheStats["usuarios"] ?: 0),
            "cacheExpired" to (usuariosCount == 0)
        )
    }
}
