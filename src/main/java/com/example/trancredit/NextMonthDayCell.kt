/*
 * Draws a greyed day number from the month after the one shown, which on tap moves the shared
 * month and year state forward and selects that day in the new month. Month and year are updated
 * before the day is clamped, because the clamp reads them.
 */
package com.example.trancredit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
fun LazyGridItemScope.NextMonthDayCell(day: Int, selectedMonth: MutableState<Int>, selectedYear: MutableState<Int>, selectedDay: MutableState<Int>) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .padding(Spacing.xs)
            .clickable {
                // December rolls over: month 12 of year Y becomes month 1 of year Y + 1.
                if (selectedMonth.value == 12) {
                    selectedMonth.value = 1
                    selectedYear.value = selectedYear.value + 1
                } else {
                    selectedMonth.value += 1
                }
                // The clamp keeps the day valid in the new month, e.g. day 31 moving into a 30-day
                // month becomes 30.
                val maxDay = LocalDate.of(selectedYear.value, selectedMonth.value, 1).lengthOfMonth()
                selectedDay.value = day.coerceAtMost(maxDay)
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            day.toString(),
            color = Color.Gray.copy(alpha = 0.5f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
