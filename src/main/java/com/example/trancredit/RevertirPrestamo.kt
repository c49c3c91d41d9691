/*
 * Each time invoke runs, hands onPrestamoUpdated a copy of the loan given at construction.
 */
package com.example.trancredit

class RevertirPrestamo(
    private val prestamo: Prestamo,
    private val onPrestamoUpdated: (Prestamo) -> Unit
) {
    suspend fun invoke() {
        // The callback receives a copy with every field, contadorPagos included, unchanged.
        val prestamoRevertido = prestamo.copy(contadorPagos = prestamo.contadorPagos)
        onPrestamoUpdated(prestamoRevertido)
    }
}
