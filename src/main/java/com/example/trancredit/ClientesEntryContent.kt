package com.example.trancredit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Transición de entrada para ClientesScreen.
 * Se instancia en MainActivity pasando el navController.
 */
class ClientesEntryContent(private val navController: NavHostController) {

    /**
     * Callable only inside an AnimatedContentScope, such as the content lambda of a navigation
     * destination.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Enters from one full width to the right and exits one full width to the left. At 350 ms
        // it is shorter than the 400 ms vertical login and menu transitions. Slide and fade share
        // the duration.
        AnimatedContent(
            targetState = Unit,
            transitionSpec = {
                slideInHorizontally(
                    initialOffsetX = { it },
                    animationSpec  = tween(350, easing = FastOutSlowInEasing)
                ) + fadeIn(animationSpec = tween(350)) togetherWith
                        slideOutHorizontally(
                            targetOffsetX = { -it },
                            animationSpec = tween(350, easing = FastOutSlowInEasing)
                        ) + fadeOut(animationSpec = tween(350))
            }
        ) {
            ClientesScreen(navController)
        }
    }
}
