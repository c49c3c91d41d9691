package com.example.trancredit

/**
 * Content type por defecto de los items en LazyColumn: siempre null.
 */
internal object ProductosItemsDefaultContentType : Function1<Any, Nothing?> {
    /**
     * Null for every item puts all rows in one shared content type for reuse.
     */
    override fun invoke(item: Any): Nothing? = null
}
