package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val CONSENTS_HINT =
    "Необязательно, можно изменить в любой момент в «Аккаунте». Письма о ценах, оплате и безопасности приходят всем."

@Composable
private fun PlanRow(label: String, value: String) {
    // Top alignment keeps the label level with the value's first line when the value wraps.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = muted, fontSize = if (largeUi) 16.sp else 14.sp, modifier = Modifier.weight(1f))
        // Each text gets half the row. fill = false lets the value stay narrower, and a longer
        // value wraps right-aligned within its half.
        Text(
            value,
            color = navy,
            fontSize = if (largeUi) 17.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f, fill = false),
            textAlign = TextAlign.End,
        )
    }
}
