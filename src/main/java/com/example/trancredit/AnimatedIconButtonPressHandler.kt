/*
 * Drives the pressed flag that AnimatedIconButton turns into its 0.85 scale, holding it for
 * exactly one press gesture from touch-down to release or cancel.
 */
package com.example.trancredit

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class AnimatedIconButtonPressHandler(
    private val isPressed: MutableState<Boolean>
) {
    /**
     * Keeps isPressed true only from touch-down until the gesture is released or cancelled.
     */
    suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        isPressed.value = true
        scope.tryAwaitRelease()
        isPressed.value = false
    }
}
