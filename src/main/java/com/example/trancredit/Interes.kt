package com.example.trancredit

data class Interes(
    val diasMin: Int,
    val diasMax: Int,
    val porcentaje: Double
) {
    fun contieneDias(dias: Int): Boolean {
        // Both bounds are inclusive.
        return dias >= diasMin && dias <= diasMax
    }
    
    fun getPorcentajeFormateado(): String {
        // porcentaje is a fraction, and toInt truncates, so 0.125 gives "12%".
        return "${(porcentaje * 100).toInt()}%"
    }
    
    fun getRangoFormateado(): String {
        return "$diasMin-$diasMax días"
    }
}
