/*
 * Runs one workflow instance from start to finish. It registers a RUNNING instance in
 * WorkflowManager's shared map and hands it to processWorkflowInstance. It then bumps the success
 * or failure counter and metric and logs the outcome. Whatever happens, the active flag for the
 * workflow name is cleared at the end.
 */
package com.example.trancredit

import android.util.Log

private suspend fun executeWorkflow(
    workflowName: String,
    trigger: WorkflowManager.WorkflowTrigger,
    data: Any?
) {
    try {
        // Crear instancia del workflow
        val instanceId = "${workflowName}_${System.currentTimeMillis()}"
        val instance = WorkflowManager.WorkflowInstance(
            id = instanceId,
            workflowName = workflowName,
            trigger = trigger,
            data = data,
            status = WorkflowManager.WorkflowStatus.RUNNING,
            startTime = System.currentTimeMillis()
        )
        
        // Registered before processing, so the instance is visible while it is still running.
        WorkflowManager.workflowInstances[instanceId] = instance
        // The total grows before processing, so a run that later throws is still counted in
        // totalWorkflows.
        WorkflowManager.totalWorkflows.incrementAndGet()
        
        DebugManager.log(DebugManager.LogLevel.INFO, "WorkflowManager", 
            "Iniciando workflow: $workflowName (${trigger.name})")
        
        // Procesar el workflow
        val success = WorkflowManager.processWorkflowInstance(instance)
        
        // The outcome is whatever processWorkflowInstance returns; the instance's status field is
        // not changed here.
        if (success) {
            WorkflowManager.successfulWorkflows.incrementAndGet()
            WorkflowManager.recordWorkflowMetric("workflow_success")
            DebugManager.log(DebugManager.LogLevel.INFO, "WorkflowManager", 
                "Workflow completado exitosamente: $workflowName")
        } else {
            WorkflowManager.failedWorkflows.incrementAndGet()
            WorkflowManager.recordWorkflowMetric("workflow_failed")
            DebugManager.log(DebugManager.LogLevel.ERROR, "WorkflowManager", 
                "Workflow falló: $workflowName")
        }
        
    } catch (e: Exception) {
        // Exceptions are logged and recorded as "workflow_error", but neither the success nor the
        // failure counter is incremented.
        Log.e("WorkflowManager", "Error ejecutando workflow: ${e.message}", e)
        WorkflowManager.recordWorkflowMetric("workflow_error")
    } finally {
        // Runs on success, failure and exception alike, so the workflow can start again. It does
        // nothing if the name has no flag.
        WorkflowManager.activeWorkflows[workflowName]?.set(false)
    }
}
