/*
 * Loads products once through cargarProductosDesdeGoogleSheets inside a coroutine and publishes
 * the loading flag, the error text and the list through Compose states that the caller owns.
 */
package com.example.trancredit

import androidx.compose.runtime.MutableState

/**
 * Clase que encapsula la lógica de cargar productos inicialmente.
 */
class CargarProductos(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val productos: MutableState<List<Producto>>
) {
    suspend operator fun invoke() {
        try {
            isLoading.value = true
            error.value = ""
            val productosCargados = cargarProductosDesdeGoogleSheets()
            productos.value = productosCargados
        } catch (e: Exception) {
            // productos is left untouched here, so a failed load keeps the previous list alongside
            // this message.
            error.value = "Error al cargar productos: ${e.message}"
        } finally {
            isLoading.value = false
        }
    }
}
