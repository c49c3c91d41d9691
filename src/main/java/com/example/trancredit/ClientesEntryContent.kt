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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
        // mostrada turns true once, after the first frame, so the entry transition runs; the
        // exit half only moves out the empty first state.
        val mostrada = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { mostrada.value = true }
        AnimatedContent(
            targetState = mostrada.value,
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
        ) { visible ->
            if (visible) ClientesScreen(navController)
        }
    }
}
