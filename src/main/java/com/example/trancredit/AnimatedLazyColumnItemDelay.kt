/*
 * Sets a shared visibility flag to true after a wait that grows with the index, so items appear
 * one after another.
 */
package com.example.trancredit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AnimatedLazyColumnItemDelay(
    private val index: Int,
    private val visible: MutableState<Boolean>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Index 3 waits 150 ms, while index 0 sets the flag at once.
        delay(index * 50L)
        visible.value = true
    }
}
