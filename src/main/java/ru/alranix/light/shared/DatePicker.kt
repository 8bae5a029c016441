/*
 * Shows a month-grid date picker in an AppSheet and reports the tapped day as a "dd.MM.yyyy"
 * string. The initial value and today's date are parsed by parsedDate. The shown month and year
 * are remembered state, changed by the arrow buttons or by a horizontal swipe. The grid shape
 * comes from daysInMonth and firstDayOfMonthMondayIndex. Picking a day only calls onSelected and
 * changes no state here, so closing the sheet is up to the caller.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HireDatePicker(
    initialValue: String,
    onDismiss: () -> Unit,
    todayValue: String = currentDateText,
    title: String = "Дата приема",
    onSelected: (String) -> Unit
) {
    // If todayValue does not parse, today gets a null day. The "Сегодня" button is then hidden and
    // no cell gets the today border, while month 1 of 2026 still acts as the base for the initial
    // value.
    val today = parsedDate(todayValue, CalendarDate(null, 1, 2026))
    // Each field falls back to today on its own. An empty initialValue yields today itself, and
    // "10.05.1999" keeps day 10 and month 5 but takes today's year, because 1999 is outside the
    // accepted range.
    val selected = parsedDate(initialValue, today)
    // Keying remember on both inputs puts the view back on the selected month when either input
    // changes. Otherwise, month and year changed by navigation survive recomposition.
    var month by remember(initialValue, todayValue) { mutableStateOf(selected.month) }
    var year by remember(initialValue, todayValue) { mutableStateOf(selected.year) }
    val days = daysInMonth(month, year)
    val firstDayOffset = firstDayOfMonthMondayIndex(month, year)
    val monthNames = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
    val colors = palette()

    // Going back from January wraps to December of the previous year, so month stays in 1..12 for
    // monthNames and daysInMonth.
    fun previousMonth() {
        if (month == 1) {
            month = 12
            year -= 1
        } else {
            month -= 1
        }
    }

    fun nextMonth() {
        if (month == 12) {
            month = 1
            year += 1
        } else {
            month += 1
        }
    }

    // Day and month are zero-padded, but the year is not. For example, pick(5) while March 2025 is
    // shown gives "05.03.2025". Grid cells use the defaults, meaning the displayed month, while
    // the today button passes today's month and year explicitly.
    fun pick(day: Int, targetMonth: Int = month, targetYear: Int = year) {
        onSelected(
            day.toString().padStart(2, '0') + "." +
                targetMonth.toString().padStart(2, '0') + "." +
                targetYear
        )
    }

    AppSheet(
        onDismiss = onDismiss,
        confirmButton = {
            today.day?.let { todayDay ->
                TextButton(onClick = { pick(todayDay, today.month, today.year) }) {
                    AppText("Сегодня")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { AppText("Отмена") }
        },
        title = { AppText(title) }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppIconButton(
                    icon = AppIcons.chevronLeft,
                    contentDescription = "Предыдущий месяц",
                    onClick = ::previousMonth
                )
                // month - 1 indexes the 12 names. This is valid because navigation and parsedDate
                // both keep month in 1..12.
                Text(
                    monthNames[month - 1] + " " + year,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = colors.text,
                    fontSize = if (largeUi) 19.sp else 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                AppIconButton(
                    icon = AppIcons.chevronRight,
                    contentDescription = "Следующий месяц",
                    onClick = ::nextMonth
                )
            }
            // Keying pointerInput on month and year restarts the detector after each change. The
            // handler then calls the current previousMonth and nextMonth, and swipeDistance starts
            // fresh.
            Column(
                modifier = Modifier.pointerInput(month, year) {
                    // A horizontal swipe of more than 45 px switches the month.
                    var swipeDistance = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { swipeDistance = 0f },
                        onDragEnd = {
                            when {
                                // A positive total means the finger moved right, which goes back a
                                // month. A leftward swipe goes forward.
                                swipeDistance > 45f -> previousMonth()
                                swipeDistance < -45f -> nextMonth()
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            swipeDistance += dragAmount
                        }
                    )
                }
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Columns start on Monday to match firstDayOfMonthMondayIndex, so indexes 5
                    // and 6 are Saturday and Sunday.
                    listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEachIndexed { index, label ->
                        val weekend = index >= 5
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            textAlign = TextAlign.Center,
                            color = if (weekend) colors.error else colors.muted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                val totalCells = firstDayOffset + days
                // This is ceiling division into weeks. An offset of 5 plus 31 days makes 36 cells,
                // and (36 + 6) / 7 = 6 rows.
                val rows = (totalCells + 6) / 7
                for (row in 0 until rows) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        for (column in 0 until 7) {
                            val cellIndex = row * 7 + column
                            // Leading cells give day ≤ 0 and trailing cells give day > days. These
                            // cells stay blank and are not clickable.
                            val day = cellIndex - firstDayOffset + 1
                            val validDay = day in 1..days
                            // The selected day is highlighted only when the shown month and year
                            // are the ones it belongs to, so the same day number in other months
                            // stays plain.
                            val selectedDay = validDay && selected.day == day && month == selected.month && year == selected.year
                            val todayDay = validDay && today.day == day && month == today.month && year == today.year
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(if (largeUi) 50.dp else 44.dp)
                                    .padding(2.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (selectedDay) colors.primary else Color.Transparent)
                                    .then(
                                        if (todayDay && !selectedDay) {
                                            // Today gets an outline only when it is not also
                                            // selected, because a selected cell is already filled
                                            // with the primary colour.
                                            Modifier.border(1.5.dp, colors.primary, RoundedCornerShape(12.dp))
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .clickable(enabled = validDay) { pick(day) },
                                contentAlignment = Alignment.Center
                            ) {
                                if (validDay) {
                                    Text(
                                        day.toString(),
                                        color = if (selectedDay) colors.onPrimary else colors.text,
                                        fontSize = if (largeUi) 17.sp else 15.sp,
                                        fontWeight = if (selectedDay || todayDay) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun daysInMonth(month: Int, year: Int): Int {
    return when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        // This is the Gregorian leap rule. For example, 2000 has 29 days in February and 1900 has
        // 28.
        2 -> if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) 29 else 28
        else -> 31
    }
}

// Zeller's congruence for the 1st of the month, shifted so that Monday is 0.
private fun firstDayOfMonthMondayIndex(month: Int, year: Int): Int {
    var adjustedMonth = month
    var adjustedYear = year
    // Zeller counts January and February as months 13 and 14 of the previous year.
    if (adjustedMonth < 3) {
        adjustedMonth += 12
        adjustedYear -= 1
    }
    val centuryYear = adjustedYear % 100
    val century = adjustedYear / 100
    // The raw result counts from Saturday = 0, and century * 5 stands in for −2·century while
    // staying non-negative. For 1 Jan 2024, month 13 of 2023 gives 36 + 1 + 23 + 5 + 5 + 100 =
    // 170, and 170 % 7 = 2, which is Monday.
    val saturdayBased = ((adjustedMonth + 1) * 13 / 5 + 1 + centuryYear + centuryYear / 4 + century / 4 + century * 5) % 7
    // Adding 5 moves Saturday to index 5 and Monday to 0. In the example above, (2 + 5) % 7 = 0.
    return (saturdayBased + 5) % 7
}

/**
 * The text is split on dots, and any parts beyond the third are ignored. An invalid or missing
 * field takes the fallback's value one field at a time, never for the whole date.
 */
private fun parsedDate(value: String, fallback: CalendarDate): CalendarDate {
    val parts = value.split('.')
    val day = parts.getOrElse(0) { "" }.toIntOrNull()
    val month = parts.getOrElse(1) { "" }.toIntOrNull()?.takeIf { it in 1..12 } ?: fallback.month
    val year = parts.getOrElse(2) { "" }.toIntOrNull()?.takeIf { it in 2000..2100 } ?: fallback.year
    // The day is checked only after month and year are resolved, so its limit follows the final
    // month. For example, "29.02.2023" fails 1..28 and takes the fallback's day.
    val dayValue = day?.takeIf { it in 1..daysInMonth(month, year) } ?: fallback.day
    return CalendarDate(dayValue, month, year)
}
