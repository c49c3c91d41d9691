/*
 * Queues sync tasks and sends them to a remote HTTP endpoint in small groups. Callers use
 * addToBatchQueue, which wraps its arguments in a SyncTask on one shared queue. addTask enqueues
 * the task and starts a single worker coroutine, guarded by the isProcessing flag. The worker
 * takes up to five tasks at a time and groups them by type. Counter updates and loan additions
 * each go out as one JSON POST per group, while transfer and advance tasks go through
 * processSingleTask one by one, and every task learns its outcome only through its optional
 * callback.
 */
package com.example.trancredit

import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Cola compartida para todas las tareas de sincronización
private val batchSyncQueue = BatchSyncQueue()

/**
 * Adds a task to the batch synchronization queue
 */
fun addToBatchQueue(
    id: String,
    type: BatchSyncQueue.SyncTaskType,
    data: Map<String, Any>,
    callback: ((Boolean, String?) -> Unit)? = null
) {
    // Every call builds a fresh SyncTask whose timestamp is set at construction, and all callers
    // feed the same file-level queue, so tasks are taken in the order they were offered.
    batchSyncQueue.addTask(
        BatchSyncQueue.SyncTask(
            id = id,
            type = type,
            data = data,
            callback = callback
        )
    )
}

/**
 * Sistema de cola para procesar actualizaciones por lotes
 */
class BatchSyncQueue {
    private val TAG = "BatchSyncQueue"
    /**
     * A lock-free concurrent queue lets addTask run on any thread while the worker coroutine polls
     * it.
     */
    private val queue = ConcurrentLinkedQueue<SyncTask>()
    /**
     * Marks whether a worker coroutine is draining the queue; processQueue claims it and the
     * worker's finally block releases it.
     */
    private val isProcessing = AtomicBoolean(false)
    /**
     * The IO dispatcher suits the blocking execute() calls below, and SupervisorJob keeps the
     * scope usable after a child fails.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Upper bound on tasks per batch in collectBatch.
     */
    private val batchSize = 5
    /**
     * Upper bound in milliseconds on how long collectBatch keeps gathering one batch.
     */
    private val batchTimeout = 3000L // 3 segundos
    
    // Cliente HTTP para todas las operaciones
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    /**
     * Agrega una tarea a la cola de sincronización
     */
    fun addTask(task: SyncTask) {
        // offer never fails on this unbounded queue.
        queue.offer(task)
        Log.d(TAG, "Tarea agregada a la cola: ${task.type} - ${task.id}")
        
        // Iniciar procesamiento si no está en curso
        if (!isProcessing.get()) {
            // The get() check only skips needless calls; the atomic claim inside processQueue
            // decides which caller starts the worker.
            processQueue()
        }
    }
    
    /**
     * Procesa la cola de tareas por lotes
     */
    private fun processQueue() {
        // compareAndSet lets exactly one caller become the worker; any concurrent caller that
        // loses returns at once.
        if (!isProcessing.compareAndSet(false, true)) {
            return // Ya está procesando
        }
        
        scope.launch {
            try {
                // The worker keeps collecting batches until it finds the queue empty, then ends.
                while (queue.isNotEmpty()) {
                    val batch = collectBatch()
                    if (batch.isNotEmpty()) {
                        processBatch(batch)
                    }
                }
            } catch (e: Exception) {
                // An exception escaping a batch ends this worker; tasks still queued wait until
                // the next addTask starts another one.
                Log.e(TAG, "Error procesando cola de sincronización: ${e.message}")
            } finally {
                // Clearing the flag in finally lets a later addTask start a new worker after
                // success, error or cancellation.
                isProcessing.set(false)
            }
        }
    }
    
    /**
     * Recolecta un lote de tareas para procesar
     */
    private suspend fun collectBatch(): List<SyncTask> {
        val batch = mutableListOf<SyncTask>()
        // Start time for the batchTimeout check in the loop condition.
        val startTime = System.currentTimeMillis()
        
        // Recolectar tareas hasta alcanzar el tamaño del lote o el timeout
        while (batch.size < batchSize && 
               (System.currentTimeMillis() - startTime) < batchTimeout &&
               queue.isNotEmpty()) {
            
            // poll returns null on an empty queue, so the null check keeps the batch free of
            // nulls.
            val task = queue.poll()
            if (task != null) {
                batch.add(task)
            }
            
            // Pequeña pausa para permitir que se acumulen más tareas
            if (batch.size < batchSize && queue.isNotEmpty()) {
                // Suspends 100 ms between polls while more tasks wait. With 12 tasks queued, the
                // first batch takes 5 tasks after 4 pauses (about 400 ms), the second takes 5, and
                // the third takes the last 2 after one pause.
                delay(100)
            }
        }
        
        Log.d(TAG, "Batch recolectado: ${batch.size} tareas")
        return batch
    }
    
    /**
     * Procesa un lote de tareas
     */
    private suspend fun processBatch(batch: List<SyncTask>) {
        // groupBy keeps types in order of first appearance and keeps task order within each group.
        if (batch.isEmpty()) return
        
        // Agrupar tareas por tipo
        val groupedTasks = batch.groupBy { it.type }
        
        for ((type, tasks) in groupedTasks) {
            try {
                when (type) {
                    SyncTaskType.UPDATE_COUNTER -> {
                        processCounterUpdates(tasks)
                    }
                    SyncTaskType.ADD_LOAN -> {
                        processLoanAdditions(tasks)
                    }
                    SyncTaskType.ADD_TRANSFER -> {
                        processTransferAdditions(tasks)
                    }
                    SyncTaskType.ADD_ADVANCE -> {
                        processAdvanceAdditions(tasks)
                    }
                }
            } catch (e: Exception) {
                // If a group's handler throws, each of its tasks is retried alone, so one bad
                // group does not block the others.
                Log.e(TAG, "Error procesando batch de tipo $type: ${e.message}")
                // Si falla el batch, procesar tareas individuales
                tasks.forEach { task ->
                    processSingleTask(task)
                }
            }
        }
    }
    
    /**
     * Procesa actualizaciones de contador en lote
     */
    private suspend fun processCounterUpdates(tasks: List<SyncTask>) {
        // Skips the request entirely for an empty group.
        if (tasks.isEmpty()) return
        
        Log.d(TAG, "Procesando ${tasks.size} actualizaciones de contador en batch")
        
        // Crear JSON con todas las actualizaciones
        val batchJson = JSONObject()
        batchJson.put("action", "batchUpdateCounters")
        
        val updatesArray = JSONArray()
        tasks.forEach { task ->
            val update = JSONObject()
            update.put("prestamoId", task.id)
            // A key missing from task.data yields null, and org.json's put with a null value drops
            // the key, so that field is absent from the entry.
            update.put("contadorPagos", task.data["contadorPagos"])
            update.put("diasPrestamo", task.data["diasPrestamo"])
            updatesArray.put(update)
        }
        
        batchJson.put("updates", updatesArray)
        
        // The whole group goes out as one UTF-8 JSON body: {"action": ..., "updates": [...]}.
        val requestBody = batchJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(appsScriptUrl("https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"))
            .post(requestBody)
            .build()
        
        try {
            // execute() blocks this IO thread until the response arrives or a timeout hits (10 s
            // connect, 30 s read and write).
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The body is read only to be logged.
                val responseBody = response.body?.string()
                Log.d(TAG, "Batch de actualizaciones de contador exitoso: $responseBody")
                
                // Notificar éxito a todas las tareas del lote
                tasks.forEach { task ->
                    task.callback?.invoke(true, "Actualización exitosa")
                }
            } else {
                // A non-2xx reply fails every task in the group with the status code, for example
                // "Error en batch: 500". Callbacks run on the worker's IO thread.
                Log.e(TAG, "Error en batch de actualizaciones: ${response.code}")
                tasks.forEach { task ->
                    task.callback?.invoke(false, "Error en batch: ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Network errors and timeouts likewise fail every task in the group with the exception
            // message.
            Log.e(TAG, "Error ejecutando batch de actualizaciones: ${e.message}")
            tasks.forEach { task ->
                task.callback?.invoke(false, "Error: ${e.message}")
            }
        }
    }
    
    /**
     * Procesa adiciones de préstamos en lote
     */
    private suspend fun processLoanAdditions(tasks: List<SyncTask>) {
        // Skips the request for an empty group.
        if (tasks.isEmpty()) return
        
        Log.d(TAG, "Procesando ${tasks.size} adiciones de préstamos en batch")
        
        // Crear JSON con todos los préstamos
        val batchJson = JSONObject()
        batchJson.put("action", "batchAddLoans")
        
        val loansArray = JSONArray()
        tasks.forEach { task ->
            val loan = JSONObject()
            // Each loan entry carries the task id plus fourteen fields copied from task.data, and
            // missing keys are omitted as in processCounterUpdates.
            loan.put("id", task.id)
            loan.put("clienteNombre", task.data["clienteNombre"])
            loan.put("clienteApellido", task.data["clienteApellido"])
            loan.put("clienteCuil", task.data["clienteCuil"])
            loan.put("monto", task.data["monto"])
            loan.put("cuota", task.data["cuota"])
            loan.put("total", task.data["total"])
            loan.put("dias", task.data["dias"])
            loan.put("fechaInicio", task.data["fechaInicio"])
            loan.put("fechaVencimiento", task.data["fechaVencimiento"])
            loan.put("estado", task.data["estado"])
            loan.put("observaciones", task.data["observaciones"])
            loan.put("localidad", task.data["localidad"])
            loan.put("contadorPagos", task.data["contadorPagos"])
            loan.put("fechaFinalizado", task.data["fechaFinalizado"])
            loansArray.put(loan)
        }
        
        // All loans travel in one request, so the whole group succeeds or fails together.
        batchJson.put("loans", loansArray)
        
        val requestBody = batchJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(appsScriptUrl("https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec"))
            .post(requestBody)
            .build()
        
        try {
            // Blocks under the same client timeouts as the counter batch.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                Log.d(TAG, "Batch de adiciones de préstamos exitoso")
                
                // Notificar éxito a todas las tareas del lote
                tasks.forEach { task ->
                    task.callback?.invoke(true, "Préstamo agregado exitosamente")
                }
            } else {
                // Reports the HTTP status to every loan task in the group.
                Log.e(TAG, "Error en batch de adiciones: ${response.code}")
                tasks.forEach { task ->
                    task.callback?.invoke(false, "Error en batch: ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando batch de adiciones: ${e.message}")
            tasks.forEach { task ->
                task.callback?.invoke(false, "Error: ${e.message}")
            }
        }
    }
    
    /**
     * Procesa adiciones de transferencias en lote
     */
    private suspend fun processTransferAdditions(tasks: List<SyncTask>) {
        // Transfers get no combined request; each task is handed to processSingleTask in order.
        Log.d(TAG, "Procesando ${tasks.size} adiciones de transferencias en batch")
        // Cada tarea se procesa de forma individual
        tasks.forEach { task ->
            processSingleTask(task)
        }
    }
    
    /**
     * Procesa adiciones de adelantos en lote
     */
    private suspend fun processAdvanceAdditions(tasks: List<SyncTask>) {
        // Advances are handled the same way as transfers, one processSingleTask call per task.
        Log.d(TAG, "Procesando ${tasks.size} adiciones de adelantos en batch")
        // Cada tarea se procesa de forma individual
        tasks.forEach { task ->
            processSingleTask(task)
        }
    }
    
    /**
     * Procesa una tarea individual
     */
    private suspend fun processSingleTask(task: SyncTask) {
        // Serves both as the per-task fallback after a group fails and as the handler for transfer
        // and advance tasks. It sends no HTTP request and reports only through the callback.
        Log.d(TAG, "Procesando tarea individual: ${task.type} - ${task.id}")
        try {
            when (task.type) {
                SyncTaskType.UPDATE_COUNTER -> {
                    Log.d(TAG, "Procesando actualización de contador individual: ${task.id}")
                    task.callback?.invoke(true, "Actualización procesada")
                }
                SyncTaskType.ADD_LOAN -> {
                    // TODO: Implementar addLoan individual
                    task.callback?.invoke(false, "No implementado")
                }
                else -> {
                    task.callback?.invoke(false, "Tipo de tarea no soportado")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando tarea individual: ${e.message}")
            // Any exception thrown inside the when, including one from a callback, is reported as
            // a failure with its message.
            task.callback?.invoke(false, "Error: ${e.message}")
        }
    }
    
    /**
     * Obtiene información sobre el estado de la cola
     */
    fun getQueueSize(): Int = queue.size
    /**
     * True while a worker coroutine holds the processing flag.
     */
    fun isProcessing(): Boolean = isProcessing.get()
    
    /**
     * Limpia la cola de tareas
     */
    fun clearQueue() {
        // Pending tasks are dropped without their callbacks being invoked; a batch already taken
        // by the worker still runs.
        queue.clear()
        Log.d(TAG, "Cola de sincronización limpiada")
    }
    
    /**
     * Cancela el procesamiento de la cola
     */
    fun cancel() {
        // Cancelling the scope stops the worker at its next suspension point, and this scope
        // cannot launch new workers afterward.
        scope.cancel()
        clearQueue()
        Log.d(TAG, "Procesamiento de cola cancelado")
    }
    
    /**
     * Tipos de tareas de sincronización
     */
    enum class SyncTaskType {
        /**
         * Only UPDATE_COUNTER and ADD_LOAN get a combined request in processBatch.
         */
        UPDATE_COUNTER,
        ADD_LOAN,
        ADD_TRANSFER,
        ADD_ADVANCE
    }
    
    /**
     * Tarea de sincronización
     */
    data class SyncTask(
        val id: String,
        val type: SyncTaskType,
        val data: Map<String, Any?>,
        val callback: ((Boolean, String) -> Unit)? = null,
        val timestamp: Long = System.currentTimeMillis()
    )
}
