/*
 * Holds the logged-in user as Compose snapshot state, so composition that reads getUsuarioActual
 * updates when setUsuario or refreshUser replaces it. refreshUser re-checks the credentials
 * through verificarUsuarioEnGoogleSheets and keeps the current user if the lookup throws.
 */
package com.example.trancredit

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Gestor de usuario global
object UsuarioGlobal {
    /**
     * Starts as null until setUsuario is called.
     */
    private var _usuarioActual by mutableStateOf<UsuarioLogueado?>(null)
    
    fun getUsuarioActual(): UsuarioLogueado? = _usuarioActual
    
    fun setUsuario(usuario: UsuarioLogueado?) {
        try {
            _usuarioActual = usuario
        } catch (e: Exception) {
            Log.e("UsuarioGlobal", "Error estableciendo usuario: ${e.message}")
        }
    }
    
    suspend fun refreshUser(email: String, clave: String) {
        try {
            val usuarioActualizado = verificarUsuarioEnGoogleSheets(email, clave, true)
            // A null lookup result leaves the current user as it was instead of clearing it.
            if (usuarioActualizado != null) {
                setUsuario(usuarioActualizado)
                Log.d("UsuarioGlobal", "Usuario actualizado desde Google Sheets: $email")
            }
        } catch (e: Exception) {
            Log.e("UsuarioGlobal", "Error actualizando usuario: ${e.message}")
            // No hacer nada si falla, mantener el usuario actual
        }
    }
}
