/*
 * Validates and cleans the loan app's form input, mostly by passing values to ValidationManager
 * and turning its results into form state or ValidationResult messages. validateField is the
 * Compose-side check: it keeps its own remembered state and re-runs only when the typed value
 * changes. validateForm combines per-field states into a FormState. The remaining functions work
 * on plain string maps or single strings before data goes out. Sanitizing picks a cleaner for each
 * key. The date, amount and client checks return the first failure they find, and exceptions
 * become a failed result instead of propagating.
 */
package com.example.trancredit

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FormValidationManager {
    private const val TAG = "FormValidationManager"
    
    // Tipos de validación
    enum class ValidationType {
        EMAIL,
        PHONE,
        CUIL,
        DATE,
        AMOUNT,
        REQUIRED,
        TEXT
    }
    
    // Estado de validación de un campo
    data class ValidationState(
        val isValid: Boolean = false,
        val errorMessage: String = "",
        val isDirty: Boolean = false,
        val isFocused: Boolean = false
    )
    
    // Estado general del formulario
    data class FormState(
        val fields: Map<String, ValidationState> = emptyMap(),
        val isFormValid: Boolean = false,
        val canSubmit: Boolean = false
    )
    
    /**
     * Valida un campo específico y actualiza su estado
     */
    @Composable
    fun validateField(
        value: String,
        fieldName: String,
        validationType: ValidationType,
        isRequired: Boolean = true
    ): ValidationState {
        /**
         * Remembered state belongs to this call's position in the composition, not to fieldName.
         * On the first composition the defaults (invalid, no message, not dirty) are returned
         * until the effect has run and triggered recomposition.
         */
        var errorMessage by remember { mutableStateOf("") }
        var isValid by remember { mutableStateOf(false) }
        var isDirty by remember { mutableStateOf(false) }
        
        /**
         * Keyed only on value, so changing validationType or isRequired without a new value does
         * not re-run the check.
         */
        LaunchedEffect(value) {
            if (value.isNotEmpty()) {
                isDirty = true
                
                val result = when (validationType) {
                    ValidationType.EMAIL -> ValidationManager.isValidEmail(value)
                    ValidationType.PHONE -> ValidationManager.isValidPhone(value)
                    ValidationType.CUIL -> ValidationManager.isValidCUIL(value)
                    ValidationType.DATE -> ValidationManager.isValidDate(value)
                    ValidationType.AMOUNT -> ValidationManager.isValidAmount(value)
                    ValidationType.REQUIRED -> ValidationManager.isRequiredField(value, fieldName)
                    // TEXT and REQUIRED share the same check, so a TEXT field is only tested for
                    // presence.
                    ValidationType.TEXT -> ValidationManager.isRequiredField(value, fieldName)
                }
                
                isValid = result.isValid
                errorMessage = if (!result.isValid) result.message else ""
                
                Log.d(TAG, "Validación $fieldName: ${result.isValid} - ${result.message}")
            } else {
                // An empty field counts as untouched. It is valid only when optional, so an empty
                // optional field gives isValid true and no message.
                isDirty = false
                isValid = !isRequired
                errorMessage = if (isRequired) "$fieldName es requerido" else ""
            }
        }
        
        /**
         * isFocused is never set here and keeps its default of false.
         */
        return ValidationState(
            isValid = isValid,
            errorMessage = errorMessage,
            isDirty = isDirty
        )
    }
    
    /**
     * Valida todo el formulario
     */
    fun validateForm(fields: Map<String, ValidationState>): FormState {
        // all() is true for an empty map, so no fields gives isFormValid true.
        val isFormValid = fields.values.all { it.isValid }
        // The isNotEmpty guard blocks that case: an empty map gives isFormValid true but canSubmit
        // false.
        val canSubmit = isFormValid && fields.isNotEmpty()
        
        Log.d(TAG, "Validación de formulario: $isFormValid (${fields.size} campos)")
        
        return FormState(
            fields = fields,
            isFormValid = isFormValid,
            canSubmit = canSubmit
        )
    }
    
    /**
     * Valida datos antes de enviar a Google Sheets
     */
    fun validateDataForGoogleSheets(data: Map<String, String>): ValidationResult {
        return try {
            Log.d(TAG, "Validando datos para Google Sheets: ${data.keys}")
            
            // Each value of the returned map is read for isValid and message. Only the failing
            // ones are reported below.
            val validationResults = ValidationManager.validateMultipleFields(data)
            val hasErrors = validationResults.values.any { !it.isValid }
            
            if (hasErrors) {
                // Messages are joined in the map's iteration order. For example, two failures "A"
                // and "B" become "Errores de validación: A, B".
                val errorMessages = validationResults.values
                    .filter { !it.isValid }
                    .joinToString(", ") { it.message }
                
                Log.w(TAG, "Errores de validación: $errorMessages")
                
                return ValidationResult(
                    isValid = false,
                    message = "Errores de validación: $errorMessages"
                )
            }
            
            Log.d(TAG, "Datos válidos para Google Sheets")
            
            return ValidationResult(
                isValid = true,
                message = "Datos válidos"
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error validando datos: ${e.message}", e)
            // The exception is logged and recorded as a metric, then returned as a failed result
            // rather than rethrown.
            ErrorHandler.recordErrorMetric("form_validation_error", TAG, e)
            
            return ValidationResult(
                isValid = false,
                message = "Error de validación: ${e.message}"
            )
        }
    }
    
    /**
     * Resultado de validación
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String
    )
    
    /**
     * Sanitiza datos antes de enviar a Google Sheets
     */
    fun sanitizeDataForGoogleSheets(data: Map<String, String>): Map<String, String> {
        return try {
            Log.d(TAG, "Sanitizando datos para Google Sheets")
            
            // Keys are matched case-insensitively, so "Email" and "EMAIL" both reach
            // sanitizeEmail. Any key not listed, such as "mail" or "celular", falls through to
            // sanitizeText.
            val sanitizedData = data.mapValues { (key, value) ->
                when (key.lowercase()) {
                    "email" -> sanitizeEmail(value)
                    "telefono", "phone" -> sanitizePhone(value)
                    "cuil" -> sanitizeCUIL(value)
                    "monto", "amount" -> sanitizeAmount(value)
                    "fecha", "date" -> sanitizeDate(value)
                    else -> sanitizeText(value)
                }
            }
            
            Log.d(TAG, "Datos sanitizados: ${sanitizedData.keys}")
            
            sanitizedData
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando datos: ${e.message}", e)
            ErrorHandler.recordErrorMetric("data_sanitization_error", TAG, e)
            
            // On any failure the caller gets the input map unchanged instead of a partly sanitized
            // one.
            data // Retornar datos originales si hay error
        }
    }
    
    /**
     * Sanitiza email
     */
    private fun sanitizeEmail(email: String): String {
        return email.trim().lowercase()
    }
    
    /**
     * Sanitiza teléfono
     */
    private fun sanitizePhone(phone: String): String {
        // Keeps only digits and plus signs, so "+1 (23) 45-67" becomes "+1234567".
        return phone.replace(Regex("[^0-9+]"), "")
    }
    
    /**
     * Sanitiza CUIL
     */
    private fun sanitizeCUIL(cuil: String): String {
        return cuil.trim().uppercase()
    }
    
    /**
     * Sanitiza monto
     */
    private fun sanitizeAmount(amount: String): String {
        // Turns a comma into a decimal point and strips spaces and dollar signs, so "$ 12,50"
        // becomes "12.50".
        return amount.replace(",", ".").replace(" ", "").replace("$", "")
    }
    
    /**
     * Sanitiza fecha
     */
    private fun sanitizeDate(date: String): String {
        return date.trim()
    }
    
    /**
     * Sanitiza texto
     */
    private fun sanitizeText(text: String): String {
        return text.trim()
    }
    
    /**
     * Valida que la fecha sea apropiada para la app
     */
    fun validateDateForApp(dateString: String): ValidationResult {
        return try {
            if (dateString.isBlank()) {
                return ValidationResult(false, "Fecha requerida")
            }
            
            // Validar formato de fecha
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // The formats are tried in list order, and the first one that parses wins.
            val alternativeFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val anotherFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            
            var isValidFormat = false
            var parsedDate: Date? = null
            
            // Intentar diferentes formatos
            for (format in listOf(dateFormat, alternativeFormat, anotherFormat)) {
                try {
                    // Non-lenient parsing rejects impossible dates such as day 31 in a 30-day
                    // month instead of rolling them into the next month.
                    format.isLenient = false
                    parsedDate = format.parse(dateString.trim())
                    if (parsedDate != null) {
                        isValidFormat = true
                        break
                    }
                } catch (e: Exception) {
                    // Continuar con el siguiente formato
                }
            }
            
            // The message names only dd/MM/yyyy, although the two dash formats are accepted as
            // well.
            if (!isValidFormat || parsedDate == null) {
                Log.w(TAG, "Formato de fecha inválido: $dateString")
                return ValidationResult(false, "Formato de fecha inválido (dd/MM/yyyy)")
            }
            
            // Validar que la fecha no sea futura
            val today = Date()
            // Parsed dates fall at midnight while today carries the current time, so today's own
            // date passes and tomorrow's fails.
            if (parsedDate.after(today)) {
                Log.w(TAG, "Fecha futura detectada: $dateString")
                return ValidationResult(false, "La fecha no puede ser futura")
            }
            
            // Validar que la fecha no sea muy antigua (más de 10 años)
            val tenYearsAgo = Calendar.getInstance().apply {
                // The cutoff is exactly ten years before the current instant, time of day
                // included. A date ten years ago to the day therefore parses to a midnight before
                // the cutoff and is rejected, while the next day passes.
                add(Calendar.YEAR, -10)
            }.time
            
            if (parsedDate.before(tenYearsAgo)) {
                Log.w(TAG, "Fecha muy antigua detectada: $dateString")
                return ValidationResult(false, "La fecha no puede ser anterior a hace 10 años")
            }
            
            Log.d(TAG, "Fecha válida: $dateString")
            ValidationResult(true, "Fecha válida")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error validando fecha: ${e.message}", e)
            ValidationResult(false, "Error validando fecha")
        }
    }
    
    /**
     * Valida que el monto sea apropiado para préstamos
     */
    fun validateAmountForLoan(amount: String): ValidationResult {
        return try {
            val amountValidation = ValidationManager.isValidAmount(amount)
            
            if (!amountValidation.isValid) {
                return ValidationResult(false, amountValidation.message)
            }
            
            // An unparseable value becomes 0.0 and is then reported by the minimum check below.
            val amountValue = amount.replace(",", ".").toDoubleOrNull() ?: 0.0
            
            // Validaciones específicas para préstamos
            if (amountValue < 100) {
                Log.w(TAG, "Monto muy bajo: $amount")
                return ValidationResult(false, "El monto mínimo es $100")
            }
            
            if (amountValue > 1000000) {
                Log.w(TAG, "Monto muy alto: $amount")
                return ValidationResult(false, "El monto máximo es $1,000,000")
            }
            
            Log.d(TAG, "Monto válido para préstamo: $amount")
            ValidationResult(true, "Monto válido")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error validando monto: ${e.message}", e)
            ValidationResult(false, "Error validando monto")
        }
    }
    
    /**
     * Valida que los datos del cliente sean completos
     */
    fun validateClientData(clientData: Map<String, String>): ValidationResult {
        return try {
            Log.d(TAG, "Validando datos de cliente")
            
            val requiredFields = listOf("nombre", "apellido", "cuil", "mail", "celular")
            // A key counts as missing when it is absent, empty or only whitespace. All missing
            // keys are listed together in one message.
            val missingFields = requiredFields.filter { field ->
                clientData[field].isNullOrBlank()
            }
            
            if (missingFields.isNotEmpty()) {
                Log.w(TAG, "Campos requeridos faltantes: $missingFields")
                return ValidationResult(
                    false,
                    "Campos requeridos: ${missingFields.joinToString(", ")}"
                )
            }
            
            // Validar email
            clientData["mail"]?.let { email ->
                val emailValidation = ValidationManager.isValidEmail(email)
                // let is inline, so this return leaves validateClientData itself. The checks run
                // in the order email, phone, CUIL, and only the first failure is reported.
                if (!emailValidation.isValid) {
                    return ValidationResult(false, emailValidation.message)
                }
            }
            
            // Validar teléfono
            clientData["celular"]?.let { phone ->
                val phoneValidation = ValidationManager.isValidPhone(phone)
                if (!phoneValidation.isValid) {
                    return ValidationResult(false, phoneValidation.message)
                }
            }
            
            // Validar CUIL
            clientData["cuil"]?.let { cuil ->
                val cuilValidation = ValidationManager.isValidCUIL(cuil)
                if (!cuilValidation.isValid) {
                    return ValidationResult(false, cuilValidation.message)
                }
            }
            
            Log.d(TAG, "Datos de cliente válidos")
            ValidationResult(true, "Datos de cliente válidos")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error validando datos de cliente: ${e.message}", e)
            ValidationResult(false, "Error validando datos de cliente")
        }
    }
}
