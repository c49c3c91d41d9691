/*
 * Runs named multi-step workflows on a background coroutine scope, from a trigger through ordered,
 * time-limited steps to a recorded outcome. initialize registers four built-in workflows and
 * starts a loop. Each minute that loop launches SCHEDULED workflows that are due for their daily
 * run and resumes RUNNING instances that have no active run. executeWorkflow checks the trigger,
 * claims a per-name running flag and launches processWorkflowInstance, which runs the steps in
 * order through executeWorkflowStep and writes history, state and analytics events. All of these
 * paths share the maps and counters, which the stats and report functions read back; shutdown
 * cancels the scope and a later initialize creates a new one.
 */
package com.example.trancredit

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.isActive

/**
 * Gestor de workflows para automatización de procesos
 *
 * Maneja workflows desde triggers hasta completion
 */
object WorkflowManager {

    private const val TAG = "WorkflowManager"
    /**
     * Set only by initialize; while it is false, executeWorkflow and startWorkflowProcessing
     * return without doing anything.
     */
    private var isWorkflowEnabled = false
    /**
     * A var so that initialize can replace it after shutdown; the SupervisorJob keeps one failed
     * launch from cancelling the processing loop or other workflow runs.
     */
    private var workflowScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Workflow data structures
    private val workflows = ConcurrentHashMap<String, Workflow>()
    /**
     * Keyed by instance id, which is the workflow name plus the launch time in milliseconds;
     * finished instances stay in the map and are counted in the stats.
     */
    internal val workflowInstances = ConcurrentHashMap<String, WorkflowInstance>()
    /**
     * For each workflow name, every recorded run in the order it was recorded, whether COMPLETED
     * or FAILED.
     */
    private val workflowHistory = ConcurrentHashMap<String, MutableList<WorkflowExecution>>()
    /**
     * Gets an entry only after a workflow's first successful run; checkScheduledWorkflows reads
     * its lastExecutionTime to decide whether a daily run is due.
     */
    private val workflowStates = ConcurrentHashMap<String, WorkflowState>()
    /**
     * One flag per workflow name, true while a run launched by executeWorkflow is in progress, so
     * two runs of the same workflow never overlap through that path.
     */
    internal val activeWorkflows = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Counts per metric name, such as total_workflows, workflows_completed and workflows_failed,
     * shown in the report's metrics section.
     */
    private val workflowMetrics = ConcurrentHashMap<String, Int>()

    // Global metrics
    internal val totalWorkflows = AtomicLong(0)
    /**
     * While runs are still in progress, successfulWorkflows plus failedWorkflows can be lower than
     * totalWorkflows.
     */
    internal val successfulWorkflows = AtomicLong(0)
    internal val failedWorkflows = AtomicLong(0)

    /**
     * Inicializar el WorkflowManager
     */
    fun initialize(context: Context, enableWorkflow: Boolean = false) {
        // A scope cancelled by shutdown runs no new launches, so it is made anew.
        if (!workflowScope.isActive) workflowScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        isWorkflowEnabled = enableWorkflow

        // With the flag off no workflows are registered, so every later executeWorkflow call
        // returns early.
        if (isWorkflowEnabled) {
            // Calling initialize again replaces the four built-in entries with fresh copies under
            // the same keys.
            setupDefaultWorkflows()
            startWorkflowProcessing()
            Log.d(TAG, "⚙️ WorkflowManager inicializado")
        } else {
            Log.d(TAG, "⚙️ WorkflowManager inicializado en modo PRODUCTION")
        }
    }

    /**
     * Setup default workflows
     */
    private fun setupDefaultWorkflows() {
        // App initialization workflow
        workflows["app_initialization"] = Workflow(
            name = "App Initialization",
            description = "Workflow de inicialización de la aplicación",
            steps = listOf(
                WorkflowStep(
                    id = "init_managers",
                    name = "Initialize Managers",
                    type = WorkflowStepType.MANAGER_INIT,
                    order = 1,
                    isRequired = true,
                    timeout = 30000
                ),
                WorkflowStep(
                    id = "load_config",
                    name = "Load Configuration",
                    type = WorkflowStepType.CONFIG_LOAD,
                    order = 2,
                    isRequired = true,
                    timeout = 10000
                ),
                WorkflowStep(
                    id = "setup_cache",
                    name = "Setup Cache",
                    type = WorkflowStepType.CACHE_SETUP,
                    order = 3,
                    isRequired = false,
                    timeout = 15000
                )
            ),
            triggers = listOf(WorkflowTrigger.APP_START),
            isEnabled = true
        )

        // Data cleanup workflow
        workflows["data_cleanup"] = Workflow(
            name = "Data Cleanup",
            description = "Workflow de limpieza de datos antiguos",
            steps = listOf(
                WorkflowStep(
                    id = "cleanup_cache",
                    name = "Cleanup Cache",
                    type = WorkflowStepType.CACHE_CLEANUP,
                    order = 1,
                    isRequired = true,
                    timeout = 20000
                ),
                WorkflowStep(
                    id = "cleanup_logs",
                    name = "Cleanup Logs",
                    type = WorkflowStepType.LOG_CLEANUP,
                    order = 2,
                    isRequired = false,
                    timeout = 10000
                ),
                WorkflowStep(
                    id = "cleanup_backups",
                    name = "Cleanup Old Backups",
                    type = WorkflowStepType.BACKUP_CLEANUP,
                    order = 3,
                    isRequired = false,
                    timeout = 30000
                )
            ),
            triggers = listOf(WorkflowTrigger.SCHEDULED, WorkflowTrigger.MANUAL),
            isEnabled = true
        )

        // Sync workflow
        workflows["sync_workflow"] = Workflow(
            name = "Sync Workflow",
            description = "Workflow de sincronización de datos",
            steps = listOf(
                WorkflowStep(
                    id = "check_connectivity",
                    name = "Check Connectivity",
                    type = WorkflowStepType.CONNECTIVITY_CHECK,
                    order = 1,
                    isRequired = true,
                    timeout = 5000
                ),
                WorkflowStep(
                    id = "sync_cache",
                    name = "Sync Cache",
                    type = WorkflowStepType.CACHE_SYNC,
                    order = 2,
                    isRequired = true,
                    timeout = 30000
                ),
                WorkflowStep(
                    id = "sync_analytics",
                    name = "Sync Analytics",
                    type = WorkflowStepType.ANALYTICS_SYNC,
                    order = 3,
                    isRequired = false,
                    timeout = 15000
                )
            ),
            triggers = listOf(WorkflowTrigger.CONNECTIVITY_RESTORED, WorkflowTrigger.SCHEDULED),
            isEnabled = true
        )

        // Backup workflow
        workflows["backup_workflow"] = Workflow(
            name = "Backup Workflow",
            description = "Workflow de respaldo automático",
            steps = listOf(
                WorkflowStep(
                    id = "prepare_backup",
                    name = "Prepare Backup",
                    type = WorkflowStepType.BACKUP_PREPARE,
                    order = 1,
                    isRequired = true,
                    timeout = 10000
                ),
                WorkflowStep(
                    id = "create_backup",
                    name = "Create Backup",
                    type = WorkflowStepType.BACKUP_CREATE,
                    order = 2,
                    isRequired = true,
                    timeout = 60000
                ),
                WorkflowStep(
                    id = "verify_backup",
                    name = "Verify Backup",
                    type = WorkflowStepType.BACKUP_VERIFY,
                    order = 3,
                    isRequired = true,
                    timeout = 20000
                )
            ),
            triggers = listOf(WorkflowTrigger.SCHEDULED, WorkflowTrigger.MANUAL),
            isEnabled = true
        )
    }

    /**
     * Start workflow processing
     */
    private fun startWorkflowProcessing() {
        // Guard for a direct call; initialize only calls this when the flag is true.
        if (!isWorkflowEnabled) return

        // One long-lived coroutine on the IO scope; the while(true) ends only when the scope is
        // cancelled.
        workflowScope.launch {
            while (true) {
                try {
                    // Check for scheduled workflows
                    checkScheduledWorkflows()

                    // Process active workflows
                    processActiveWorkflows()

                    // Wait before next check
                    delay(60000) // Check every minute
                } catch (e: Exception) {
                    // Rethrown so that shutdown's cancel ends the loop; if it were swallowed here,
                    // the loop would keep going on a cancelled job.
                    if (e is CancellationException) throw e
                    // After any other error the loop starts its next pass at once, without the
                    // one-minute wait, because the delay was skipped.
                    Log.e(TAG, "Error procesando workflows: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Check scheduled workflows
     */
    internal suspend fun checkScheduledWorkflows() {
        // Read once, so every workflow in this pass is compared against the same instant.
        val currentTime = System.currentTimeMillis()

        workflows.forEach { (workflowName, workflow) ->
            if (workflow.isEnabled && workflow.triggers.contains(WorkflowTrigger.SCHEDULED)) {
                // A workflow that has never completed has no state, so the 0 makes it due on the
                // first check.
                val lastExecution = workflowStates[workflowName]?.lastExecutionTime ?: 0L

                // Check if workflow should run (daily)
                if (currentTime - lastExecution >= 24 * 60 * 60 * 1000) {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms; with a last start at 1,000,000 and now
                    // at 87,400,000 the gap is exactly 86,400,000, so the run is due. State is
                    // written only on success, so after a failed run the old time stays and the
                    // workflow is due again at the next pass. executeWorkflow only launches, so
                    // this loop does not wait for the run.
                    executeWorkflow(workflowName, WorkflowTrigger.SCHEDULED)
                }
            }
        }
    }

    /**
     * Process active workflows
     */
    internal suspend fun processActiveWorkflows() {
        // Iteration over ConcurrentHashMap values is weakly consistent, so instances added during
        // this pass by launched runs may or may not be seen.
        workflowInstances.values.forEach { instance ->
            // An instance whose workflow is still running in its launched run is left to that run.
            if (instance.status == WorkflowStatus.RUNNING && activeWorkflows[instance.workflowName]?.get() != true) {
                // Runs inline, so the minute loop waits for it; the instance resumes after its
                // currentStep. This path neither claims the activeWorkflows flag nor touches the
                // global counters.
                try {
                    processWorkflowInstance(instance)
                } catch (e: Exception) {
                    Log.e(TAG, "Error procesando instancia de workflow: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Execute workflow
     */
    fun executeWorkflow(
        workflowName: String,
        trigger: WorkflowTrigger,
        data: Any? = null
    ) {
        // Before initialize enables the manager, calls are dropped without a log entry.
        if (!isWorkflowEnabled) return

        // Unknown names also return without a log entry.
        val workflow = workflows[workflowName] ?: return

        if (!workflow.isEnabled) {
            DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Workflow deshabilitado: $workflowName")
            return
        }

        // Each workflow accepts only its listed triggers; for example, data_cleanup accepts
        // SCHEDULED and MANUAL but rejects APP_START.
        if (!workflow.triggers.contains(trigger)) {
            DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Trigger no válido para workflow: $workflowName")
            return
        }

        // Check if workflow is already running
        val activeWorkflow = activeWorkflows.getOrPut(workflowName) { AtomicBoolean(false) }
        // getAndSet returns the old value, so only the caller that moves the flag from false to
        // true goes on; a call made while it is true is logged and dropped, not queued.
        if (activeWorkflow.getAndSet(true)) {
            DebugManager.log(DebugManager.LogLevel.WARNING, TAG, "Workflow ya en ejecución: $workflowName")
            return
        }

        // The caller returns at once and the run happens on the IO scope.
        workflowScope.launch {
            try {
                // Example id: sync_workflow_123456, the name followed by the current epoch
                // milliseconds.
                val instanceId = "${workflowName}_${System.currentTimeMillis()}"

                val instance = WorkflowInstance(
                    id = instanceId,
                    workflowName = workflowName,
                    trigger = trigger,
                    data = data,
                    status = WorkflowStatus.RUNNING,
                    startTime = System.currentTimeMillis()
                )

                // Stored before processing so the stats can see it while it runs;
                // processActiveWorkflows skips it while the flag is true.
                workflowInstances[instanceId] = instance
                recordWorkflowMetric("total_workflows")
                // Counted before the outcome is known.
                totalWorkflows.incrementAndGet()

                DebugManager.log(DebugManager.LogLevel.INFO, TAG, "Ejecutando workflow: $workflowName")

                // Status, history and state are updated by processWorkflowInstance
                val success = processWorkflowInstance(instance)

                // success is false both when a required step fails and when
                // processWorkflowInstance catches an exception; failures of optional steps still
                // count as success.
                if (success) {
                    successfulWorkflows.incrementAndGet()
                    recordWorkflowMetric("workflows_completed")

                    DebugManager.log(DebugManager.LogLevel.INFO, TAG, "Workflow completado: $workflowName")
                } else {
                    failedWorkflows.incrementAndGet()
                    recordWorkflowMetric("workflows_failed")

                    DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Workflow fallido: $workflowName")
                }
            } catch (e: Exception) {
                // Reached only for errors outside processWorkflowInstance's own catch; these add
                // to failedWorkflows without a workflows_failed metric.
                Log.e(TAG, "Error ejecutando workflow: ${e.message}", e)
                failedWorkflows.incrementAndGet()
            } finally {
                // Cleared on every exit, failure included, so the next trigger can run the
                // workflow again; without it the name would stay blocked, and
                // processActiveWorkflows would keep skipping its instances.
                activeWorkflow.set(false)
            }
        }
    }

    /**
     * Process workflow instance
     */
    internal suspend fun processWorkflowInstance(instance: WorkflowInstance): Boolean {
        try {
            // For a name with no definition this returns false and leaves the instance's fields as
            // they were.
            val workflow = workflows[instance.workflowName] ?: return false

            // Steps run by ascending order, not by list position. Example: with currentStep 0 and
            // orders 1, 2, 3, all three run; a resumed instance with currentStep 2 runs only order
            // 3.
            workflow.steps.sortedBy { it.order }.forEach { step ->
                if (instance.currentStep < step.order) {
                    DebugManager.log(DebugManager.LogLevel.DEBUG, TAG, "Ejecutando paso: ${step.name}")

                    val stepSuccess = executeWorkflowStep(step, instance)
                    // An optional step that fails still advances currentStep. A failed required
                    // step stops the run, and later steps are not tried.
                    if (!stepSuccess && step.isRequired) {
                        instance.status = WorkflowStatus.FAILED
                        instance.endTime = System.currentTimeMillis()
                        instance.error = "Required step failed: ${step.name}"
                        // Recorded here because the caller writes no history; workflowStates is
                        // left untouched, so the last success time stays as it was.
                        recordWorkflowExecution(instance)
                        return false
                    }

                    // Set after each attempted step, so a resumed run does not repeat it.
                    instance.currentStep = step.order
                }
            }

            // All steps completed successfully
            instance.status = WorkflowStatus.COMPLETED
            instance.endTime = System.currentTimeMillis()
            // Only this success path writes workflowStates. lastExecutionTime is the start time,
            // so the next daily run is due 24 hours after this run began, not after it ended.
            recordWorkflowExecution(instance)

            // Update workflow state
            workflowStates[instance.workflowName] = WorkflowState(
                name = instance.workflowName,
                lastExecutionTime = instance.startTime,
                lastSuccessTime = instance.endTime ?: System.currentTimeMillis(),
                isRunning = false,
                errorCount = 0
            )

            return true
        } catch (e: Exception) {
            // Any exception reaching here marks the instance FAILED and records it, with the
            // exception message as its error.
            Log.e(TAG, "Error procesando instancia de workflow: ${e.message}", e)
            instance.status = WorkflowStatus.FAILED
            instance.endTime = System.currentTimeMillis()
            instance.error = e.message
            recordWorkflowExecution(instance)
            return false
        }
    }

    /**
     * Execute workflow step
     */
    private suspend fun executeWorkflowStep(
        step: WorkflowStep,
        instance: WorkflowInstance
    ): Boolean {
        // A step reports failure by returning false: on timeout, on any exception, or when its
        // branch yields false.
        return try {
            // step.timeout is in milliseconds, and each simulated delay fits inside the built-in
            // limits; for example, BACKUP_CREATE waits 5000 ms against a 60000 ms limit.
            withTimeout(step.timeout) {
                // The when covers every WorkflowStepType, so it needs no else, and its value is
                // the step's result.
                when (step.type) {
                    WorkflowStepType.MANAGER_INIT -> {
                        // Simulate manager initialization
                        delay(2000)
                        Log.d(TAG, "Managers inicializados")
                        true
                    }
                    WorkflowStepType.CONFIG_LOAD -> {
                        // Simulate configuration loading
                        delay(1000)
                        Log.d(TAG, "Configuración cargada")
                        true
                    }
                    WorkflowStepType.CACHE_SETUP -> {
                        // Simulate cache setup
                        delay(1500)
                        Log.d(TAG, "Cache configurado")
                        true
                    }
                    WorkflowStepType.CACHE_CLEANUP -> {
                        // Simulate cache cleanup
                        delay(3000)
                        // Runs after the 3000 ms delay, so its time also counts toward
                        // cleanup_cache's 20000 ms limit.
                        PersistentCache.cleanupExpired()
                        Log.d(TAG, "Cache limpiado")
                        true
                    }
                    WorkflowStepType.LOG_CLEANUP -> {
                        // Simulate log cleanup
                        delay(1000)
                        Log.d(TAG, "Logs limpiados")
                        true
                    }
                    WorkflowStepType.BACKUP_CLEANUP -> {
                        // Simulate backup cleanup
                        delay(2000)
                        Log.d(TAG, "Backups antiguos limpiados")
                        true
                    }
                    WorkflowStepType.CONNECTIVITY_CHECK -> {
                        // Simulate connectivity check
                        delay(500)
                        val hasConnectivity = true // Would check actual connectivity
                        Log.d(TAG, "Conectividad verificada: $hasConnectivity")
                        // This is the required first step of sync_workflow, so a false result
                        // fails the whole run before CACHE_SYNC.
                        hasConnectivity
                    }
                    WorkflowStepType.CACHE_SYNC -> {
                        // Simulate cache sync
                        delay(4000)
                        // Only reads the queue size for the log line.
                        val offlineEntries = OfflineManager.offlineQueue.size
                        Log.d(TAG, "Cache sincronizado: $offlineEntries entradas")
                        true
                    }
                    WorkflowStepType.ANALYTICS_SYNC -> {
                        // Simulate analytics sync
                        delay(1500)
                        // Only totalEvents is used, for the log line.
                        val metrics = AnalyticsManager.getAnalyticsStats()
                        Log.d(TAG, "Analytics sincronizados: ${metrics.totalEvents} eventos")
                        true
                    }
                    WorkflowStepType.BACKUP_PREPARE -> {
                        // Simulate backup preparation
                        delay(1000)
                        Log.d(TAG, "Backup preparado")
                        true
                    }
                    WorkflowStepType.BACKUP_CREATE -> {
                        // Simulate backup creation
                        delay(5000)
                        Log.d(TAG, "Backup creado")
                        true
                    }
                    WorkflowStepType.BACKUP_VERIFY -> {
                        // Simulate backup verification
                        delay(2000)
                        Log.d(TAG, "Backup verificado")
                        true
                    }
                    WorkflowStepType.CUSTOM -> {
                        // Custom step - would be implemented based on requirements
                        delay(1000)
                        Log.d(TAG, "Paso personalizado ejecutado")
                        true
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay before the general one: TimeoutCancellationException is also an
            // Exception, and the first matching catch wins.
            DebugManager.log(DebugManager.LogLevel.ERROR, TAG, "Timeout en paso del workflow: ${step.name}")
            false
        } catch (e: Exception) {
            // Other exceptions from a branch, including the PersistentCache or AnalyticsManager
            // calls, make this step return false; whether the run fails depends on isRequired.
            Log.e(TAG, "Error ejecutando paso del workflow: ${e.message}", e)
            false
        }
    }

    /**
     * Record workflow execution
     */
    private fun recordWorkflowExecution(instance: WorkflowInstance) {
        // Called for both COMPLETED and FAILED outcomes; the current-time fallbacks apply only
        // when endTime is unset.
        val execution = WorkflowExecution(
            instanceId = instance.id,
            workflowName = instance.workflowName,
            trigger = instance.trigger,
            status = instance.status,
            startTime = instance.startTime,
            endTime = instance.endTime ?: System.currentTimeMillis(),
            duration = (instance.endTime ?: System.currentTimeMillis()) - instance.startTime,
            error = instance.error
        )

        // computeIfAbsent creates a workflow's list on first use, so each later execution of that
        // workflow is appended to the same list.
        workflowHistory.computeIfAbsent(instance.workflowName) { mutableListOf() }.add(execution)

        // Record metrics
        AnalyticsManager.trackEvent("workflow_executed", mapOf(
            "workflow_name" to instance.workflowName,
            "trigger" to instance.trigger.name,
            "status" to instance.status.name,
            "duration" to execution.duration
        ))
    }

    /**
     * Get workflow state
     */
    fun getWorkflowState(workflowName: String): WorkflowState? {
        // Null until the workflow has completed at least once.
        return workflowStates[workflowName]
    }

    /**
     * Check if workflow is running
     */
    fun isWorkflowRunning(workflowName: String): Boolean {
        // False both for names that have never run and for idle ones.
        return activeWorkflows[workflowName]?.get() == true
    }

    /**
     * Get workflow history
     */
    fun getWorkflowHistory(workflowName: String): List<WorkflowExecution> {
        // Returns the stored list itself when there is one, so callers see entries appended later.
        return workflowHistory[workflowName] ?: emptyList()
    }

    /**
     * Get workflow statistics
     */
    fun getWorkflowStats(): WorkflowStats {
        // Percentage of launched runs that succeeded: 3 successes out of 4 launched gives 75.0.
        // Runs still in progress count in the total and lower the rate until they finish. With
        // zero launches the result is 0.0, not a division by zero.
        val successRate = if (totalWorkflows.get() > 0) {
            (successfulWorkflows.get().toDouble() / totalWorkflows.get()) * 100
        } else 0.0

        // Counts names whose flag is currently true, which means runs started through
        // executeWorkflow that have not yet finished.
        val activeCount = activeWorkflows.values.count { it.get() }

        return WorkflowStats(
            isWorkflowEnabled = isWorkflowEnabled,
            totalWorkflows = totalWorkflows.get(),
            successfulWorkflows = successfulWorkflows.get(),
            failedWorkflows = failedWorkflows.get(),
            successRate = successRate,
            activeWorkflows = activeCount,
            definedWorkflows = workflows.size,
            workflowInstances = workflowInstances.size
        )
    }

    /**
     * Record workflow metric
     */
    internal fun recordWorkflowMetric(metricName: String) {
        // A name's first use starts from 0, so its stored count becomes 1.
        workflowMetrics[metricName] = (workflowMetrics[metricName] ?: 0) + 1

        // The event carries the count after the increment.
        AnalyticsManager.trackEvent("workflow_metric", mapOf(
            "metric_name" to metricName,
            "count" to (workflowMetrics[metricName] ?: 0)
        ))
    }

    /**
     * Generate workflow report
     */
    fun generateWorkflowReport(): String {
        val stats = getWorkflowStats()
        val report = StringBuilder()

        report.appendLine("=== REPORTE DE WORKFLOWS ===")
        // Prints raw epoch milliseconds, not a formatted date.
        report.appendLine("Fecha: ${System.currentTimeMillis()}")
        report.appendLine("Workflows habilitados: ${stats.isWorkflowEnabled}")
        report.appendLine("Total de workflows: ${stats.totalWorkflows}")
        report.appendLine("Workflows exitosos: ${stats.successfulWorkflows}")
        report.appendLine("Workflows fallidos: ${stats.failedWorkflows}")
        // Two decimals in the default locale, so the decimal separator may be a comma.
        report.appendLine("Tasa de éxito: ${String.format("%.2f", stats.successRate)}%")
        report.appendLine("Workflows activos: ${stats.activeWorkflows}")
        report.appendLine("Workflows definidos: ${stats.definedWorkflows}")
        report.appendLine("Instancias de workflow: ${stats.workflowInstances}")
        report.appendLine()

        // Workflow details
        report.appendLine("--- WORKFLOWS DEFINIDOS ---")
        // One block per defined workflow, in the map's iteration order, which is not the order of
        // insertion.
        workflows.forEach { (name, workflow) ->
            report.appendLine("$name: ${if (workflow.isEnabled) "HABILITADO" else "DESHABILITADO"}")
            report.appendLine("  Descripción: ${workflow.description}")
            report.appendLine("  Pasos: ${workflow.steps.size}")
            report.appendLine("  Triggers: ${workflow.triggers.joinToString(", ") { it.name }}")
            report.appendLine()
        }

        // Metrics
        report.appendLine("--- MÉTRICAS ---")
        // Only metrics recorded at least once appear.
        workflowMetrics.forEach { (metric, value) ->
            report.appendLine("$metric: $value")
        }

        return report.toString()
    }

    /**
     * Shutdown workflow manager
     */
    fun shutdown() {
        // Cancels the processing loop and launched runs; the scope stays unusable until initialize
        // replaces it.
        workflowScope.cancel()
        Log.d(TAG, "⚙️ WorkflowManager detenido")
    }

    // Data classes
    data class Workflow(
        val name: String,
        val description: String,
        val steps: List<WorkflowStep>,
        val triggers: List<WorkflowTrigger>,
        val isEnabled: Boolean
    )

    /**
     * order is compared with WorkflowInstance.currentStep, and timeout is the millisecond limit
     * passed to withTimeout.
     */
    data class WorkflowStep(
        val id: String,
        val name: String,
        val type: WorkflowStepType,
        val order: Int,
        val isRequired: Boolean,
        val timeout: Long
    )

    /**
     * processWorkflowInstance changes the var fields in place as the run advances; currentStep
     * holds the order of the last attempted step, 0 before any.
     */
    data class WorkflowInstance(
        val id: String,
        val workflowName: String,
        val trigger: WorkflowTrigger,
        val data: Any? = null,
        var status: WorkflowStatus,
        val startTime: Long,
        var endTime: Long? = null,
        var currentStep: Int = 0,
        var error: String? = null
    )

    /**
     * Outcome of one instance, stored in workflowHistory; duration is endTime minus startTime in
     * milliseconds.
     */
    data class WorkflowExecution(
        val instanceId: String,
        val workflowName: String,
        val trigger: WorkflowTrigger,
        val status: WorkflowStatus,
        val startTime: Long,
        val endTime: Long,
        val duration: Long,
        val error: String? = null
    )

    /**
     * Built only on success in processWorkflowInstance, where isRunning is false and errorCount is
     * 0.
     */
    data class WorkflowState(
        val name: String,
        val lastExecutionTime: Long = 0,
        val lastSuccessTime: Long = 0,
        val isRunning: Boolean = false,
        val errorCount: Int = 0
    )

    /**
     * Values read once by getWorkflowStats.
     */
    data class WorkflowStats(
        val isWorkflowEnabled: Boolean,
        val totalWorkflows: Long,
        val successfulWorkflows: Long,
        val failedWorkflows: Long,
        val successRate: Double,
        val activeWorkflows: Int,
        val definedWorkflows: Int,
        val workflowInstances: Int
    )

    // Enums
    enum class WorkflowTrigger {
        // None of the built-in workflows lists EVENT_DRIVEN, so executeWorkflow rejects that
        // trigger for all of them at the trigger check.
        MANUAL,
        SCHEDULED,
        APP_START,
        CONNECTIVITY_RESTORED,
        EVENT_DRIVEN
    }

    /**
     * Each value has its own branch in executeWorkflowStep; the built-in workflows use every value
     * except CUSTOM.
     */
    enum class WorkflowStepType {
        MANAGER_INIT,
        CONFIG_LOAD,
        CACHE_SETUP,
        CACHE_CLEANUP,
        LOG_CLEANUP,
        BACKUP_CLEANUP,
        CONNECTIVITY_CHECK,
        CACHE_SYNC,
        ANALYTICS_SYNC,
        BACKUP_PREPARE,
        BACKUP_CREATE,
        BACKUP_VERIFY,
        CUSTOM
    }

    /**
     * Instances start as RUNNING and end as COMPLETED or FAILED in processWorkflowInstance;
     * processActiveWorkflows picks up only RUNNING ones.
     */
    enum class WorkflowStatus {
        PENDING,
        RUNNING,
        COMPLETED,
        FAILED,
        CANCELLED
    }
}
