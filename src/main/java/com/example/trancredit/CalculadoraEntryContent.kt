/*
 * Shows CalculadoraScreen as a navigation destination with a one-time entrance. A remembered flag
 * starts false and flips to true after the first frame, and AnimatedContent animates from an empty
 * state to the screen. Only that empty state leaves, sliding up and fading, while the calculator
 * slides in from below and fades in.
 */
package com.example.trancredit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Holds the NavHostController for CalculadoraScreen. The invoke signature takes a scope and an
 * entry to match the destination signature, but only navController is used.
 */
internal class CalculadoraEntryContent (private val navController: NavHostController){
        /**
         * operator lets the navigation graph call an instance like a function with the
         * destination's animation scope and back stack entry.
         */
        @Composable
        operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
                // Both halves last 350 ms and run together. Offsets are in pixels of the content
                // height: at 2000 px the entering screen starts at +2000 (below) and the leaving
                // one ends at -2000 (above).
                // mostrada turns true once, after the first frame, so the entry transition runs; the
                // exit half only moves out the empty first state.
                val mostrada = remember { mutableStateOf(false) }
                // LaunchedEffect(Unit) runs once per composition of this entry. When the
                // destination is composed anew, such as on returning to it, mostrada starts false
                // again and the entrance replays.
                LaunchedEffect(Unit) { mostrada.value = true }
                // Nothing sets mostrada back to false, so after the entrance the calculator stays
                // composed and no further transition runs here.
                AnimatedContent(
                        targetState = mostrada.value,
                        transitionSpec = {
                                // Entrar viene desde abajo, salir va hacia arriba
                                (slideInVertically(
                                        animationSpec = tween(350, easing = FastOutSlowInEasing),
                                        initialOffsetY = { fullHeight -> fullHeight } // entra desde abajo
                                ) + fadeIn(animationSpec = tween(350))) togetherWith
                                        (slideOutVertically(
                                                animationSpec = tween(350, easing = FastOutSlowInEasing),
                                                targetOffsetY = { fullHeight -> -fullHeight } // sale hacia arriba
                                        ) + fadeOut(animationSpec = tween(350)))
                        }
                ) { visible ->
                        if (visible) CalculadoraScreen(navController)
                }
        }
}
