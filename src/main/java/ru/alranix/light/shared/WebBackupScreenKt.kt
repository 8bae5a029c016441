package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * While busy is true every button in this section is disabled, so only one connect or save can be
 * started from here at a time.
 */
@Composable
private fun ColumnScope.webBackupSectionContent(
    linked: Boolean,
    service: BackupServices,
    prepared: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    usePassword: MutableState<Boolean>,
    changes: MutableIntState,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
) {
    // The old message is cleared before connecting so a stale error is not left on screen while
    // the connect call runs.
    if (!linked) {
        ActionButton(
            text = "Подключить Яндекс Диск",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                busy.value = true
                say(message, messageIsError, "", false)
                service.connect { connected ->
                    busy.value = false
                    // connect reports a Result, and only a failure produces a message. If the
                    // exception has no text, a fixed text is shown instead. busy is reset first,
                    // so the buttons come back on either outcome.
                    connected.exceptionOrNull()?.let { error ->
                        say(
                            message, messageIsError,
                            error.message ?: "Не удалось подключить Яндекс Диск", true
                        )
                    }
                }
            },
        )
    } else {
        // Both save buttons route through withPassword with the same state, so the Disk copy and
        // the file copy share one password flow.
        ActionButton(
            text = "Сохранить на Яндекс Диск",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                withPassword(
                    usePassword, editingPassword, password, message, messageIsError,
                    service, repeated, busy, changes,
                ) {
                    connectAndSavePassword(
                        service, usePassword, message, messageIsError, busy, changes,
                    )
                }
            },
        )
    }
    if (!linked) {
        HintText(
            "Откроется вход в Яндекс: разрешите приложению доступ к его папке на " +
                "Диске. Другие файлы Диска приложению недоступны."
        )
    }
    ActionButton(
        text = "Сохранить копию файлом",
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            withPassword(
                usePassword, editingPassword, password, message, messageIsError,
                service, repeated, busy, changes,
            ) {
                saveCopyWithPassword(
                    service, usePassword, message, messageIsError, busy, prepared, changes,
                )
            }
        },
    )
    // An empty prepared string means no copy is waiting. A non-empty one is shown and gets its own
    // save button.
    if (prepared.value.isNotEmpty()) {
        NoticeBox("Копия готова: " + prepared.value)
        ActionButton(
            text = "Сохранить файл",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = { saveFileAction(service, busy, prepared, changes, message, messageIsError) },
        )
    }
    HintText(
        "Файлом: на iPhone откроется «Поделиться» — выберите «Сохранить в Файлы». " +
            "На Android и на компьютере файл сохранится в «Загрузки» или в " +
            "выбранное место."
    )
    if (linked) {
        // Disconnecting bumps changes and tells the user that the copies already on the Disk
        // remain.
        TextButton(
            onClick = {
                service.disconnect()
                changes.value += 1
                say(
                    message, messageIsError,
                    "Яндекс Диск отключён. Копии на Диске остались", false,
                )
            },
            enabled = !busy.value,
        ) { Text("Отключить Яндекс Диск") }
    }
}
