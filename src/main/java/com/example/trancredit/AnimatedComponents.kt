/*
 * Provides Compose building blocks that share one press pattern. Each animated control keeps a
 * remembered isPressed flag, passes it to its press handler inside detectTapGestures, and animates
 * its scale from that flag; the button and card also animate their shadow. onTap runs the action
 * only for a completed tap, while the press handler covers the span from touch-down to release or
 * cancel. ConsistentSpacer draws gaps from the Spacing scale, AnimatedLazyColumn shows items with
 * a staggered entrance, and EncabezadoPantalla pairs an animated back arrow with a title.
 */
package com.example.trancredit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * Espacio vertical y horizontal de la escala Spacing.
 */
@Composable
fun ConsistentSpacer(size: SpacingSize) {
    // Modifier.size sets width and height to the same value, so one spacer gives the same gap
    // inside a Row or a Column.
    Spacer(
        Modifier.size(
            when (size) {
                SpacingSize.XSmall -> Spacing.xs
                SpacingSize.Small -> Spacing.sm
                SpacingSize.Medium -> Spacing.md
                SpacingSize.Large -> Spacing.lg
                SpacingSize.XLarge -> Spacing.xl
                SpacingSize.XXLarge -> Spacing.xxl
            }
        )
    )
}

/**
 * Botón que se achica mientras está presionado. Deshabilitado, se ve atenuado e ignora los toques.
 */
@Composable
fun AnimatedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Medium,
    enabled: Boolean = true,
    icon: ImageVector? = null
) {
    val isPressed = remember { mutableStateOf(false) }
    // The scale changes only drawing, not layout. A 48 dp Medium button looks about 45.6 dp tall
    // at full press but still takes 48 dp, so neighbours do not move.
    val scale by animateFloatAsState(if (isPressed.value) 0.95f else 1f, label = "buttonScale")
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier
            .height(when (size) { ButtonSize.Small -> 36.dp; ButtonSize.Medium -> 48.dp; ButtonSize.Large -> 56.dp })
            .scale(scale)
            .alpha(if (enabled) 1f else 0.5f)
            .pointerInput(enabled, onClick) {
                // pointerInput restarts its block when enabled or onClick changes. With enabled
                // false the block returns at once, so touches get neither the press animation nor
                // onClick, and the 0.5 alpha is only the visual cue.
                if (enabled) detectTapGestures(
                    onPress = { AnimatedButtonPressHandler(isPressed).invoke(this, it) },
                    onTap = { onClick() }
                )
            },
        shape = RoundedCornerShape(CornerRadius.md),
        color = when (variant) {
            // Outlined draws no fill and relies on the 1 dp primary border set below; it also
            // never gets a shadow, pressed or not.
            ButtonVariant.Primary -> colors.primary
            ButtonVariant.Secondary -> colors.secondaryContainer
            ButtonVariant.Outlined -> Color.Transparent
        },
        contentColor = when (variant) {
            ButtonVariant.Primary -> colors.onPrimary
            ButtonVariant.Secondary -> colors.onSecondaryContainer
            ButtonVariant.Outlined -> colors.primary
        },
        border = if (variant == ButtonVariant.Outlined) BorderStroke(1.dp, colors.primary) else null,
        shadowElevation = if (variant == ButtonVariant.Outlined || isPressed.value) Elevation.none else Elevation.sm
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.md),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without an icon the text stands alone; with one, a small icon and a small gap come
            // before it.
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(IconSize.sm))
                Spacer(Modifier.width(Spacing.sm))
            }
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Tarjeta que se achica y baja su sombra mientras está presionada; sin onClick no reacciona.
 */
@Composable
fun AnimatedCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val isPressed = remember { mutableStateOf(false) }
    // The card shrinks less than the button, to 0.98, and its elevation drops from md to sm while
    // pressed.
    val scale by animateFloatAsState(if (isPressed.value) 0.98f else 1f, label = "cardScale")
    Card(
        modifier = modifier
            .scale(scale)
            .pointerInput(onClick) {
                // Keyed on onClick, so adding or removing a handler restarts detection. With null
                // no gesture is detected, the card never scales and it stays at md elevation.
                if (onClick != null) detectTapGestures(
                    onPress = { AnimatedCardPressHandler(isPressed).invoke(this, it) },
                    onTap = { onClick() }
                )
            },
        shape = RoundedCornerShape(CornerRadius.lg),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isPressed.value) Elevation.sm else Elevation.md),
        content = content
    )
}

/**
 * Botón de ícono redondo que se achica mientras está presionado.
 */
@Composable
fun AnimatedIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    val isPressed = remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isPressed.value) 0.85f else 1f, label = "iconButtonScale")
    Box(
        modifier = modifier
            .size(IconSize.xxl)
            .scale(scale)
            .clip(CircleShape)
            .pointerInput(onClick) {
                // Detection here is unconditional: the icon button has no enabled flag, so every
                // press shrinks it to 0.85 and every completed tap calls onClick.
                detectTapGestures(
                    onPress = { AnimatedIconButtonPressHandler(isPressed).invoke(this, it) },
                    onTap = { onClick() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = contentDescription, modifier = Modifier.size(IconSize.md), tint = tint)
    }
}

/**
 * Lista perezosa cuyos elementos aparecen escalonados, 50 ms uno tras otro.
 */
@Composable
fun <T> AnimatedLazyColumn(
    items: List<T>,
    modifier: Modifier = Modifier,
    key: ((T) -> Any)? = null,
    itemContent: @Composable (Int, T) -> Unit
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        // LazyColumn asks for a key by index, so the item key function is wrapped to read
        // items[index]. The keys it returns must be unique, as LazyColumn requires; with no key,
        // items are keyed by position.
        items(items.size, key = key?.let { k -> { index: Int -> k(items[index]) } }) { index ->
            val visible = remember { mutableStateOf(false) }
            // visible starts false for each item and only AnimatedLazyColumnItemDelay, given the
            // index and this state, can make it true. Because the state is remembered per item, an
            // item scrolled out and back is composed anew and replays its entrance.
            LaunchedEffect(Unit) { AnimatedLazyColumnItemDelay(index, visible).invoke(this) }
            // The slide starts half the item's height below, so a 120 px item begins 60 px lower
            // while it fades in.
            AnimatedVisibility(visible = visible.value, enter = fadeIn() + slideInVertically { it / 2 }) {
                AnimatedLazyColumnItemContent(itemContent, index, items).invoke(this)
            }
        }
    }
}

/**
 * Encabezado de una pantalla: volver a la anterior y el título.
 */
@Composable
fun EncabezadoPantalla(titulo: String, navController: NavHostController) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The back arrow pops one entry off this NavHostController's back stack.
        AnimatedIconButton(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            onClick = { navController.popBackStack() }
        )
        ConsistentSpacer(SpacingSize.Small)
        Text(titulo, style = MaterialTheme.typography.headlineSmall)
    }
}
