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
        // porcentaje is a fraction, read as its decimal digits (0.29 gives "29%"), and toInt
        // truncates, so 0.125 gives "12%".
        return "${java.math.BigDecimal.valueOf(porcentaje).movePointRight(2).toInt()}%"
    }
    
    fun getRangoFormateado(): String {
        return "$diasMin-$diasMax días"
    }
}
