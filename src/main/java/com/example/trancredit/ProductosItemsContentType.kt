package com.example.trancredit

/**
 * Proporciona el content type del item en la posición dada.
 */
internal class ProductosItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must be within items. Rows with equal content types can reuse each other's
     * composition.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
