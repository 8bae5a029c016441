package ru.alranix.light.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Возвращает признак: время в формате HH:MM. */
fun validOrderTime(value: String): Boolean =
    Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]").matches(value)

/** Возвращает признак: заказ считается завершённым. */
fun isOrderDone(status: String): Boolean =
    status.lowercase().trim() in setOf("завершен", "завершён", "завершенный", "завершённый", "выполнено", "completed", "done")

/** Возвращает признак: заказ доступен для прикрепления. */
fun isOrderAttachable(status: String): Boolean =
    status.lowercase().trim() in setOf("в работе", "примерка", "на примерке", "in_progress", "in_work", "new", "fitting", "in progress")

/** Возвращает цвет для базового значения цвета по шкале VITA. */
fun vitaShadeColor(value: String): Color = when (value.uppercase().replace('.', ',').trim()) {
    "A1" -> Color(0xFFF0E7CD); "A2" -> Color(0xFFE4D4B5); "A3" -> Color(0xFFD7C29E)
    "A4" -> Color(0xFFBDA17A); "B1" -> Color(0xFFF5EDD5); "B2" -> Color(0xFFEBDCBA)
    "B3" -> Color(0xFFDBC698); "B4" -> Color(0xFFCDB67F); "C1" -> Color(0xFFE0DCCB)
    "C2" -> Color(0xFFD0C7AE); "C3" -> Color(0xFFBEB394); "C4" -> Color(0xFFA79B7D)
    "D2" -> Color(0xFFE1D3C2); "D3" -> Color(0xFFD0BDA7); "D4" -> Color(0xFFC4B08D)
    "BL1" -> Color(0xFFFAF8ED); "BL2" -> Color(0xFFF6F2E3); "BL3" -> Color(0xFFF2ECD9)
    "BL4" -> Color(0xFFECE4CC); "A3,5" -> Color(0xFFCAB18A)
    else -> Color(0xFFE6E6E6)
}

/** Показывает цвет VITA и детальное описание цвета. */
@Composable
fun VitaShadeBadge(shade: String, detail: String = "", compact: Boolean = false) {
    // Nothing is drawn when both values are blank.
    if (shade.isBlank() && detail.isBlank()) return
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (shade.isNotBlank()) {
            // An unknown shade code gets the neutral grey fallback.
            val color = vitaShadeColor(shade)
            // Compact sizes are two thirds of the full ones: corner 8/1.5 ≈ 5.33dp, horizontal
            // padding 20/3 ≈ 6.67dp against 10dp, text 32/3 ≈ 10.67sp against 16sp, and line
            // height 16sp against 24sp. The border uses the fill colour, so it adds 1dp of size
            // without a visible outline.
            Surface(shape = RoundedCornerShape(if (compact) (8f / 1.5f).dp else 8.dp), color = color, border = BorderStroke(1.dp, color)) { Text(shade, modifier = Modifier.padding(horizontal = if (compact) (20f / 3f).dp else 10.dp, vertical = if (compact) 4.dp else 6.dp), color = Color(0xFF10263B), fontSize = if (compact) (32f / 3f).sp else 16.sp, lineHeight = if (compact) 16.sp else 24.sp) }
        }
        // With fill = false the detail takes only the width it needs, up to what is left beside
        // the badge, and longer text is cut with an ellipsis after two lines.
        if (detail.isNotBlank()) Text(detail, modifier = Modifier.weight(1f, fill = false), color = palette().muted, fontSize = if (compact) 12.sp else 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
