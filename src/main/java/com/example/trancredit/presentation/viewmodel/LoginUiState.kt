package com.example.trancredit.presentation.viewmodel

import com.example.trancredit.UsuarioLogueado

/**
 * Estado UI para la pantalla de login
 */
data class LoginUiState(
    val isLoading: Boolean = false,
    val isLoginSuccessful: Boolean = false,
    val usuario: UsuarioLogueado? = null,
    val error: String = ""
)
