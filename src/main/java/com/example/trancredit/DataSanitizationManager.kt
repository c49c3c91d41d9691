package com.example.trancredit

import android.util.Log
import java.util.regex.Pattern

/**
 * Manager para sanitizar y validar datos antes de enviarlos a Google Sheets
 * Esto previene problemas de formato, encoding y corrupción de datos
 */
object DataSanitizationManager {
    private const val TAG = "DataSanitizationManager"
    
    // Patrones de validación
    private val EMAIL_PATTERN = Pattern.compile(
        "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"
    )
    
    private val PHONE_PATTERN = Pattern.compile(
        "^[+]?[0-9]{7,15}$"  // Permitir hasta 15 dígitos
    )
    
    private val CUIL_PATTERN = Pattern.compile(
        "^[0-9]{2}-[0-9]{8}-[0-9]$"
    )
    
    private val AMOUNT_PATTERN = Pattern.compile(
        "^[0-9]+(\\.[0-9]{1,2})?$"  // Números con hasta 2 decimales
    )
    
    // Caracteres peligrosos que pueden causar problemas en Google Sheets
    private val DANGEROUS_CHARS = Pattern.compile(
        "[=+\\-@]"  // Caracteres que inician fórmulas
    )
    
    // SQL Injection patterns
    private val SQL_INJECTION_PATTERN = Pattern.compile(
        "(?i)\\b(SELECT|INSERT|UPDATE|DELETE|DROP|UNION|SCRIPT)\\b"
    )
    
    /**
     * Función principal de sanitización
     */
    fun sanitizeAllData(data: Map<String, Any>): Map<String, Any> {
        // String fields are cleaned according to their key, numbers lose NaN and infinity, and
        // Booleans pass through unchanged. Any other type becomes cleaned text. The map's keys are
        // never changed.
        return try {
            Log.d(TAG, "Sanitizando datos para Google Sheets: ${data.keys}")
            
            val sanitizedData = data.mapValues { (key, value) ->
                when (value) {
                    is String -> sanitizeStringField(key, value)
                    is Number -> sanitizeNumberField(value)
                    is Boolean -> value  // Los booleanos están bien
                    else -> sanitizeUnknownField(value)
                }
            }
            
            Log.d(TAG, "Datos sanitizados exitosamente: ${sanitizedData.keys}")
            return sanitizedData
            
        } catch (e: Exception) {
            // If anything throws, the caller gets the original, unsanitized map back rather than a
            // partial result.
            Log.e(TAG, "Error sanitizando datos: ${e.message}", e)
            ErrorHandler.recordErrorMetric("data_sanitization_error", TAG, e)
            return data  // Devolver datos originales si falla la sanitización
        }
    }
    
    /**
     * Sanitiza campos de texto según su contenido esperado
     */
    private fun sanitizeStringField(fieldName: String, value: String): String {
        return try {
            val trimmed = value.trim()
            
            // The key is lowercased before matching, so "Email" and "EMAIL" both get the email
            // rules. Any unlisted key is treated as general text.
            val sanitized = when (fieldName.lowercase()) {
                "email", "mail" -> sanitizeEmail(trimmed)
                "telefono", "phone", "celular" -> sanitizePhone(trimmed)
                "cuil" -> sanitizeCUIL(trimmed)
                "monto", "amount", "precio" -> sanitizeAmount(trimmed)
                "fecha", "date" -> sanitizeDate(trimmed)
                else -> sanitizeGeneralText(trimmed)
            }
            
            // Aplicar sanitización general para Google Sheets
            val finalResult = sanitizeForGoogleSheets(sanitized)
            
            Log.d(TAG, "Campo '$fieldName' sanitizado: '$value' -> '$finalResult'")
            finalResult
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando campo '$fieldName': ${e.message}", e)
            value
        }
    }
    
    /**
     * Sanitiza direcciones de email
     */
    private fun sanitizeEmail(email: String): String {
        // The address is only lowercased. A malformed address is logged but still returned.
        val cleaned = email.trim().lowercase()
        
        // Validar formato
        if (!EMAIL_PATTERN.matcher(cleaned).matches()) {
            Log.w(TAG, "Email con formato inválido detectado: $email")
        }
        
        return cleaned
    }
    
    /**
     * Sanitiza números de teléfono
     */
    private fun sanitizePhone(phone: String): String {
        // Remover todos los caracteres que no sean números o +
        val cleaned = phone.replace(Regex("[^0-9+]"), "")
        
        // Advertir si tiene menos de 7 caracteres
        if (cleaned.length < 7) {
            Log.w(TAG, "Teléfono muy corto detectado: $phone")
        }
        
        return cleaned
    }
    
    /**
     * Sanitiza CUIL
     */
    private fun sanitizeCUIL(cuil: String): String {
        val cleaned = cuil.trim().uppercase()
        
        // Validar formato básico (no estricto para ser flexible)
        if (!CUIL_PATTERN.matcher(cleaned).matches()) {
            Log.w(TAG, "CUIL con formato inválido detectado: $cuil")
        }
        
        return cleaned
    }
    
    /**
     * Sanitiza montos y cantidades numéricas
     */
    private fun sanitizeAmount(amount: String): String {
        // Remover caracteres no numéricos excepto punto y coma decimal
        // A dot before exactly three digits separates thousands (amounts carry at most two
        // decimals), so "1.500,50" becomes "1500.50" and "1.500" becomes "1500".
        val cleaned = amount.replace(Regex("[^0-9.,]"), "")
            .replace(Regex("\\.(?=[0-9]{3}(?![0-9]))"), "")  // Remover separadores de miles
            .replace(",", ".")  // Normalizar separador decimal
            .replace(Regex("\\.{2,}"), ".")  // Remover puntos múltiples
        
        // Validar formato
        if (!AMOUNT_PATTERN.matcher(cleaned).matches() && cleaned.isNotEmpty()) {
            Log.w(TAG, "Monto con formato inválido detectado: $amount")
        }
        
        return cleaned
    }
    
    /**
     * Sanitiza fechas
     */
    private fun sanitizeDate(date: String): String {
        // Los formatos de fecha mantienen su estructura original
        // Solo limpiamos espacios extra y caracteres raros
        return date.trim()
            .replace(Regex("[-/]"), "/")  // Normalizar separadores
            .replace(Regex("/{2,}"), "/")  // Remover barras múltiples
    }
    
    /**
     * Sanitiza texto general
     */
    private fun sanitizeGeneralText(text: String): String {
        // Control characters are removed before spaces are collapsed. Tabs and newlines are
        // control characters, so "a\tb" becomes "ab", not "a b".
        return text.trim()
            .replace(Regex("[\\x00-\\x1F\\x7F]"), "")  // Remover caracteres de control
            .replace(Regex("\\s{2,}"), " ")  // Espacios múltiples -> un espacio
    }
    
    /**
     * Sanitiza números
     */
    private fun sanitizeNumberField(value: Number): Number {
        // A NaN or infinite value becomes zero of the same type (0.0 or 0f). Int, Long and other
        // Number types are returned unchanged.
        return try {
            // Verificar que no sea NaN o infinito
            when (value) {
                is Double -> {
                    if (value.isNaN() || value.isInfinite()) {
                        Log.w(TAG, "Número inválido detectado: $value")
                        0.0
                    } else value
                }
                is Float -> {
                    if (value.isNaN() || value.isInfinite()) {
                        Log.w(TAG, "Número inválido detectado: $value")
                        0f
                    } else value
                }
                else -> value
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando número: ${e.message}", e)
            value
        }
    }
    
    /**
     * Sanitiza valores de tipo no reconocido
     */
    private fun sanitizeUnknownField(value: Any): Any {
        return try {
            // From sanitizeAllData only the last branch is reached here, and its text never goes
            // through sanitizeForGoogleSheets.
            when (value) {
                is String -> sanitizeGeneralText(value)
                is Number -> sanitizeNumberField(value)
                is Boolean -> value
                else -> sanitizeGeneralText(value.toString())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando campo desconocido: ${e.message}", e)
            value
        }
    }
    
    /**
     * Sanitización específica para Google Sheets
     */
    private fun sanitizeForGoogleSheets(text: String): String {
        var processed = text
        
        // Escapar caracteres que pueden iniciar fórmulas en Google Sheets
        if (DANGEROUS_CHARS.matcher(processed).find()) {
            Log.d(TAG, "Caracteres potencialmente peligrosos detectados: $processed")
            processed = "'$processed"  // Agregar prefijo de texto literal
        }
        
        // Verificar patrones de inyección SQL
        if (SQL_INJECTION_PATTERN.matcher(processed).find()) {
            Log.w(TAG, "Posible patrón de inyección SQL detectado: $processed")
            // Reemplazar palabras clave SQL por seguridad; only whole words, so "Unionista" or
            // "updates@correo.example" keep their letters.
            processed = processed.replace(
                Regex("(?i)\\b(SELECT|INSERT|UPDATE|DELETE|DROP|UNION|SCRIPT)\\b"),
                ""
            )
        }
        
        return processed
    }
    
    /**
     * Función especializada para datos de préstamos
     */
    fun sanitizeLoanData(loanData: Map<String, Any>): Map<String, Any> {
        return try {
            Log.d(TAG, "Sanitizando datos de préstamo")
            
            val sanitized = sanitizeAllData(loanData)
            
            // Validaciones específicas para préstamos
            val monto = sanitized["monto"]?.toString()
            if (monto != null && monto.isNotEmpty()) {
                // Advertir si el monto es negativo
                val montoNum = monto.replace(",", ".").toDoubleOrNull()
                if (montoNum != null && montoNum < 0) {
                    Log.w(TAG, "Monto negativo detectado en préstamo: $monto")
                }
            }
            
            Log.d(TAG, "Datos de préstamo sanitizados")
            sanitized
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando datos de préstamo: ${e.message}", e)
            loanData
        }
    }
    
    /**
     * Función especializada para datos de clientes
     */
    fun sanitizeClientData(clientData: Map<String, Any>): Map<String, Any> {
        return try {
            Log.d(TAG, "Sanitizando datos de cliente")
            
            val sanitized = sanitizeAllData(clientData).toMutableMap()
            
            // Capitalizar nombres apropiadamente
            val nombre = sanitized["nombre"]?.toString()
            if (nombre != null) {
                sanitized["nombre"] = normalizeName(nombre)
            }
            
            val apellido = sanitized["apellido"]?.toString()  
            if (apellido != null) {
                sanitized["apellido"] = normalizeName(apellido)
            }
            
            sanitized
            
        } catch (e: Exception) {
            Log.e(TAG, "Error sanitizando datos de cliente: ${e.message}", e)
            clientData
        }
    }
    
    /**
     * Normaliza nombres capitalizando apropiadamente
     */
    private fun normalizeName(name: String): String {
        // The name is split on single spaces. "ANA MARIA" becomes "Ana Maria". Every letter after
        // the first in each word is lowercased.
        return name.trim()
            .split(" ")
            .joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { 
                    if (it.isLowerCase()) it.titlecase() else it.toString()
                }
            }
    }
    
    /**
     * Validación previa a sanitización (para detectar problemas)
     */
    fun needsSanitization(data: Map<String, Any>): Boolean {
        // Only String, Double and Float values are checked. Strings are flagged for formula
        // characters, runs of whitespace, or leading or trailing spaces. SQL keywords and control
        // characters are not checked here.
        for ((key, value) in data) {
            when (value) {
                is String -> {
                    if (value.contains(Regex("[=+\\-@]")) || 
                        value.contains(Regex("\\s{2,}")) ||
                        value.trim() != value) {
                        return true
                    }
                }
                is Double -> {
                    if (value.isNaN() || value.isInfinite()) return true
                }
                is Float -> {
                    if (value.isNaN() || value.isInfinite()) return true
                }
            }
        }
        return false
    }
    
    /**
     * Obtiene estadísticas de sanitización para logging
     */
    fun getSanitizationStats(): Map<String, Any> {
        return try {
            mapOf(
                "last_sanitization_time" to System.currentTimeMillis(),
                "sanitization_patterns_count" to 6,  // Número de patrones definidos
                "supported_field_types" to listOf("email", "phone", "cuil", "amount", "date", "text")
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo estadísticas: ${e.message}", e)
            mapOf("error" to (e.message ?: "Error desconocido"))
        }
    }
}
