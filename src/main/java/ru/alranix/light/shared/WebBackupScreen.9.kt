package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ColumnScope.retentionSection(
    service: BackupServices,
    retention: MutableState<Int>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>
) {
    ChoiceField(
        label = "Хранить",
        value = retention.value.toString(),
        options = service.retentionOptions.map { it.toString() },
        enabled = busy.value.not(),
        optionTitle = { option -> backupCountTitle(option.toInt()) },
        onSelected = { selected ->
            val count = selected.toInt()
            runCatching { service.setRetention(count) }
                .onSuccess {
                    // The selection is stored only after setRetention succeeds, so on failure the
                    // field keeps showing the last saved count.
                    retention.value = count
                    say(message, messageIsError, "Количество копий сохранено", false)
                }
                .onFailure {
                    // The exception's own message is shown when present; the fixed text covers
                    // exceptions without one.
                    say(
                        message,
                        messageIsError,
                        it.message ?: "Не удалось сохранить количество копий",
                        true
                    )
                }
        }
    )
    HintText(
        "На Яндекс Диске останутся только последние копии данных, более старые уходят в корзину Диска. " +
            "Фото этим числом не ограничиваются. Файлы копий на устройстве не удаляются."
    )
}

private fun restoreAfterConfirm(
    copy: CloudBackup,
    from: Int,
    restorePassword: MutableState<String>,
    chosen: MutableState<Pair<CloudBackup, Int>?>,
    service: BackupServices,
    folder: FolderCopies,
    busy: MutableState<Boolean>,
    restoring: MutableState<BackupPlace?>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    restoreError: MutableState<Pair<IncompleteRestore, CloudBackup>?>
) {
    // The typed password is captured before the field is cleared, otherwise restore would receive
    // an empty string.
    val typed = restorePassword.value
    chosen.value = null
    restorePassword.value = ""
    restore(service, folder, busy, restoring, message, messageIsError, restoreError, copy, from, typed)
}

/**
 * Both flags false also falls through to "YANDEX".
 */
private fun autoPlace(options: AutomaticBackupOptions): String = when {
    options.phone && options.yandex -> "BOTH"
    options.phone -> "PHONE"
    else -> "YANDEX"
}
