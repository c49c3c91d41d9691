package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * Pantalla de ingreso: email y clave se verifican contra la hoja de usuarios.
 */
@Composable
fun LoginScreen(navController: NavHostController) {
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var cargando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("TranCredit", style = MaterialTheme.typography.headlineLarge)
        ConsistentSpacer(SpacingSize.Large)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        ConsistentSpacer(SpacingSize.Small)
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            label = { Text("Clave") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        ConsistentSpacer(SpacingSize.Medium)
        if (cargando) {
            CircularProgressIndicator()
        } else {
            AnimatedButton(
                text = "Ingresar",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (email.isBlank() || clave.isBlank()) {
                        mensaje = "Ingrese email y clave"
                        return@AnimatedButton
                    }
                    cargando = true
                    mensaje = null
                    scope.launch {
                        val usuario = try {
                            verificarUsuarioEnGoogleSheets(email.trim(), clave, false)
                        } catch (e: Exception) {
                            mensaje = "Error de conexión: ${e.message}"
                            null
                        }
                        cargando = false
                        if (usuario != null) {
                            UsuarioGlobal.setUsuario(usuario)
                            navController.navigate("main_menu") { popUpTo("login") { inclusive = true } }
                        } else if (mensaje == null) {
                            mensaje = "Email o clave incorrectos"
                        }
                    }
                }
            )
        }
        mensaje?.let {
            ConsistentSpacer(SpacingSize.Small)
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}
