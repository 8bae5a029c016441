package ru.alranix.light.shared

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlin.text.take

// Header row of the support list: title plus a spinner while loading, otherwise a refresh button.
@Composable
private fun LazyItemScope.supportListHeader(
    palette: AppPalette,
    api: AppServices,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<SupportMessage>>
) {
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Мои обращения",
            color = palette.text,
            fontSize = if (largeUi) 19.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        if (isSupportLoading(loading)) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            // Keyed only on api, so the same click handler is reused across recompositions until
            // api changes. The old error is cleared before the reload starts.
            val onRefresh = remember(api) { {
                setSupportError(error, null)
                reloadSupport(api, loading, rows, error)
            } }
            AppIconButton(AppIcons.refresh, "Обновить ответы", onRefresh)
        }
    }
}

/**
 * Any status not listed gets the Plain chip.
 */
private fun supportChipKind(status: String): ChipKind = when (status) {
    "resolved", "closed" -> ChipKind.Done
    "waiting_user" -> ChipKind.Today
    "in_progress" -> ChipKind.Fitting
    else -> ChipKind.Plain
}
/**
 * Unknown status codes are shown as the raw string.
 */
private fun supportStatus(status: String): String = when (status) {
    "new" -> "Новое"
    "waiting_user" -> "Ждём вашего ответа"
    "in_progress" -> "В работе"
    "resolved" -> "Решено"
    "closed" -> "Закрыто"
    else -> status
}
// Random 16 bytes formatted as a UUID-like 8-4-4-4-12 hex string.
private fun chatRequestKey(): String {
    // Bytes are signed, so the mask maps -1 to 255 ("ff"), and padding turns 10 into "0a". Each
    // byte always gives two chars, 32 in total.
    fun Byte.hex() = (toInt() and 0xff).toString(16).padStart(2, '0')
    val hex = Random.nextBytes(16).joinToString(separator = "") { it.hex() }
    // The 32 chars are split 8-4-4-4-12 with no version or variant bits set.
    return "${hex.take(8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}
