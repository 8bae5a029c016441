package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private fun onPasswordSaved(
    busy: MutableState<Boolean>,
    after: () -> Unit,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    message: MutableState<String>,
    result: Result<Unit>
) {
    // Busy is cleared before anything else, so the buttons unlock on both success and failure.
    setBusy(busy, false)
    if (result.isSuccess) {
        setEditingPassword(editingPassword, false)
        setPassword(password, "")
        setRepeated(repeated, "")
        setMessage(message, "Пароль сохранён")
        // The follow-up runs only on success and after the fields are reset, so it sees an empty
        // password and repeat field.
        after()
    }
    result.exceptionOrNull()?.let { ex ->
        setMessage(message, ex.message ?: "Не удалось сохранить пароль")
    }
}

/** Создаёт копию; если пароль включён и редактируется, сначала сохраняет его. */
private fun createBackup(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    restoreError: MutableState<String>,
    repeated: MutableState<String>,
    cloud: Boolean
) {
    // The target is picked up front; both branches below run the same operation.
    val operation = if (cloud) service.cloudCreate else service.localCreate
    // Rejects the save while the password editor is open with nothing typed, instead of saving an
    // empty password or backing up without one.
    if (isUsePassword(usePassword) && isEditingPassword(editingPassword)
        && getPassword(password).isEmpty()
    ) {
        setMessage(
            message,
            "Сначала задайте пароль копий ниже, в разделе «Защита копии» (минимум 8 символов), или выключите там «Использовать пароль»."
        )
    } else {
        if (isUsePassword(usePassword) && isEditingPassword(editingPassword)) {
            // The backup is passed as the continuation of the password save, so it starts only
            // after that save reports back.
            savePassword(
                service, password, message, repeated, busy, editingPassword
            ) {
                runOperation(
                    usePassword,
                    service,
                    message,
                    busy,
                    restoring,
                    restoreError,
                    password,
                    repeated,
                    operation
                )
            }
        } else {
            runOperation(
                usePassword,
                service,
                message,
                busy,
                restoring,
                restoreError,
                password,
                repeated,
                operation
            )
        }
    }
}

private fun listCopies(
    service: BackupServices,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    copiesLocal: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>>,
    local: Boolean
) {
    // Busy is set and the old message is cleared before the async call; listCopiesResult clears
    // busy again.
    setBusy(busy, true)
    setMessage(message, "")
    val listFn = if (local) service.localList else service.cloudList
    listFn { result ->
        listCopiesResult(busy, local, copiesLocal, copies, message, result)
    }
}

private fun listCopiesResult(
    busy: MutableState<Boolean>,
    local: Boolean,
    copiesLocal: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>>,
    message: MutableState<String>,
    result: Result<List<CloudBackup>>
) {
    setBusy(busy, false)
    if (result.isSuccess) {
        val list = result.getOrThrow()
        // The source flag and the list are set together, so the shown copies always match their
        // origin. On failure, the previous list and flag stay.
        setCopiesLocal(copiesLocal, local)
        setCopies(copies, list)
    }
    result.exceptionOrNull()?.let { ex ->
        setMessage(message, ex.message ?: "")
    }
}

private fun isLastBackupExpanded(lastBackupExpanded: MutableState<Boolean>): Boolean =
    lastBackupExpanded.value

private fun setLastBackupExpanded(lastBackupExpanded: MutableState<Boolean>, expanded: Boolean) {
    lastBackupExpanded.value = expanded
}

@Composable
private fun ColumnScope.BackupSectionContent(
    service: BackupServices,
    folder: String,
    automatic: MutableState<AutomaticBackupOptions>,
    linked: Boolean,
    usePassword: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    restoreError: MutableState<String>,
    repeated: MutableState<String>
) {
    ActionButton(
        text = "Сохранить в папку на телефоне",
        onClick = {
            createBackup(
                service, usePassword, editingPassword, password, message,
                busy, restoring, restoreError, repeated, cloud = false
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy(busy)
    )

    HintText(
        text = if (folder.isBlank()) {
            "Папка копий ещё не выбрана: телефон предложит выбрать её при первом сохранении."
        } else {
            "Папка копий: ${backupFolderLabel(folder)}"
        }
    )
    // Only offered once a folder exists; the first folder is chosen during the first local save.
    if (folder.isNotBlank()) {
        TextButton(
            onClick = {
                setBusy(busy, true)
                service.chooseBackupFolder { result ->
                    setBusy(busy, false)
                    // Automatic backup options are reloaded from the service after the folder
                    // dialog, whether it succeeded or failed.
                    setAutomatic(automatic, service.automatic())
                    setMessage(message, result.exceptionOrNull()?.message ?: "")
                }
            },
            enabled = !isBusy(busy)
        ) {
            Text("Выбрать папку копий")
        }
    }
    if (!service.configured()) {
        HintText(
            text = "Для подключения Яндекс Диска нужно настроить приложение Яндекс OAuth."
        )
    }
    // Connecting stays disabled until the OAuth app is configured; the hint above explains why.
    if (!linked) {
        ActionButton(
            text = "Подключить Яндекс Диск",
            onClick = {
                setBusy(busy, true)
                service.connect { result ->
                    setBusy(busy, false)
                    setMessage(message, result.exceptionOrNull()?.message ?: "")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            false,
            enabled = !isBusy(busy) && service.configured()
        )
    } else {
        ActionButton(
            text = "Сохранить на Яндекс Диск",
            onClick = {
                createBackup(
                    service, usePassword, editingPassword, password, message,
                    busy, restoring, restoreError, repeated, cloud = true
                )
            },
            modifier = Modifier.fillMaxWidth(),
            false,
            enabled = !isBusy(busy)
        )
        // Disconnect completes at once, so busy is not toggled.
        TextButton(
            onClick = {
                service.disconnect()
                setMessage(message, "Яндекс Диск отключён")
            },
            enabled = !isBusy(busy)
        ) {
            Text("Отключить облако")
        }
    }
}
