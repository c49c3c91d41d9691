/*
 * Binds an index and list to an item-drawing lambda, drawing that item when invoked.
 */
package com.example.trancredit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

class AnimatedLazyColumnItemContent<T>(
    private val itemContent: @Composable (Int, T) -> Unit,
    private val index: Int,
    private val items: List<T>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The index must lie within items, or the lookup throws.
        itemContent(index, items[index])
    }
}
