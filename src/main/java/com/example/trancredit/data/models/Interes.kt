package com.example.trancredit.data.models

/**
 * Modelo de datos para representar una configuración de Interés
 */
data class Interes(
    val diasMin: Int = 0,
    val diasMax: Int = 0,
    val porcentaje: Double = 0.0,
    val activo: Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Valida que la configuración de interés sea válida
     */
    fun esValido(): Boolean {
        return diasMin >= 0 && diasMax >= diasMin && porcentaje >= 0.0
    }
    
    /**
     * Verifica si un número de días está dentro del rango
     */
    fun contieneDias(dias: Int): Boolean {
        // Both bounds are inclusive, so ranges sharing an endpoint both match that day.
        return dias >= diasMin && dias <= diasMax
    }
    
    /**
     * Calcula el interés para un monto dado
     */
    fun calcularInteres(monto: Double): Double {
        // porcentaje is a percentage, not a fraction: 5.0 on 1000.0 gives 50.0.
        return porcentaje / 100.0 * monto
    }
    
    /**
     * Obtiene una descripción del rango de días
     */
    fun descripcionRango(): String {
        return if (diasMin == diasMax) {
            "$diasMin días"
        } else {
            "$diasMin - $diasMax días"
        }
    }
    
    /**
     * Formatea el porcentaje para mostrar
     */
    fun porcentajeFormateado(): String {
        // The doubled %% prints a literal percent sign, so 12.5 shows as "12.5%".
        return String.format("%.1f%%", porcentaje)
    }
}
