package com.example.trancredit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Menú principal de MainActivityRefactored: una entrada por área y el cierre de sesión.
 */
@Composable
fun MainMenuScreenRefactored(
    navController: NavHostController,
    usuario: UsuarioLogueado?,
    onLogout: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // usuario es null si la actividad se recreó después del login
        usuario?.let { Text("Hola, ${it.getNombreCompleto()}") }
        listOf(
            "Clientes" to "clientes",
            "Préstamos" to "prestamos",
            "Calculadora" to "calculadora",
            "Productos" to "productos"
        ).forEach { (titulo, ruta) ->
            Button(onClick = { navController.navigate(ruta) }, modifier = Modifier.fillMaxWidth()) {
                Text(titulo)
            }
        }
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text("Cerrar sesión")
        }
    }
}
