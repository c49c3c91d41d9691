/*
 * Drives the login screen by keeping a single LoginUiState in a MutableStateFlow and publishing it
 * read-only. login runs in viewModelScope: it marks loading, asks AuthenticationService to verify
 * the credentials, then stores either the returned user with the success flag or an error message.
 * Thrown exceptions become a connection-error message. validateFields writes the first failed rule
 * into the same error field, and clearError and resetLoginSuccess let the screen reset one-shot
 * results after reacting to them.
 */
package com.example.trancredit.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.trancredit.domain.service.AuthenticationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para manejo de login
 */
class LoginViewModel(private val authenticationService: AuthenticationService
) : ViewModel() {
    
    // Estado UI del login
    private val _uiState = MutableStateFlow(LoginUiState())
    /**
     * Observers get a read-only view, so state changes only through this class's methods.
     */
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()
    
    /**
     * Autenticar usuario verificando sus credenciales
     */
    fun login(email: String, password: String, rememberCredentials: Boolean) {
        viewModelScope.launch {
            // Clears any old message before the new attempt; copy keeps usuario and
            // isLoginSuccessful from earlier state until a branch below overwrites them.
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                error = ""
            )
            
            try {

                // Lógica simple: solo verificar credenciales
                val usuarioValidado = authenticationService.verificarCredenciales(
                    email = email,
                    password = password
                )
                
                // A null result covers both an unknown user and a wrong password, so both get one
                // shared message.
                if (usuarioValidado != null) {
                    // Usuario existe y credenciales correctas
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoginSuccessful = true,
                        usuario = usuarioValidado,
                        error = ""
                    )
                } else {
                    // Usuario no existe o credenciales incorrectas
                    val mensajeError = "Usuario o clave incorrectos, o no registrado."
                    
                    // usuario is not cleared here, so a user from an earlier successful login
                    // stays in state.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        isLoginSuccessful = false,
                        error = mensajeError
                    )
                }
            } catch (e: Exception) {
                // Any exception from the service ends up here, and its message is appended to the
                // text shown to the user.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    isLoginSuccessful = false,
                    error = "Error de conexión: ${e.message}"
                )
            }
        }
    }
    
    /**
     * Limpiar error
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = "")
    }
    
    /**
     * Resetear estado de login exitoso
     */
    fun resetLoginSuccess() {
        // Only the flag is reset; the stored usuario is kept.
        _uiState.value = _uiState.value.copy(
            isLoginSuccessful = false
        )
    }
    
    /**
     * Validar campos de email y contraseña
     */
    fun validateFields(email: String, password: String): Boolean {
        // The first failing rule wins: with email "" and password "", only "El email es requerido"
        // is set, and the service validators only ever see non-blank input.
        return when {
            email.isBlank() -> {
                _uiState.value = _uiState.value.copy(
                    error = "El email es requerido"
                )
                false
            }
            password.isBlank() -> {
                _uiState.value = _uiState.value.copy(
                    error = "La contraseña es requerida"
                )
                false
            }
            !authenticationService.esEmailValido(email) -> {
                _uiState.value = _uiState.value.copy(
                    error = "Email inválido"
                )
                false
            }
            !authenticationService.esPasswordValida(password) -> {
                _uiState.value = _uiState.value.copy(
                    error = "La contraseña debe tener al menos 6 caracteres"
                )
                false
            }
            else -> {
                // When every check passes, the error from an earlier failed validation is cleared.
                _uiState.value = _uiState.value.copy(error = "")
                true
            }
        }
    }
}
