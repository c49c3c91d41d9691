/*
 * Renders the login form for the flow driven by LoginViewModel. The typed email and password stay
 * in local state. The button asks the view model to validate the fields and then log in. The view
 * model's uiState drives the error text, the spinner and the success signal. A successful login is
 * handed to the caller through onLoginSuccess; this screen does not navigate.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.trancredit.presentation.viewmodel.LoginViewModel

/**
 * Login de MainActivityRefactored: valida los campos en el view model y luego inicia sesión.
 */
@Composable
fun LoginScreenRefactored(
    navController: NavHostController,
    viewModel: LoginViewModel,
    onLoginSuccess: (UsuarioLogueado) -> Unit
) {
    // collectAsState recomposes the screen on every new uiState emission.
    val uiState by viewModel.uiState.collectAsState()
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }

    // El view model sobrevive al cierre de sesión, así que el éxito se consume una sola vez
    LaunchedEffect(uiState.isLoginSuccessful) {
        // The flag is reset even when usuario is null, and in that case onLoginSuccess is simply
        // not called.
        if (uiState.isLoginSuccessful) {
            viewModel.resetLoginSuccess()
            uiState.usuario?.let(onLoginSuccess)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Iniciar sesión", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            label = { Text("Clave") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        // An empty string means there is no error to show.
        if (uiState.error.isNotEmpty()) {
            Text(uiState.error, color = MaterialTheme.colorScheme.error)
        }
        if (uiState.isLoading) {
            CircularProgressIndicator()
        } else {
            Button(onClick = {
                if (viewModel.validateFields(email, clave)) {
                    viewModel.login(email, clave, rememberCredentials = false)
                }
            }) {
                Text("Ingresar")
            }
        }
    }
}
