/*
 * Drives the pressed flag that AnimatedCard turns into its 0.98 scale and lower elevation, setting
 * it at touch-down and clearing it once the gesture ends.
 */
package com.example.trancredit

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class AnimatedCardPressHandler(
    private val isPressed: MutableState<Boolean>
) {
    suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        isPressed.value = true
        scope.tryAwaitRelease()
        // Reached whether the press was released or cancelled, so isPressed never stays true.
        isPressed.value = false
    }
}
