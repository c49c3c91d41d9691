/*
 * Adapts a navigation destination to DetalleProductoScreen. It reads the productoJson argument
 * from the back stack entry and passes it, along with the stored controller, to the screen inside
 * an animated container. Because AnimatedContent is keyed on the JSON text, the screen swaps with
 * the scale-and-fade transition only when the argument string changes; recompositions with the
 * same string keep the current content.
 */
package com.example.trancredit

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Holds the NavHostController for DetalleProductoScreen. Only backStackEntry is read; scope is
 * accepted to match the destination signature.
 */
internal class DetalleProductoEntryContent (private val navController: NavHostController){
        /**
         * Declaring invoke as an operator lets an instance be called like a function with a scope
         * and an entry, so it can be passed directly as a destination's content.
         */
        @Composable
        operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                // A missing arguments bundle and a missing key both fall back to an empty string,
                // so the screen always receives a non-null value.
                val productoJson = backStackEntry.arguments?.getString("productoJson") ?: ""
                // Keyed on the JSON string. A different value swaps content with scale plus fade
                // over 300 ms: the new content grows from 80% to 100% while the old one grows from
                // 100% to 120%.
                AnimatedContent(
                        targetState = productoJson,
                        transitionSpec = {
                                (scaleIn(
                                        animationSpec = tween(300, easing = FastOutSlowInEasing),
                                        initialScale = 0.8f // crece desde 0.8
                                ) + fadeIn(animationSpec = tween(300))) togetherWith
                                        (scaleOut(
                                                animationSpec = tween(300, easing = FastOutSlowInEasing),
                                                targetScale = 1.2f // se agranda hasta 1.2
                                        ) + fadeOut(animationSpec = tween(300)))
                        }
                ) {
                        // The screen gets the raw string, including the empty fallback, and
                        // handles parsing and parse failure itself.
                        DetalleProductoScreen(productoJson, navController)
                }
        }
}
