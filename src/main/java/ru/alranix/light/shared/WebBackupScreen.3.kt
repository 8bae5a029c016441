package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private fun withPassword(
    usePassword: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    passwordState: MutableState<String>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    service: BackupServices,
    repeated: MutableState<String>,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
    action: () -> Unit,
) {
    when {
        // An empty password while editing stops here with an error, and action does not run.
        usePassword.value && editingPassword.value && passwordState.value.length == 0 -> say(
            messageState,
            messageIsErrorState,
            "Сначала задайте пароль копий ниже, в разделе «Защита копии» (минимум 8 символов), " +
                "или выключите там «Использовать пароль».",
            error = true,
        )

        // While the password is being edited and is not empty, savePassword gets action and the
        // other states instead of action running here.
        usePassword.value && editingPassword.value -> savePassword(service, passwordState, messageState, messageIsErrorState, repeated, busy, editingPassword, changes, action)
        else -> action()
    }
}

private fun chooseFile(
    service: BackupServices,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    chosen: MutableState<Pair<CloudBackup, Int>?>,
) {
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    service.localList { result ->
        busy.value = false
        result.onSuccess { files ->
            files.firstOrNull()?.let { backup ->
                restorePassword.value = ""
                // Only the first file is used, and an empty list changes nothing and shows no
                // message. The old restore password is cleared so it is not tried on this copy,
                // and 0 marks the copy as local.
                chosen.value = backup to 0
            }
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось открыть файл",
                error = true,
            )
        }
    }
}

private fun listDisk(
    service: BackupServices,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    copiesInFolder: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>>,
) {
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    service.cloudList { result ->
        busy.value = false
        result.onSuccess { files ->
            copiesInFolder.value = false
            copies.value = files
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось получить список копий",
                error = true,
            )
        }
    }
}

private fun listFolder(
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changes: MutableIntState,
    copiesInFolder: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>>,
) {
    // Without a folder nothing happens: busy stays unchanged and no message is shown.
    val f = folder ?: return
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    f.list { result ->
        busy.value = false
        // changes goes up on both success and failure.
        changes.intValue++
        result.onSuccess { files ->
            copiesInFolder.value = true
            copies.value = files
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось открыть папку копий",
                error = true,
            )
        }
    }
}

private fun chooseFolder(
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changes: MutableIntState,
) {
    val f = folder ?: return
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    f.choose { result ->
        busy.value = false
        changes.intValue++
        result.onSuccess { name ->
            if (name.isNotEmpty()) say(messageState, messageIsErrorState, "Папка копий: $name", error = false)
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось выбрать папку",
                error = true,
            )
        }
    }
}

private fun createInFolder(
    folder: FolderCopies?,
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
    folderName: String,
) {
    val f = folder ?: return
    // A null password ends the call before busy is set, so nothing is left marked as busy.
    val backupPassword = selectedPassword(service, usePassword, messageState, messageIsErrorState) ?: return
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    f.create(backupPassword) { result ->
        busy.value = false
        changes.intValue++
        result.onSuccess {
            say(messageState, messageIsErrorState, "Копия сохранена в папку «$folderName»", error = false)
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось сохранить копию в папку",
                error = true,
            )
        }
    }
}

private fun saveAutomatic(
    service: BackupServices,
    autoOptions: MutableState<AutomaticBackupOptions>,
    changes: MutableIntState,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    value: AutomaticBackupOptions,
) {
    service.saveAutomatic(value) { result ->
        result.onSuccess {
            // autoOptions changes only after the service confirms the save, so on failure the old
            // choice stays.
            autoOptions.value = value
            changes.intValue++
        }.onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось сохранить настройку",
                error = true,
            )
        }
    }
}

private fun restore(
    service: BackupServices,
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    restoreError: MutableState<String>,
    copy: CloudBackup,
    from: Int,
    typed: String,
) {
    busy.value = true
    restoring.value = true
    say(messageState, messageIsErrorState, "", error = false)
    // Если пароль не ввели, берём сохранённый пароль копий
    val pass = typed.ifEmpty { service.savedPassword() ?: "" }
    // Only failures are handled here: busy and restoring are cleared and the text goes to
    // restoreError, while on success both flags stay true.
    val done: (Result<Unit>) -> Unit = { result ->
        result.onFailure { error ->
            busy.value = false
            restoring.value = false
            restoreError.value = error.message ?: "Не удалось восстановить"
        }
    }
    // The source code matches what the lists store: 1 is the cloud, 2 is the chosen folder, and
    // any other value, such as 0 from chooseFile, is a local file.
    when (from) {
        1 -> service.cloudRestore(copy.id, pass, done)
        2 -> folder?.restore?.invoke(copy.id, pass, done)
        else -> service.localRestore(copy.id, pass, done)
    }
}

private fun savePhotos(
    service: BackupServices,
    photos: MutableState<PhotoBackupChoice>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    value: PhotoBackupChoice,
) {
    // savePhotos is called directly, and runCatching turns any exception it throws into an error
    // message. photos stays unchanged in that case.
    runCatching { service.savePhotos(value) }
        .onSuccess { photos.value = value }
        .onFailure { error ->
            say(
                messageState,
                messageIsErrorState,
                error.message ?: "Не удалось сохранить настройку фото",
                error = true,
            )
        }
}

private fun isLastBackupExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setLastBackupExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
