/*
 * Checks two plain rules without any screen: which clients a logged-in user may see, and when a
 * finished loan is hidden. clientesVisibles gets a fixed pair of clients whose CUILs are written
 * with and without dashes. Its expected results show that matching ignores the dashes, and that
 * only listed admin emails that also carry the admin flag see everyone.
 * debeOcultarPrestamoFinalizado gets loans that differ only in fechaFinalizado.
 */
package com.example.trancredit

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientesReglasTest {
    private val ana = Cliente("Ana", "López", "27-22222222-3", "ana@correo.example", "", "", "Arrecifes", "")
    private val carla = Cliente("Carla", "Díaz", "27444444445", "carla@correo.example", "", "", "Mercedes", "")
    private val clientes = listOf(ana, carla)

    /**
     * Only the email, the admin flag and the CUIL vary between cases.
     */
    private fun usuario(email: String, esAdmin: Boolean, cuil: String) = UsuarioLogueado(email, "N", "A", esAdmin, cuil)

    @Test
    fun listedAdminsSeeEveryClientAndOthersOnlyTheClientWithTheirCuil() {
        // Both listed admin emails get the full list back in its original order, whatever their
        // own CUIL.
        assertEquals(clientes, clientesVisibles(clientes, usuario("admin1@usuarios.example", true, "20111111112")))
        assertEquals(clientes, clientesVisibles(clientes, usuario("admin2@usuarios.example", true, "20999999998")))
        // An admin whose email is not listed, and a listed email without the admin flag
        assertEquals(listOf(ana), clientesVisibles(clientes, usuario("otro@usuarios.example", true, "27222222223")))
        assertEquals(listOf(ana), clientesVisibles(clientes, usuario("admin1@usuarios.example", false, "27222222223")))
        // A CUIL that matches no client yields an empty list, and so does a null user with nobody
        // logged in.
        assertEquals(emptyList<Cliente>(), clientesVisibles(clientes, usuario("juan@correo.example", false, "20333333334")))
        assertEquals(emptyList<Cliente>(), clientesVisibles(clientes, null))
    }

    @Test
    fun aFinishedLoanIsHiddenOnlyWhenItFinishedMoreThan30DaysAgo() {
        fun finalizado(fecha: String) = Prestamo(
            id = "1", clienteNombre = "Ana", clienteApellido = "López", clienteCuil = "27222222223", monto = "6000",
            cuota = "260", total = "7800", dias = "30", fechaInicio = "01/09/2026", fechaVencimiento = "",
            estado = "Finalizado", observaciones = "", localidad = "Arrecifes", fechaFinalizado = fecha
        )
        // The dates are built from today, so the 30-day boundary holds whenever the test runs.
        val hoy = LocalDate.now()
        val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // Exactly 30 days ago is kept and 31 is hidden, so the cut is strictly more than 30 days.
        assertFalse(debeOcultarPrestamoFinalizado(finalizado(hoy.minusDays(30).format(formato))))
        assertTrue(debeOcultarPrestamoFinalizado(finalizado(hoy.minusDays(31).format(formato))))
        // A missing finish date, or one not in dd/MM/yyyy, leaves the loan visible rather than
        // hiding it.
        assertFalse(debeOcultarPrestamoFinalizado(finalizado("")))
        assertFalse(debeOcultarPrestamoFinalizado(finalizado("2026-10-13")))
    }
}
