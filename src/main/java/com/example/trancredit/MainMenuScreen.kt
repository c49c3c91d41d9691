/*
 * Builds the main menu from a fixed list that pairs each MenuItem with its route, and tapping a
 * card navigates to that route. The logout button clears the signed-in user and the cached
 * credentials, then returns to login. The greeting reads UsuarioGlobal during composition.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

/**
 * Menú principal: saluda al usuario, abre cada área y cierra la sesión.
 */
@Composable
fun MainMenuScreen(navController: NavHostController) {
    // This is read on each recomposition; a null user shows the greeting with no name.
    val usuario = UsuarioGlobal.getUsuarioActual()
    // List order is the on-screen order, and the second value of each pair must be a route
    // registered in the navigation graph.
    val opciones = listOf(
        MenuItem("Clientes", Icons.Filled.People, false) to "clientes",
        MenuItem("Registrar cliente", Icons.Filled.PersonAdd, false) to "registro_cliente",
        MenuItem("Préstamos", Icons.Filled.AttachMoney, false) to "prestamos",
        MenuItem("Calculadora", Icons.Filled.Calculate, false) to "calculadora",
        MenuItem("Productos", Icons.Filled.ShoppingCart, false) to "productos"
    )
    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        Text("Hola, ${usuario?.getNombreCompleto() ?: ""}", style = MaterialTheme.typography.headlineSmall)
        ConsistentSpacer(SpacingSize.Medium)
        // weight(1f) gives the list the leftover height, which keeps the logout button at the
        // bottom.
        AnimatedLazyColumn(items = opciones, modifier = Modifier.weight(1f)) { _, (item, ruta) ->
            AnimatedCard(modifier = Modifier.fillMaxWidth(), onClick = { navController.navigate(ruta) }) {
                Row(modifier = Modifier.padding(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                    Icon(item.icon, contentDescription = null, modifier = Modifier.size(IconSize.lg))
                    ConsistentSpacer(SpacingSize.Medium)
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // The session and the credential cache are cleared before navigating. popUpTo(0) with
        // inclusive pops every destination, so after logout Back cannot reach the menu or any
        // earlier screen.
        AnimatedButton(
            text = "Cerrar sesión",
            icon = Icons.AutoMirrored.Filled.Logout,
            variant = ButtonVariant.Outlined,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                UsuarioGlobal.setUsuario(null)
                CredencialesCache.clear()
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        )
    }
}
