/*
 * Simulates a workflow step. The step type picks a fixed delay between 300 and 3000 ms, and the
 * step then reports success. If a caller runs BACKUP_PREPARE, BACKUP_CREATE and BACKUP_VERIFY one
 * after another, that takes 800 + 3000 + 1200 = 5000 ms.
 */
package com.example.trancredit

import kotlinx.coroutines.delay

/**
 * Every known step type only waits a fixed number of milliseconds (for example 3000 for
 * BACKUP_CREATE) and reports success. Only unrecognised types return false.
 */
private suspend fun executeWorkflowStep(step: WorkflowManager.WorkflowStep): Boolean {
    // Only step.type is read; no other field of the step affects the delay or the result.
    return when (step.type) {
        WorkflowManager.WorkflowStepType.MANAGER_INIT -> {
            // The wait is cancellable: cancelling the caller's coroutine ends it with
            // CancellationException instead of returning.
            delay(1000)
            true
        }
        WorkflowManager.WorkflowStepType.CONFIG_LOAD -> {
            delay(500)
            true
        }
        WorkflowManager.WorkflowStepType.CACHE_SETUP -> {
            delay(800)
            true
        }
        WorkflowManager.WorkflowStepType.CACHE_CLEANUP -> {
            // Simular limpieza de caché
            delay(1500)
            true
        }
        WorkflowManager.WorkflowStepType.LOG_CLEANUP -> {
            delay(600)
            true
        }
        WorkflowManager.WorkflowStepType.BACKUP_CLEANUP -> {
            delay(2000)
            true
        }
        WorkflowManager.WorkflowStepType.CONNECTIVITY_CHECK -> {
            delay(300)
            true
        }
        WorkflowManager.WorkflowStepType.CACHE_SYNC -> {
            delay(2000)
            true
        }
        WorkflowManager.WorkflowStepType.ANALYTICS_SYNC -> {
            delay(1000)
            true
        }
        WorkflowManager.WorkflowStepType.BACKUP_PREPARE -> {
            delay(800)
            true
        }
        WorkflowManager.WorkflowStepType.BACKUP_CREATE -> {
            // Simular creación de backup
            delay(3000)
            true
        }
        WorkflowManager.WorkflowStepType.BACKUP_VERIFY -> {
            delay(1200)
            true
        }
        // CUSTOM steps do no work of their own either; they wait 1000 ms, the same as MANAGER_INIT
        // and ANALYTICS_SYNC.
        WorkflowManager.WorkflowStepType.CUSTOM -> {
            // Paso personalizado
            delay(1000)
            true
        }
        else -> {
            // An unknown type fails the step with a warning instead of throwing.
            DebugManager.log(DebugManager.LogLevel.WARNING, "WorkflowManager", 
                "Tipo de paso no reconocido: ${step.type}")
            false
        }
    }
}
