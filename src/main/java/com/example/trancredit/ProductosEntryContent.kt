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
 * Holds the NavHostController for ProductosScreen. The invoke signature takes an
 * AnimatedContentScope and a NavBackStackEntry to match a navigation destination body, but neither
 * argument is read here.
 */
internal class ProductosEntryContent (private val navController: NavHostController){
        @Composable
        operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
                // Enter and exit both last 350 ms and run together. Offsets are in pixels of the
                // content width: at 1080 px the entering screen starts at -1080 and the leaving
                // one ends at +1080.
                // mostrada turns true once, after the first frame, so the entry transition runs; the
                // exit half only moves out the empty first state.
                val mostrada = remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { mostrada.value = true }
                AnimatedContent(
                        targetState = mostrada.value,
                        transitionSpec = {
                                // Entrar viene desde la izquierda, salir va a la derecha
                                (slideInHorizontally(
                                        animationSpec = tween(350, easing = FastOutSlowInEasing),
                                        initialOffsetX = { fullWidth -> -fullWidth } // entra desde la izquierda
                                ) + fadeIn(animationSpec = tween(350))) togetherWith
                                        (slideOutHorizontally(
                                                animationSpec = tween(350, easing = FastOutSlowInEasing),
                                                targetOffsetX = { fullWidth -> fullWidth } // sale hacia la derecha
                                        ) + fadeOut(animationSpec = tween(350)))
                        }
                ) { visible ->
                        if (visible) ProductosScreen(navController)
                }
        }
}
