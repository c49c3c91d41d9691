/*
 * Draws one tappable day number in a lazy grid cell tied to a shared selected-day state. The cell
 * paints a blue circle behind its number only while its day equals selectedDay.value, and a tap
 * writes its day into that state, so cells reading the same state recompose and the highlight
 * moves to the tapped day.
 */
package com.example.trancredit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.DaySelectorCell(day: Int, selectedDay: MutableState<Int>) {
    // Padding comes after the 36 dp size and before the background, so the circle is drawn inside
    // the padded area and is smaller than the cell.
    Box(
        modifier = Modifier
            .size(36.dp)
            .padding(Spacing.xs)
            .background(
                color = if (day == selectedDay.value) Color(0xFF2196F3) else Color.Transparent,
                shape = CircleShape
            )
            .clickable { selectedDay.value = day },
        contentAlignment = Alignment.Center
    ) {
        Text(
            day.toString(),
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
