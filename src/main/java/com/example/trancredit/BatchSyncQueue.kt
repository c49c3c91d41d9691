package com.example.trancredit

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
    // Every caller shares the one private queue instance, so all tasks land in the same queue.
    batchSyncQueue.addTask(
        BatchSyncQueue.SyncTask(
            id = id,
            type = type,
            data = data,
            callback = callback
        )
    )
}
