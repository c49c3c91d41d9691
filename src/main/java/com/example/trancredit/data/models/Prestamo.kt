package com.example.trancredit.data.models

data class Prestamo(
    val id: String = "",
    val clienteNombre: String = "",
    val clienteApellido: String = "",
    val clienteCuil: String = "",
    val monto: String = "",
    val cuota: String = "",
    val total: String = "",
    val dias: String = "",
    val fechaInicio: String = "",
    val fechaVencimiento: String = "",
    val estado: String = "Activo",
    val observaciones: String = "",
    val localidad: String = "",
    val contadorPagos: Int = 0,
    val timestamp: Long = System.currentTimeMillis()
) {
    // ====================================================
    // PROPIEDADES CALCULADAS
    // ====================================================

    val clienteNombreCompleto: String
        get() = "$clienteNombre $clienteApellido".trim()

    /**
     * A decimal comma becomes a point, so "1500,50" reads as 1500.5; blank or unparseable text
     * yields 0.0.
     */
    val montoNumerico: Double
        get() = monto.replace(",", ".").toDoubleOrNull() ?: 0.0

    val cuotaNumerica: Double
        get() = cuota.replace(",", ".").toDoubleOrNull() ?: 0.0

    val totalNumerico: Double
        get() = total.replace(",", ".").toDoubleOrNull() ?: 0.0

    val diasNumericos: Int
        get() = dias.toIntOrNull() ?: 0

    // ====================================================
    // MÉTODOS DE VALIDACIÓN Y UTILIDAD
    // ====================================================

    fun esValido(): Boolean {
        return clienteNombre.isNotBlank() &&
                clienteApellido.isNotBlank() &&
                clienteCuil.isNotBlank() &&
                monto.isNotBlank() &&
                cuota.isNotBlank() &&
                dias.isNotBlank()
    }

    /**
     * Un préstamo se considera FINALIZADO si el campo de estado es "Finalizado" o "Pagado",
     * o si el contador de pagos alcanza o supera la cantidad de días.
     */
    fun estaFinalizado(): Boolean {
        // When dias is blank or not a number, diasNumericos is 0 and this check holds, so such a
        // loan counts as finished.
        return estado.equals("Finalizado", ignoreCase = true) ||
                estado.equals("Pagado", ignoreCase = true) ||
                contadorPagos >= diasNumericos
    }

    /**
     * Calcula el progreso de pagos en porcentaje; 0 si el préstamo no tiene días definidos.
     */
    fun progresoPorcentaje(): Int {
        val dias = diasNumericos
        if (dias <= 0) return 0

        // Truncates rather than rounds: 7 of 30 payments gives 23. Exceeds 100 when contadorPagos
        // is above dias.
        return ((contadorPagos.toDouble() / dias.toDouble()) * 100).toInt()
    }

    fun cuotasRestantes(): Int {
        val dias = diasNumericos
        return maxOf(0, dias - contadorPagos)
    }

    fun montoRestante(): Double {
        // Example: total 1200, cuota 100 and 5 payments leave 700; paying past the total is
        // clamped to 0.
        val totalPagado = cuotaNumerica * contadorPagos
        return maxOf(0.0, totalNumerico - totalPagado)
    }
}
