package com.example.trancredit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
 * Transición de entrada para RegistroClienteScreen.
 * Se instancia en MainActivity pasando el navController.
 */
class RegistroClienteEntryContent(private val navController: NavHostController) {

    /**
     * Callable only inside an AnimatedContentScope, such as the content lambda of a navigation
     * destination.
     */
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Follows the login direction, entering from one full height below and exiting one full
        // height upward. It uses the 350 ms timing of the client list instead of 400 ms. Slide and
        // fade share the duration.
        // mostrada turns true once, after the first frame, so the entry transition runs; the
        // exit half only moves out the empty first state.
        val mostrada = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { mostrada.value = true }
        AnimatedContent(
            targetState = mostrada.value,
            transitionSpec = {
                slideInVertically(
                    initialOffsetY = { it },
                    animationSpec  = tween(350, easing = FastOutSlowInEasing)
                ) + fadeIn(animationSpec = tween(350)) togetherWith
                        slideOutVertically(
                            targetOffsetY = { -it },
                            animationSpec = tween(350, easing = FastOutSlowInEasing)
                        ) + fadeOut(animationSpec = tween(350))
            }
        ) { visible ->
            if (visible) RegistroClienteScreen(navController)
        }
    }
}
