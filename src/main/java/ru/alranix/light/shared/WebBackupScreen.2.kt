package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// State accessors for the backup settings screen, and the password, save, create and cloud-copy
// actions with their callbacks.

private fun getChanges(changes: MutableIntState) = changes.intValue
private fun setChanges(changes: MutableIntState, value: Int) { changes.intValue = value }
private fun getPassword(password: MutableState<String>) = password.value
private fun setPassword(password: MutableState<String>, value: String) { password.value = value }
private fun getRepeated(repeated: MutableState<String>) = repeated.value
private fun setRepeated(repeated: MutableState<String>, value: String) { repeated.value = value }
private fun getEditingPassword(editingPassword: MutableState<Boolean>) = editingPassword.value
private fun setEditingPassword(editingPassword: MutableState<Boolean>, value: Boolean) { editingPassword.value = value }
private fun getUsePassword(usePassword: MutableState<Boolean>) = usePassword.value
private fun setUsePassword(usePassword: MutableState<Boolean>, value: Boolean) { usePassword.value = value }
private fun getRestorePassword(restorePassword: MutableState<String>) = restorePassword.value
private fun setRestorePassword(restorePassword: MutableState<String>, value: String) { restorePassword.value = value }
private fun getBusy(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getRestoring(restoring: MutableState<Boolean>) = restoring.value
private fun setRestoring(restoring: MutableState<Boolean>, value: Boolean) { restoring.value = value }
private fun getMessage(message: MutableState<String>) = message.value
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun getMessageIsError(messageIsError: MutableState<Boolean>) = messageIsError.value
private fun setMessageIsError(messageIsError: MutableState<Boolean>, value: Boolean) { messageIsError.value = value }
private fun getPrepared(prepared: MutableState<String?>) = prepared.value
private fun setPrepared(prepared: MutableState<String?>, value: String?) { prepared.value = value }
private fun getChosen(chosen: MutableState<Pair<CloudBackup, Int>?>) = chosen.value
private fun setChosen(chosen: MutableState<Pair<CloudBackup, Int>?>, value: Pair<CloudBackup, Int>?) { chosen.value = value }
private fun getCopies(copies: MutableState<List<CloudBackup>?>) = copies.value
private fun setCopies(copies: MutableState<List<CloudBackup>?>, value: List<CloudBackup>?) { copies.value = value }
private fun getCopiesInFolder(copiesInFolder: MutableState<Boolean>) = copiesInFolder.value
private fun setCopiesInFolder(copiesInFolder: MutableState<Boolean>, value: Boolean) { copiesInFolder.value = value }
private fun getFolderAccess(folderAccess: MutableState<String>) = folderAccess.value
private fun setFolderAccess(folderAccess: MutableState<String>, value: String) { folderAccess.value = value }
private fun getRestoreError(restoreError: MutableState<String>) = restoreError.value
private fun setRestoreError(restoreError: MutableState<String>, value: String) { restoreError.value = value }
private fun getPhotos(photos: MutableState<PhotoBackupChoice>) = photos.value
private fun setPhotos(photos: MutableState<PhotoBackupChoice>, choice: PhotoBackupChoice) { photos.value = choice }
private fun getRetention(retention: MutableState<Int>) = retention.value
private fun setRetention(retention: MutableState<Int>, value: Int) { retention.value = value }
private fun getAutoOptions(autoOptions: MutableState<AutomaticBackupOptions>) = autoOptions.value
private fun setAutoOptions(autoOptions: MutableState<AutomaticBackupOptions>, options: AutomaticBackupOptions) { autoOptions.value = options }

/**
 * The text and its error flag are always set together, so the pair never disagrees.
 */
private fun say(message: MutableState<String>, messageIsError: MutableState<Boolean>, text: String, error: Boolean) {
    setMessage(message, text)
    setMessageIsError(messageIsError, error)
}

private fun selectedPassword(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
): String? {
    // With passwords off this yields an empty password; with them on, a missing saved password
    // becomes "" and fails the length check below.
    val password = if (getUsePassword(usePassword)) service.savedPassword().orEmpty() else ""
    // Eight is the minimum length, the same limit savePassword enforces, so a 7-character saved
    // password blocks creation.
    if (getUsePassword(usePassword) && password.length < 8) {
        say(message, messageIsError, "Сначала сохраните пароль резервных копий: минимум 8 символов", error = true)
        return null
    }
    return password
}

private fun saveFile(
    service: BackupServices,
    busy: MutableState<Boolean>,
    prepared: MutableState<String?>,
    changes: MutableIntState,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
) {
    setBusy(busy, true)
    service.savePrepared { result ->
        setBusy(busy, false)
        // Runs on both outcomes: the prepared copy and the change counter are updated whether or
        // not the save succeeded.
        setPrepared(prepared, service.preparedCopy())
        // Only the counter's value changing matters, for example 3 becomes 4. Readers of this
        // state see a new value on every completed save.
        setChanges(changes, getChanges(changes) + 1)
        result.onSuccess { say(message, messageIsError, it, error = false) }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить файл", error = true) }
    }
}

private fun create(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    prepared: MutableState<String?>,
    changes: MutableIntState,
) {
    // A null result means the message already explains the refusal, so nothing is started and busy
    // stays untouched.
    val password = selectedPassword(service, usePassword, message, messageIsError) ?: return
    setBusy(busy, true)
    // The old message is cleared so a stale success or error is not shown while the operation
    // runs.
    say(message, messageIsError, "", error = false)
    service.localCreate(password) { result ->
        setBusy(busy, false)
        // The prepared copy is refreshed before the result is checked, so it is updated after a
        // failure too.
        setPrepared(prepared, service.preparedCopy())
        // On success the file is saved right away. saveFile sets busy back to true, so busy
        // briefly reads false between the two steps.
        result.onSuccess { saveFile(service, busy, prepared, changes, message, messageIsError) }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось создать копию", error = true) }
    }
}

private fun createOnDisk(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
) {
    val password = selectedPassword(service, usePassword, message, messageIsError) ?: return
    setBusy(busy, true)
    say(message, messageIsError, "", error = false)
    service.cloudCreate(password) { result ->
        setBusy(busy, false)
        // The counter is bumped after failures as well as successes, just as in saveFile.
        setChanges(changes, getChanges(changes) + 1)
        result
            .onSuccess { say(message, messageIsError, "Копия сохранена на Яндекс Диск", error = false) }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить копию на Яндекс Диск", error = true) }
    }
}

private fun savePassword(
    service: BackupServices,
    password: MutableState<String>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    repeated: MutableState<String>,
    busy: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    changes: MutableIntState,
    after: () -> Unit = {},
) {
    when {
        // Length is checked before the match, so a short password reports length even when the two
        // entries differ.
        getPassword(password).length < 8 ->
            say(message, messageIsError, "Пароль должен содержать минимум 8 символов", error = true)

        getPassword(password) != getRepeated(repeated) ->
            say(message, messageIsError, "Пароли не совпадают", error = true)

        else -> {
            setBusy(busy, true)
            say(message, messageIsError, "", error = false)
            service.savePassword(getPassword(password)) { result ->
                setBusy(busy, false)
                result
                    .onSuccess {
                        // The fields are cleared and editing is closed only on success; after a
                        // failure the typed values stay for another try.
                        setEditingPassword(editingPassword, false)
                        setPassword(password, "")
                        setRepeated(repeated, "")
                        setChanges(changes, getChanges(changes) + 1)
                        say(message, messageIsError, "Пароль сохранён", error = false)
                        // The after callback runs only once the password is stored, never on a
                        // validation or service failure.
                        after()
                    }
                    .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить пароль", error = true) }
            }
        }
    }
}
