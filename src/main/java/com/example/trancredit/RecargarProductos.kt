/*
 * Refreshes products through recargarProductos with the same loading and error handling as
 * CargarProductos, and on success also sets isFromCache to false.
 */
package com.example.trancredit

import androidx.compose.runtime.MutableState

/**
 * Clase que encapsula la lógica de recargar productos.
 */
class RecargarProductos(
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val productos: MutableState<List<Producto>>,
    private val isFromCache: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            isLoading.value = true
            error.value = ""
            val productosRecargados = recargarProductos()
            productos.value = productosRecargados
            // This runs only after the new list is stored, so a reload that throws leaves both
            // productos and isFromCache unchanged.
            isFromCache.value = false
        } catch (e: Exception) {
            error.value = "Error al recargar productos: ${e.message}"
        } finally {
            isLoading.value = false
        }
    }
}
