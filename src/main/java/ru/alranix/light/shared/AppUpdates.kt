/*
 * Renders app update state from the shared flow in UpdateServices as a modal sheet and as a
 * tappable banner. Both composables collect services.state and redraw on each new value. Their
 * buttons only call the callbacks held in UpdateServices, so phase changes are made there, not
 * here. The dialog chooses its title, body and buttons by UpdatePhase, while the banner only needs
 * bannerVisible and a known release.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AppUpdateDialog(services: UpdateServices, enabled: Boolean) {
    val state by services.state.collectAsState()
    // The flow is collected before this early return, so the dialog shows again as soon as enabled
    // or visible becomes true.
    if (!enabled || !state.visible) return

    // While checking or downloading, the fallback confirm branch shows no Close button.
    val busy = state.phase == UpdatePhase.CHECKING || state.phase == UpdatePhase.DOWNLOADING

    AppSheet(
        // Пока идет проверка, окно не закрывается.
        onDismiss = { if (state.phase != UpdatePhase.CHECKING) services.dismiss() },
        title = {
            Text(
                when (state.phase) {
                    UpdatePhase.AVAILABLE, UpdatePhase.DOWNLOADING,
                    UpdatePhase.READY -> "Новая версия ${state.release?.versionName.orEmpty()}".trim()
                    else -> "Обновление приложения"
                }
            )
        },
        scrollable = false,
        content = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (state.phase == UpdatePhase.CHECKING) {
                    CircularProgressIndicator()
                    Text("Проверяем обновление…")
                }
                state.release?.let { release ->
                    Text(release.changes)
                    if (release.size > 0) {
                        // Converts bytes to whole megabytes, rounded down but never below one. For
                        // example, 5,500,000 bytes gives 5.24 and shows 5, while 300,000 bytes
                        // gives 0 and shows 1.
                        val mb = (release.size.toDouble() / 1024 / 1024).toInt().coerceAtLeast(1)
                        Text("Размер: $mb МБ")
                    }
                }
                if (state.phase == UpdatePhase.DOWNLOADING) {
                    // progress is a percentage, and the indicator takes a fraction, so 42 becomes
                    // 0.42.
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        Modifier.fillMaxWidth()
                    )
                    Text("Скачивание: ${state.progress}%")
                }
                if (state.message.isNotBlank()) Text(state.message)
                if (state.phase == UpdatePhase.READY) Text(state.readyNote)
            }
        },
        confirmButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE -> TextButton(onClick = services.download) {
                    // An update offered from the LOGIN origin gets the shorter label.
                    Text(
                        if (state.origin == UpdateOrigin.LOGIN) "Установить"
                        else "Скачать и установить"
                    )
                }
                UpdatePhase.READY -> TextButton(onClick = services.install) { Text(state.installLabel) }
                // On error, the confirm button runs the check again instead of closing the sheet.
                UpdatePhase.ERROR -> TextButton(onClick = services.check) { Text("Повторить") }
                else -> if (!busy) TextButton(onClick = services.dismiss) { Text("Закрыть") }
            }
        },
        dismissButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE, UpdatePhase.READY -> TextButton(onClick = services.later) { Text("Позже") }
                // During download, Collapse only calls dismiss and Cancel calls cancel, so hiding
                // the sheet and cancelling stay separate actions.
                UpdatePhase.DOWNLOADING -> Row(horizontalArrangement = Arrangement.Start) {
                    TextButton(onClick = services.dismiss) { Text("Свернуть") }
                    TextButton(onClick = services.cancel) { Text("Отменить") }
                }
                else -> Unit
            }
        }
    )
}

/** Полоса о найденной версии; нажатие открывает окно обновления, где «Позже» её скрывает. */
@Composable
fun AppUpdateBanner(services: UpdateServices) {
    val state by services.state.collectAsState()
    val release = state.release
    // Both bannerVisible and a non-null release are required, and the smart-cast release supplies
    // the version text.
    if (!state.bannerVisible || release == null) return
    val p = palette()
    AppCard(color = p.primary, onClick = services.showBanner) {
        Text("Доступна версия ${release.versionName}", color = p.text, fontWeight = FontWeight.SemiBold)
        // Once the phase is READY, the hint says that tapping will install the update rather than
        // start it.
        HintText(if (state.phase == UpdatePhase.READY) "Обновление скачано. Нажмите, чтобы установить" else "Нажмите, чтобы обновить")
    }
}
