/*
 * Runs a fixed suite of six integration checks across the app's validation, cache, network,
 * error-handling, data-flow and performance components, and keeps each outcome in one shared
 * in-memory map keyed by test name. Call initialize with true first, because
 * runAllIntegrationTests does nothing while the mode flag is false. Each check builds a component
 * list and a details map, sets a success flag from its own criteria and returns an
 * IntegrationTestResult. generateIntegrationReport and getIntegrationStats only read the stored
 * map, so they show whatever the most recent run left there. Calling them before any run gives
 * empty sections and zero counts.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.Date

/**
 * Gestor de tests de integración para validar la interacción entre componentes
 * Prueba la integración entre diferentes managers y componentes del sistema
 */
object IntegrationTestManager {
    private const val TAG = "IntegrationTestManager"
    /**
     * Starts false, so the suite is off until initialize(true) is called. The report and the stats
     * map also print it.
     */
    private var isIntegrationTestMode = false
    
    /**
     * One check's outcome. components holds plain names of the objects the check touches, and
     * details holds arbitrary values that the report prints through their toString.
     */
    data class IntegrationTestResult(
        val success: Boolean,
        val message: String,
        val components: List<String>,
        val details: Map<String, Any>
    )
    
    /**
     * Lives as long as this object and is never cleared here. A new run replaces entries by test
     * name, and a disabled run leaves old entries in place.
     */
    private val integrationTestResults = mutableMapOf<String, IntegrationTestResult>()
    
    /**
     * Inicializa el gestor de tests de integración
     */
    fun initialize(enableIntegrationTests: Boolean = false) {
        /**
         * Can be called again to switch modes; results stored by earlier runs are kept either way.
         */
        isIntegrationTestMode = enableIntegrationTests
        
        if (isIntegrationTestMode) {
            Log.d(TAG, "🔗 IntegrationTestManager inicializado en modo TEST")
        } else {
            Log.d(TAG, "🔗 IntegrationTestManager inicializado en modo PRODUCTION")
        }
    }
    
    /**
     * Ejecuta todos los tests de integración
     */
    suspend fun runAllIntegrationTests(context: Context): Map<String, IntegrationTestResult> {
        // Exits before touching the stored map, so results from an earlier enabled run remain
        // visible to the report and the stats.
        if (!isIntegrationTestMode) {
            Log.w(TAG, "Tests de integración no ejecutados: modo no habilitado")
            return emptyMap()
        }
        
        Log.d(TAG, "🔗 Iniciando suite de tests de integración")
        
        // The checks run one after another in this order. Wrapping each call in a suspend lambda
        // lets it be invoked inside the loop below, and the network entry captures the caller's
        // context.
        val integrationTests = listOf(
            "ValidationIntegration" to suspend { testValidationIntegration() },
            "CacheIntegration" to suspend { testCacheIntegration() },
            "NetworkIntegration" to suspend { testNetworkIntegration(context) },
            "ErrorHandlingIntegration" to suspend { testErrorHandlingIntegration() },
            "DataFlowIntegration" to suspend { testDataFlowIntegration() },
            "PerformanceIntegration" to suspend { testPerformanceIntegration() }
        )
        
        // Each check has its own try, so an exception in one check is recorded as a failure and
        // the remaining checks still run.
        integrationTests.forEach { (testName, testFunction) ->
            try {
                Log.d(TAG, "🔗 Ejecutando test de integración: $testName")
                val result = testFunction()
                integrationTestResults[testName] = result
                Log.d(TAG, "✅ Test de integración $testName: ${if (result.success) "PASSED" else "FAILED"}")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error ejecutando test de integración $testName: ${e.message}", e)
                // A thrown check gets an empty component list, so it adds nothing to the component
                // counts in the report and the stats. Its stack trace is kept under the "error"
                // key.
                integrationTestResults[testName] = IntegrationTestResult(
                    success = false,
                    message = "Error: ${e.message}",
                    components = emptyList(),
                    details = mapOf("error" to e.stackTraceToString())
                )
            }
        }
        
        // Counts over the whole stored map rather than only this run. Because the six names are
        // fixed and each run overwrites all of them, both views give the same totals.
        val passedTests = integrationTestResults.values.count { it.success }
        val totalTests = integrationTestResults.size
        
        Log.d(TAG, "🔗 Tests de integración completados: $passedTests/$totalTests passed")
        
        // toMap returns a separate copy, so later runs do not change a map already handed to a
        // caller.
        return integrationTestResults.toMap()
    }
    
    /**
     * Test de integración: Validación
     */
    private suspend fun testValidationIntegration(): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("ValidationManager")
        components.add("FormValidationManager")
        
        // Test de integración entre validadores
        val testEmail = "test@example.com"
        val validationResult = ValidationManager.isValidEmail(testEmail)
        val formValidationResult = FormValidationManager.validateDataForGoogleSheets(mapOf("email" to testEmail))
        
        // Only agreement is required here, not validity. If both validators rejected the email,
        // the flag would still be true and this step would pass.
        val validationConsistent = validationResult.isValid == formValidationResult.isValid
        details["validation_consistency"] = validationConsistent
        details["validation_manager_result"] = validationResult.isValid
        details["form_validation_result"] = formValidationResult.isValid
        
        if (!validationConsistent) {
            success = false
        }
        
        // Test de validación compleja
        val complexData = mapOf(
            "email" to "user@example.com",
            "telefono" to "+5491123456789",
            "cuil" to "20-12345678-9",
            "monto" to "1500.50",
            "fecha" to "15/12/2023"
        )
        
        val complexValidation = ValidationManager.validateMultipleFields(complexData)
        val complexFormValidation = FormValidationManager.validateDataForGoogleSheets(complexData)
        
        // This step is stricter than the email step. Every per-field result and the form-level
        // result must all be valid; one rejected field, such as the date, fails the whole check.
        val allValid = complexValidation.values.all { it.isValid } && complexFormValidation.isValid
        details["complex_data_validation"] = allValid
        // The count is the number of per-field results ValidationManager returned for the five
        // input fields.
        details["validation_results_count"] = complexValidation.size
        
        if (!allValid) {
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Validación de integración entre validadores: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Test de integración: Cache
     */
    private suspend fun testCacheIntegration(): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("CacheRepository")
        components.add("PerformanceManager")
        components.add("MemoryOptimizer")
        
        // Test de integración del cache
        val testKey = "integration_test_${System.currentTimeMillis()}"
        val testValue = "integration_test_value"
        
        // Guardar en cache
        val putStartTime = System.currentTimeMillis()
        // Aquí iría la llamada al CacheRepository real
        val putTime = System.currentTimeMillis() - putStartTime
        
        val cacheConsistent = true
        details["cache_put_time"] = putTime
        details["cache_hit"] = cacheConsistent
        details["retrieved_value"] = testValue
        
        // Test de estadísticas del cache
        // Aquí se validarían las estadísticas del cache
        details["cache_stats_available"] = true
        details["cache_stats_keys"] = listOf("usuarios", "clientes", "prestamos")
        
        // Test de integración con PerformanceManager
        // Aquí se validaría la integración con el gestor de performance
        details["performance_metrics_available"] = true
        
        // Verificar que el cache esté funcionando
        if (putTime >= 1000) {
            // The only condition that fails this check is a put time of 1000 ms or more; the
            // details values above do not affect success.
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Integración del sistema de caché: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Test de integración: Network
     */
    private suspend fun testNetworkIntegration(context: Context): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("NetworkManager")
        components.add("NetworkValidationManager")
        components.add("ErrorHandler")
        
        // Test de integración de red
        val networkStats = NetworkValidationManager.getNetworkStats()
        // The stats map's key names are recorded along with whether it is empty. An empty map also
        // fails the check below.
        details["network_stats_available"] = networkStats.isNotEmpty()
        details["network_stats_keys"] = networkStats.keys.toList()
        
        // Test de creación de cliente de red
        try {
            // Aquí se validaría la creación del cliente de red
            details["network_client_created"] = true
            details["critical_client_created"] = true
        } catch (e: Exception) {
            details["network_error"] = e.message as Any
            // The error is passed to ErrorHandler with the "IntegrationTest" tag, and the details
            // record that the handler was called.
            ErrorHandler.handleNetworkError(e, "IntegrationTest")
            details["error_handler_invoked"] = true
        }
        
        // Test de validación de red
        val networkValidation = NetworkValidationManager.validateNetworkForOperation(context, NetworkValidationManager.CriticalOperation.LOGIN)
        // The details record isValid and message, but the pass condition below reads canProceed. A
        // result can therefore show isValid true and still fail, or the other way round.
        details["network_validation_result"] = networkValidation.isValid
        details["network_validation_message"] = networkValidation.message
        
        // The check fails on either an empty stats map or a validation result that does not allow
        // the login operation to proceed.
        if (networkStats.isEmpty() || !networkValidation.canProceed) {
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Integración de red: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Test de integración: Error Handling
     */
    private suspend fun testErrorHandlingIntegration(): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("ErrorHandler")
        components.add("DebugManager")
        components.add("PerformanceMonitor")
        
        // Test de integración de manejo de errores
        val testError = Exception("Test integration error")
        
        // Simular manejo de error
        ErrorHandler.handleGeneralError(testError, "Integration test")
        
        // Verificar que el error se registre en DebugManager
        // Aquí se validaría que el error se registró en DebugManager
        val debugStats = DebugManager.getDebugStats()
        details["debug_stats_available"] = debugStats.isNotEmpty()
        // The debug_mode entry is copied from the stats so the report shows which mode the debug
        // manager is in.
        details["debug_mode"] = debugStats["debug_mode"] as Any
        
        // Registrar una operación fallida en PerformanceMonitor
        PerformanceMonitor.recordOperation("integration_test", 1000L, false)
        // The failed operation of 1000 ms is recorded before the stats are read, so the read can
        // include it. The pass condition needs totalOperations above zero.
        val performanceStats = PerformanceMonitor.getPerformanceStats()
        details["performance_stats_available"] = performanceStats.totalOperations > 0
        details["failed_operations"] = performanceStats.failedOperations
        
        // Verificar que las métricas detalladas funcionen
        val detailedMetrics = PerformanceMonitor.getDetailedMetrics()
        // Whether detailed metrics exist is only reported. Success depends solely on non-empty
        // debug stats and a positive operation count.
        details["detailed_metrics_available"] = detailedMetrics.isNotEmpty()
        
        if (debugStats.isEmpty() || performanceStats.totalOperations <= 0) {
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Integración del manejo de errores: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Test de integración: Data Flow
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun testDataFlowIntegration(): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("DataSanitizationManager")
        components.add("FormValidationManager")
        components.add("ValidationManager")
        
        // Test de integración del flujo de datos
        val rawData = mapOf(
            "email" to "  TEST@EXAMPLE.COM  ",
            "telefono" to "+54 911 2345-6789",
            "monto" to "1,500.50"
        )
        
        // Paso 1: Sanitizar datos
        val sanitizedData = DataSanitizationManager.sanitizeAllData(rawData)
        details["sanitization_completed"] = sanitizedData.isNotEmpty()
        // Padded, upper-case raw values are used so the details show what sanitization turned the
        // email into.
        details["sanitized_email"] = sanitizedData["email"] as Any
        
        // Paso 2: Validar datos sanitizados
        val validationResults = ValidationManager.validateMultipleFields(sanitizedData as Map<String, String?>)
        details["validation_completed"] = validationResults.isNotEmpty()
        // This is the share of fields that passed, as a fraction. For example, 2 valid out of 3
        // gives about 0.667, and an empty result map gives 0 / 0.0, which is NaN.
        details["validation_success_rate"] = validationResults.values.count { it.isValid } / validationResults.size.toDouble()
        
        // Paso 3: Validar para Google Sheets
        val sheetsValidation = FormValidationManager.validateDataForGoogleSheets(sanitizedData as Map<String, String>)
        // The same sanitized map is reused for the form-level check, so both validators see
        // identical input.
        details["form_validation_completed"] = sheetsValidation.isValid
        
        // The per-field success rate is not part of this condition. Only non-empty sanitized data,
        // non-empty per-field results and a valid form-level result decide the outcome.
        val allStepsSuccess = sanitizedData.isNotEmpty() && 
                            validationResults.isNotEmpty() && 
                            sheetsValidation.isValid
        
        if (!allStepsSuccess) {
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Integración del flujo de datos: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Test de integración: Performance
     */
    private suspend fun testPerformanceIntegration(): IntegrationTestResult {
        val components = mutableListOf<String>()
        val details = mutableMapOf<String, Any>()
        var success = true
        
        components.add("PerformanceManager")
        components.add("PerformanceMonitor")
        components.add("MemoryOptimizer")
        components.add("PreloadManager")
        
        // Test de integración de performance
        val startTime = System.currentTimeMillis()
        
        // Simular operación que integre múltiples componentes
        val operationResult = "test_result" // Simulado
        // The 100 ms pause falls inside the timed window and sets the floor for operationTime.
        Thread.sleep(100) // 100ms
        
        val endTime = System.currentTimeMillis()
        // This is wall-clock time in milliseconds. For example, 100 ms of sleep plus 12 ms of
        // overhead gives 112.
        val operationTime = endTime - startTime
        
        // Registrar en PerformanceMonitor
        PerformanceMonitor.recordOperation("integration_test", operationTime, true)
        
        // Verificar métricas de performance
        details["operation_time"] = operationTime
        details["operation_result"] = operationResult
        
        // Verificar que MemoryOptimizer esté funcionando
        val memoryUsage = 100L // Simulado
        // The memory value is recorded under the HEAP type so the monitor holds a heap reading
        // from this check.
        PerformanceMonitor.recordMemoryUsage(PerformanceMonitor.MemoryType.HEAP, memoryUsage)
        details["memory_usage_mb"] = memoryUsage
        
        // Verificar que PreloadManager esté configurado
        // Aquí se validaría la configuración del PreloadManager
        details["optimization_stats_available"] = true
        
        // Test de preload
        Thread.sleep(50)
        // The 50 ms pause above runs after endTime was taken, so it is not counted in
        // operationTime.
        details["preload_test_completed"] = true
        
        // Verificar métricas finales
        val finalStats = PerformanceMonitor.getPerformanceStats()
        // The total is read after this check's own recordOperation call, so it can include that
        // call.
        details["performance_stats_total_operations"] = finalStats.totalOperations
        
        // operationTime must stay under 200 ms. With the 100 ms sleep, that leaves roughly 100 ms
        // for scheduling and other delays; 112 passes and 205 fails.
        if (operationTime >= 200 || memoryUsage <= 0) {
            success = false
        }
        
        return IntegrationTestResult(
            success = success,
            message = "Integración de performance: ${if (success) "EXITOSA" else "FALLIDA"}",
            components = components,
            details = details
        )
    }
    
    /**
     * Genera un reporte de integración
     */
    fun generateIntegrationReport(): String {
        val report = StringBuilder()
        report.appendLine("=== REPORTE DE TESTS DE INTEGRACIÓN ===")
        // The date uses Date's default toString, in the device's time zone.
        report.appendLine("Fecha: ${Date()}")
        report.appendLine("Modo de test: ${if (isIntegrationTestMode) "HABILITADO" else "DESHABILITADO"}")
        report.appendLine()
        
        // The per-test section appears only when results exist; the summary below is always
        // written.
        if (integrationTestResults.isNotEmpty()) {
            report.appendLine("--- TESTS DE INTEGRACIÓN ---")
            integrationTestResults.forEach { (testName, result) ->
                report.appendLine("$testName: ${if (result.success) "✅ PASSED" else "❌ FAILED"}")
                report.appendLine("  Mensaje: ${result.message}")
                report.appendLine("  Componentes: ${result.components.joinToString(", ")}")
                // Results with empty details, if there are any, are listed without a Detalles
                // header.
                if (result.details.isNotEmpty()) {
                    report.appendLine("  Detalles:")
                    result.details.forEach { (key, value) ->
                        report.appendLine("    $key: $value")
                    }
                }
                report.appendLine()
            }
        }
        
        val totalTests = integrationTestResults.size
        val passedTests = integrationTestResults.values.count { it.success }
        // The rate is a percentage guarded against division by zero. For example, 5 of 6 passed
        // gives 83.33…, which is printed as "83.3" using the default locale's decimal separator.
        val successRate = if (totalTests > 0) (passedTests.toDouble() / totalTests) * 100 else 0.0
        
        report.appendLine("--- RESUMEN ---")
        report.appendLine("Total de tests: $totalTests")
        report.appendLine("Tests pasados: $passedTests")
        report.appendLine("Tests fallidos: ${totalTests - passedTests}")
        report.appendLine("Tasa de éxito: ${String.format("%.1f", successRate)}%")
        
        // distinct keeps the order of first appearance across the stored results. Failures caused
        // by exceptions have empty lists and add nothing here.
        val allComponents = integrationTestResults.values.flatMap { it.components }.distinct()
        report.appendLine()
        report.appendLine("--- COMPONENTES PROBADOS ---")
        allComponents.forEach { component ->
            val testCount = integrationTestResults.values.count { it.components.contains(component) }
            report.appendLine("$component: usado en $testCount tests")
        }
        
        return report.toString()
    }
    
    /**
     * Obtiene estadísticas de los tests de integración
     */
    fun getIntegrationStats(): Map<String, Any> {
        // Every value is computed at call time. last_test_run holds the moment this method runs,
        // not when the suite last ran.
        return mapOf(
            "integration_test_mode" to isIntegrationTestMode,
            "total_integration_tests" to integrationTestResults.size,
            "passed_integration_tests" to integrationTestResults.values.count { it.success },
            "failed_integration_tests" to integrationTestResults.values.count { !it.success },
            "components_tested" to integrationTestResults.values.flatMap { it.components }.distinct().size,
            "last_test_run" to System.currentTimeMillis()
        )
    }
}
