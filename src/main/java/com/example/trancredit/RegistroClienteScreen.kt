/*
 * Collects a client's eight fields in a form, checks that none is blank after trimming, and sends
 * them as one Cliente from a coroutine tied to the screen. Two pieces of local state drive the
 * view: enviando swaps the button for a spinner while a send runs, and mensaje holds the outcome
 * as a success flag plus the text to show, with the flag picking the message color.
 */
package com.example.trancredit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * Registro de un cliente: sus datos, en el orden de Cliente, y el envío a la hoja. Se muestra el
 * mensaje del resultado.
 */
@Composable
fun RegistroClienteScreen(navController: NavHostController) {
    // Positions here must match the Cliente constructor arguments used below, v[0] to v[7].
    // Reordering the labels reorders the data sent.
    val etiquetas = listOf("Nombre", "Apellido", "CUIL", "Mail", "Celular", "Dirección", "Localidad", "Clave")
    // Holds one entry per label, all empty at first, kept across recompositions and indexed by
    // label position.
    val valores = remember { mutableStateListOf(*Array(etiquetas.size) { "" }) }
    var mensaje by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var enviando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().padding(Spacing.md)) {
        EncabezadoPantalla("Registrar cliente", navController)
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            etiquetas.forEachIndexed { i, etiqueta ->
                OutlinedTextField(
                    value = valores[i],
                    onValueChange = { valores[i] = it },
                    label = { Text(etiqueta) },
                    singleLine = true,
                    visualTransformation = if (etiqueta == "Clave") PasswordVisualTransformation() else VisualTransformation.None,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            ConsistentSpacer(SpacingSize.Medium)
            if (enviando) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                AnimatedButton(
                    text = "Registrar",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val v = valores.map { it.trim() }
                        if (v.any { it.isBlank() }) {
                            // A field that is empty or holds only spaces stops the send here with
                            // an error message.
                            mensaje = false to "Complete todos los campos"
                            return@AnimatedButton
                        }
                        enviando = true
                        mensaje = null
                        scope.launch {
                            // The trimmed values are sent, while the boxes keep the text as typed.
                            // The callback turns the result into the message shown below.
                            enviarClienteAGoogleSheets(Cliente(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])) { exito, texto ->
                                mensaje = exito to texto
                            }
                            // Runs after the send call returns and brings the button back.
                            enviando = false
                        }
                    }
                )
            }
            mensaje?.let { (exito, texto) ->
                ConsistentSpacer(SpacingSize.Small)
                // The flag picks the color: primary for success, error otherwise.
                Text(texto, color = if (exito) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }
}
