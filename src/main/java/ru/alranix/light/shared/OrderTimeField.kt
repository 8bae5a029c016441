/*
 * Provides order time entry: a read-only field shows the current "HH:MM" text, and tapping it
 * opens a sheet where an hour and a minute are chosen from grids. OrderTimeField holds the open
 * flag, draws PickerTextField and, while open, TimeGridPicker. The picker keeps its own hour and
 * minute state, seeded from the field's value, and hands back the formatted string, which
 * OrderTimeField forwards to onChange before closing. Dismissing or cancelling only clears the
 * flag and leaves the value unchanged. normalizedOrderTime separately reshapes typed text into the
 * same pattern.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun normalizedOrderTime(raw: String): String {
    // Drops every non-digit and keeps at most four, so "9.30am" becomes "930".
    val digits = raw.filter { it.isDigit() }.take(4)
    // The colon goes in only after the second digit: "9" stays "9", "0930" gives "09:30", "930"
    // gives "93:0". Values are not range-checked here.
    return if (digits.length <= 2) digits else digits.take(2) + ":" + digits.drop(2)
}

@Composable
internal fun OrderTimeField(label: String, value: String, onChange: (String) -> Unit) {
    // Local flag, so each field controls its own sheet. The picker is composed only while the flag
    // is true.
    var show by remember { mutableStateOf(false) }
    PickerTextField(label, value, "ЧЧ:ММ") { show = true }
    if (show) {
        TimeGridPicker(
            title = label,
            initialValue = value,
            onDismiss = { show = false },
            onSelected = {
                onChange(it)
                show = false
            },
        )
    }
}

/**
 * Сетка выбора времени: сначала часы сеткой 4×6, затем минуты (с шагом 5).
 */
@Composable
internal fun TimeGridPicker(
    title: String,
    initialValue: String,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    // Any first two characters that do not parse fall back to 9, so an empty value opens at 09:00.
    // Out-of-range numbers are clamped, so "27" gives 23.
    var hour by remember { mutableStateOf(initialValue.take(2).toIntOrNull()?.coerceIn(0, 23) ?: 9) }
    // Without a colon the default "00" gives minute 0. "10:75" clamps to 59.
    var minute by remember { mutableStateOf(initialValue.substringAfter(':', "00").toIntOrNull()?.coerceIn(0, 59) ?: 0) }
    val p = palette()
    // Recomputed on every recomposition, so the big readout and the confirm label follow each tap.
    val current = hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')
    AppSheet(
        onDismiss = onDismiss,
        confirmButton = { Button(onClick = { onSelected(current) }) { Text("Выбрать $current") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    current,
                    modifier = Modifier.fillMaxWidth(),
                    color = p.text,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )

                // The 24 hours are split into four rows of six cells.
                TimeGridLabel("Часы")
                (0..23).chunked(6).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { h ->
                            TimeCell(h.toString().padStart(2, '0'), h == hour, Modifier.weight(1f)) { hour = h }
                        }
                    }
                }

                TimeGridLabel("Минуты")
                val minuteCells = buildList {
                    for (m in 0..55 step 5) add(m)
                    // A minute off the 5-minute step, such as 07 from the initial value, gets its
                    // own cell so it still shows as selected. Sorting places it between 05 and 10.
                    if (minute % 5 != 0) add(minute)
                }.sorted()
                minuteCells.chunked(6).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { m ->
                            TimeCell(m.toString().padStart(2, '0'), m == minute, Modifier.weight(1f)) { minute = m }
                        }
                        // With an extra minute there are 13 cells, so the last row has one. Five
                        // spacers keep that cell the same width as the cells above.
                        repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        },
    )
}

@Composable
private fun TimeGridLabel(text: String) {
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        color = palette().muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}

@Composable
private fun TimeCell(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val p = palette()
    // Padding before clip leaves a gap between neighbouring cells. Clip before background and
    // clickable rounds both the fill and the touch feedback.
    val shape = RoundedCornerShape(12.dp)
    val height = if (largeUi) 50.dp else 44.dp
    Box(
        modifier = modifier
            .height(height)
            .padding(2.dp)
            .clip(shape)
            .background(if (selected) p.primary else p.surface2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) p.onPrimary else p.text,
            fontSize = if (largeUi) 17.sp else 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

@Composable
internal fun PickerTextField(label: String, value: String, placeholder: String = "", symbol: String = "◷", onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The field is disabled and read-only, so the no-op onValueChange is never the source of a
        // change. Text changes only when the caller passes a new value.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text(placeholder) },
            trailingIcon = { if (symbol == "◷") Icon(AppIcons.clock, null) else if (symbol == "🗓") Icon(AppIcons.calendar, null) else Text(symbol) },
            singleLine = true,
            colors = fieldColors(),
        )
        // Transparent overlay catches taps, since the disabled field does not.
        Box(Modifier.matchParentSize().clickable(onClick = onClick))
    }
}
