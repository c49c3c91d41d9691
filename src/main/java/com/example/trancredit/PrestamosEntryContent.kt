package com.example.trancredit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Holds the NavHostController for PrestamosScreen. The invoke signature takes a scope and an entry
 * to match a navigation destination body, but only navController is used.
 */
internal class PrestamosEntryContent (private val navController: NavHostController){
        @Composable
        operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
                // Both halves last 350 ms and run together. Offsets are in pixels of the content
                // width: at 1080 px the entering screen starts at +1080 (right) and the leaving
                // one ends at -1080 (left).
                // mostrada turns true once, after the first frame, so the entry transition runs; the
                // exit half only moves out the empty first state.
                val mostrada = remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { mostrada.value = true }
                AnimatedContent(
                        targetState = mostrada.value,
                        transitionSpec = {
                                // Entrar viene desde la derecha, salir va a la izquierda
                                (slideInHorizontally(
                                        animationSpec = tween(350, easing = FastOutSlowInEasing),
                                        initialOffsetX = { fullWidth -> fullWidth } // entra desde la derecha
                                ) + fadeIn(animationSpec = tween(350))) togetherWith
                                        (slideOutHorizontally(
                                                animationSpec = tween(350, easing = FastOutSlowInEasing),
                                                targetOffsetX = { fullWidth -> -fullWidth } // sale hacia la izquierda
                                        ) + fadeOut(animationSpec = tween(350)))
                        }
                ) { visible ->
                        if (visible) PrestamosScreen(navController)
                }
        }
}
