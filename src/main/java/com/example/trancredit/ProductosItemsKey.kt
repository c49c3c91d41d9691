package com.example.trancredit

/**
 * Proporciona el key del item en la posición dada.
 */
internal class ProductosItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must be within items, and the lazy list requires each key to be unique.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
