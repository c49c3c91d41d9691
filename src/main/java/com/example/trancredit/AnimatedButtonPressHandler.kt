/*
 * Drives the pressed flag that AnimatedButton turns into its 0.95 scale and dropped shadow,
 * setting it at touch-down and clearing it once the gesture ends.
 */
package com.example.trancredit

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class AnimatedButtonPressHandler(
    private val isPressed: MutableState<Boolean>
) {
    suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        isPressed.value = true
        scope.tryAwaitRelease()
        // Runs after release and after cancellation, since tryAwaitRelease returns in both cases.
        isPressed.value = false
    }
}
