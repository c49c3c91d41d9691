/*
 * Validates form-style text inputs (email, phone, CUIL, date, amount and generic required fields),
 * each time returning a ValidationResult with a Spanish message instead of throwing. Each
 * validator first rejects null or blank input. It then checks the format with a precompiled regex,
 * a list of date parsers or numeric parsing, logs the outcome, and turns any exception into a
 * failed result. validateMultipleFields picks a validator for each map entry from its lowercased
 * key and falls back to the required-field check. The SimpleDateFormat instances are shared across
 * calls, and isValidDate resets their lenient flag on every use.
 */
package com.example.trancredit

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

object ValidationManager {
    private const val TAG = "ValidationManager"
    
    // Patrones de validación
    private val EMAIL_PATTERN = Pattern.compile(
        "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"
    )
    
    /**
     * Allows an optional leading plus, then 7 to 15 digits. isValidPhone strips spaces,
     * parentheses and hyphens first, so "(011) 4555-1234" becomes "01145551234" (11 digits) and
     * passes.
     */
    private val PHONE_PATTERN = Pattern.compile(
        "^[+]?[0-9]{7,15}$"
    )
    
    /**
     * Checks only the digit layout of two digits, hyphen, eight digits, hyphen, one digit, so
     * "20-12345678-9" passes and "20123456789" fails.
     */
    private val CUIL_PATTERN = Pattern.compile(
        "^[0-9]{2}-[0-9]{8}-[0-9]$"
    )
    
    // Formatos de fecha soportados
    private val DATE_FORMATS = listOf(
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
        SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
    )
    
    /**
     * Every validator returns this type on both success and failure, with a display message in
     * each case, so callers must test isValid rather than the message.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String
    )
    
    /**
     * Valida un email
     */
    fun isValidEmail(email: String?): ValidationResult {
        return try {
            when {
                email.isNullOrBlank() -> {
                    Log.w(TAG, "Email vacío o nulo")
                    ValidationResult(false, "Email requerido")
                }
                !EMAIL_PATTERN.matcher(email.trim()).matches() -> {
                    Log.w(TAG, "Email con formato inválido: $email")
                    ValidationResult(false, "Formato de email inválido")
                }
                else -> {
                    Log.d(TAG, "Email válido: $email")
                    ValidationResult(true, "Email válido")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando email: ${e.message}", e)
            ValidationResult(false, "Error validando email")
        }
    }
    
    /**
     * Valida un número de teléfono
     */
    fun isValidPhone(phone: String?): ValidationResult {
        return try {
            when {
                phone.isNullOrBlank() -> {
                    Log.w(TAG, "Teléfono vacío o nulo")
                    ValidationResult(false, "Teléfono requerido")
                }
                else -> {
                    // Limpiar el teléfono de espacios, guiones y paréntesis
                    val cleanPhone = phone.replace(Regex("[\\s()-]"), "")
                    // The pattern is applied to the cleaned string, while the logs and result
                    // describe the original input.
                    if (!PHONE_PATTERN.matcher(cleanPhone).matches()) {
                        Log.w(TAG, "Teléfono con formato inválido: $phone")
                        ValidationResult(false, "Formato de teléfono inválido")
                    } else {
                        Log.d(TAG, "Teléfono válido: $phone")
                        ValidationResult(true, "Teléfono válido")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando teléfono: ${e.message}", e)
            ValidationResult(false, "Error validando teléfono")
        }
    }
    
    /**
     * Valida un CUIL
     */
    fun isValidCUIL(cuil: String?): ValidationResult {
        return try {
            when {
                cuil.isNullOrBlank() -> {
                    Log.w(TAG, "CUIL vacío o nulo")
                    ValidationResult(false, "CUIL requerido")
                }
                // Trimmed before matching, so " 20-12345678-9 " is accepted.
                !CUIL_PATTERN.matcher(cuil.trim()).matches() -> {
                    Log.w(TAG, "CUIL con formato inválido: $cuil")
                    ValidationResult(false, "Formato de CUIL inválido (XX-XXXXXXXX-X)")
                }
                else -> {
                    Log.d(TAG, "CUIL válido: $cuil")
                    ValidationResult(true, "CUIL válido")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando CUIL: ${e.message}", e)
            ValidationResult(false, "Error validando CUIL")
        }
    }
    
    /**
     * Valida una fecha
     */
    fun isValidDate(dateString: String?): ValidationResult {
        return try {
            if (dateString.isNullOrBlank()) {
                Log.w(TAG, "Fecha vacía o nula")
                // Returning from inside the try exits the whole function with this result, so the
                // format loop never runs for blank input.
                return ValidationResult(false, "Fecha requerida")
            }
            
            var isValid = false
            var validFormat = ""
            
            // Formats are tried in list order and the first successful parse wins. "2024-01-15"
            // fails dd/MM/yyyy (day 2024 is out of range when strict) and then matches yyyy-MM-dd.
            // "31/02/2024" is rejected by all three formats.
            for (format in DATE_FORMATS) {
                try {
                    // The flag is set on each pass because lenient parsing would roll out-of-range
                    // fields over, for example treating month 13 as January of the next year, and
                    // accept them.
                    format.isLenient = false
                    // On failure parse throws, and the inner catch swallows the exception so the
                    // next format is tried.
                    val date = format.parse(dateString.trim())
                    if (date != null) {
                        isValid = true
                        validFormat = format.toPattern()
                        break
                    }
                } catch (e: Exception) {
                    // Continuar con el siguiente formato
                }
            }
            
            if (isValid) {
                Log.d(TAG, "Fecha válida: $dateString (formato: $validFormat)")
                ValidationResult(true, "Fecha válida")
            } else {
                Log.w(TAG, "Fecha con formato inválido: $dateString")
                ValidationResult(false, "Formato de fecha inválido")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando fecha: ${e.message}", e)
            ValidationResult(false, "Error validando fecha")
        }
    }
    
    /**
     * Valida un monto
     */
    fun isValidAmount(amount: String?): ValidationResult {
        return try {
            when {
                amount.isNullOrBlank() -> {
                    Log.w(TAG, "Monto vacío o nulo")
                    ValidationResult(false, "Monto requerido")
                }
                else -> {
                    val cleanAmount = amount.replace(",", ".").replace(" ", "")
                    val amountValue = cleanAmount.toDoubleOrNull()
                    
                    when {
                        amountValue == null || amountValue.isNaN() -> {
                            Log.w(TAG, "Monto con formato inválido: $amount")
                            ValidationResult(false, "Formato de monto inválido")
                        }
                        // Zero and negative values fail, so the accepted range is greater than 0
                        // and up to and including 999999999.
                        amountValue <= 0 -> {
                            Log.w(TAG, "Monto debe ser mayor a cero: $amount")
                            ValidationResult(false, "Monto debe ser mayor a cero")
                        }
                        amountValue > 999999999.0 -> {
                            Log.w(TAG, "Monto excede el límite máximo: $amount")
                            ValidationResult(false, "Monto excede el límite máximo")
                        }
                        else -> {
                            Log.d(TAG, "Monto válido: $amount")
                            ValidationResult(true, "Monto válido")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando monto: ${e.message}", e)
            ValidationResult(false, "Error validando monto")
        }
    }
    
    /**
     * Valida un campo requerido
     */
    fun isRequiredField(value: String?, fieldName: String): ValidationResult {
        return try {
            // Only emptiness is checked, so any non-blank text, including a single character,
            // counts as valid.
            if (value.isNullOrBlank()) {
                Log.w(TAG, "Campo requerido vacío: $fieldName")
                ValidationResult(false, "$fieldName es requerido")
            } else {
                Log.d(TAG, "Campo requerido válido: $fieldName")
                ValidationResult(true, "$fieldName válido")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error validando campo requerido $fieldName: ${e.message}", e)
            ValidationResult(false, "Error validando $fieldName")
        }
    }
    
    /**
     * Valida múltiples campos a la vez
     */
    fun validateMultipleFields(fields: Map<String, String?>): Map<String, ValidationResult> {
        // Results are keyed by the original field names. mutableMapOf keeps insertion order, so
        // the output follows the iteration order of the input map.
        val results = mutableMapOf<String, ValidationResult>()
        
        try {
            // Keys are matched case-insensitively, so "Email" uses the email validator. An unknown
            // key such as "nombre" falls to the required-field check, with the key used as the
            // field name in the message.
            fields.forEach { (fieldName, value) ->
                val result = when (fieldName.lowercase()) {
                    "email" -> isValidEmail(value)
                    "phone", "telefono" -> isValidPhone(value)
                    "cuil" -> isValidCUIL(value)
                    "fecha", "date" -> isValidDate(value)
                    "monto", "amount" -> isValidAmount(value)
                    else -> isRequiredField(value, fieldName)
                }
                results[fieldName] = result
            }
            
            Log.d(TAG, "Validación múltiple completada para ${fields.size} campos")
        } catch (e: Exception) {
            // Each validator already catches its own exceptions. If this block is reached anyway,
            // it overwrites every entry, including results already computed, with a failure.
            Log.e(TAG, "Error en validación múltiple: ${e.message}", e)
            fields.keys.forEach { fieldName ->
                results[fieldName] = ValidationResult(false, "Error validando $fieldName")
            }
        }
        
        return results
    }
}
