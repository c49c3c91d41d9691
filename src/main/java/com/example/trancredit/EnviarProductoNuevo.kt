package com.example.trancredit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clase que encapsula la lógica de enviar un nuevo producto y recargar la lista.
 */
class EnviarProductoNuevo(
    private val nuevoProducto: Producto,
    private val scope: CoroutineScope,
    private val productos: MutableState<List<Producto>>,
    private val isFromCache: MutableState<Boolean>,
    private val error: MutableState<String>
) {
    operator fun invoke() {
        try {
            // The outer catch only sees exceptions thrown while starting the send. A send reported
            // as exito false triggers no reload; its message is shown as the error.
            enviarProductoAGoogleSheets(nuevoProducto) { exito, mensaje ->
                if (exito) {
                    // Recargar productos después de enviar
                    scope.launch {
                        // recargarProductos suspends, so it runs in a coroutine launched from the
                        // callback. Its errors are caught here because the outer try has already
                        // returned.
                        try {
                            val productosRecargados = recargarProductos()
                            productos.value = productosRecargados
                            isFromCache.value = false
                        } catch (e: Exception) {
                            error.value = "Error al recargar productos: ${e.message}"
                        }
                    }
                } else {
                    error.value = "Error al agregar producto: $mensaje"
                }
            }
        } catch (e: Exception) {
            error.value = "Error al agregar producto: ${e.message}"
        }
    }
}
