package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

private const val RestoreCancelledMessage: String = "Восстановление отменено"

// Common completion for create and restore actions; a cancelled restore leaves no restore error behind.
private fun finish(
    restoring: MutableState<Boolean>,
    restoreError: MutableState<String>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    message: MutableState<String>,
    result: Result<Unit>,
) {
    if (restoring.readRestoring()) {
        // A failure without a message records no restore error either. The cancel text still
        // reaches the general message below.
        result.exceptionOrNull()?.message?.takeIf { it != RestoreCancelledMessage }
            ?.let { restoreError.writeRestoreError(it) }
    }
    // This runs on both success and failure, so both password fields are always emptied after an
    // action.
    busy.writeBusy(false)
    restoring.writeRestoring(false)
    password.writePassword("")
    repeated.writeRepeated("")
    message.writeMessage(
        result.fold({ "Готово" }, { it.message ?: "Не удалось выполнить действие" }),
    )
}

private fun MutableState<AutomaticBackupOptions>.readAutomatic() = value
private fun MutableState<AutomaticBackupOptions>.writeAutomatic(options: AutomaticBackupOptions) {
    value = options
}
private fun MutableState<String>.readAutoMessage() = value
private fun MutableState<String>.writeAutoMessage(text: String) {
    value = text
}
private fun MutableState<String>.readPassword() = value
private fun MutableState<String>.writePassword(text: String) {
    value = text
}
private fun MutableState<String>.readRepeated() = value
private fun MutableState<String>.writeRepeated(text: String) {
    value = text
}
private fun MutableState<Boolean>.readEditingPassword() = value
private fun MutableState<Boolean>.writeEditingPassword(flag: Boolean) {
    value = flag
}
private fun MutableState<String>.readRestorePassword() = value
private fun MutableState<String>.writeRestorePassword(text: String) {
    value = text
}
private fun MutableState<Boolean>.readUsePassword() = value
private fun MutableState<Boolean>.writeUsePassword(flag: Boolean) {
    value = flag
}
private fun MutableState<Int>.readRetention() = value
private fun MutableState<Int>.writeRetention(count: Int) {
    value = count
}
private fun MutableState<Boolean>.readBusy() = value
private fun MutableState<Boolean>.writeBusy(flag: Boolean) {
    value = flag
}
private fun MutableState<Boolean>.readRestoring() = value
private fun MutableState<Boolean>.writeRestoring(flag: Boolean) {
    value = flag
}
private fun MutableState<String>.readMessage() = value
private fun MutableState<String>.writeMessage(text: String) {
    value = text
}
private fun MutableState<String>.readAction() = value
private fun MutableState<String>.writeAction(text: String) {
    value = text
}
private fun MutableState<List<CloudBackup>>.readCopies() = value
private fun MutableState<List<CloudBackup>>.writeCopies(items: List<CloudBackup>) {
    value = items
}
private fun MutableState<Boolean>.readCopiesLocal() = value
private fun MutableState<Boolean>.writeCopiesLocal(flag: Boolean) {
    value = flag
}
private fun MutableState<PhotoBackupChoice>.readPhotos() = value
private fun MutableState<PhotoBackupChoice>.writePhotos(choice: PhotoBackupChoice) {
    value = choice
}
private fun savePhotos(
    service: BackupServices,
    photos: MutableState<PhotoBackupChoice>,
    message: MutableState<String>,
    choice: PhotoBackupChoice,
) {
    // The shown choice changes only if the service call does not throw. On failure the previous
    // choice stays.
    runCatching { service.savePhotos(choice) }
        .onSuccess { photos.writePhotos(choice); message.writeMessage("") }
        .onFailure { message.writeMessage(it.message ?: "Не удалось сохранить настройку фото") }
}
private fun MutableState<String>.readRestoreError() = value
private fun MutableState<String>.writeRestoreError(text: String) {
    value = text
}

private fun run(
    usePassword: MutableState<Boolean>,
    service: BackupServices,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    restoreError: MutableState<String>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    action: (String, (Result<Unit>) -> Unit) -> Unit,
    overridePassword: String = "",
) {
    // An empty override falls back to the saved backup password.
    val selected = if (usePassword.readUsePassword()) {
        // If there is no override and no saved password, this yields "", which fails the length
        // check below.
        overridePassword.ifEmpty { service.savedPassword() ?: "" }
    } else {
        ""
    }
    // Without password use, the action receives "" and no length check applies.
    if (usePassword.readUsePassword() && selected.length < 8) {
        message.writeMessage("Сначала сохраните пароль резервных копий: минимум 8 символов")
        return
    }
    busy.writeBusy(true)
    message.writeMessage("")
    action(selected) { result -> finish(restoring, restoreError, busy, password, repeated, message, result) }
}

private fun restore(
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    message: MutableState<String>,
    service: BackupServices,
    restoreError: MutableState<String>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    action: (String, (Result<Unit>) -> Unit) -> Unit,
    typedPassword: String,
) {
    busy.writeBusy(true)
    // Set before the action starts so that finish treats the result as a restore.
    restoring.writeRestoring(true)
    message.writeMessage("")
    // Unlike run, this has no length check. An empty typed password with nothing saved passes ""
    // to the action.
    action(typedPassword.ifEmpty { service.savedPassword() ?: "" }) { result ->
        finish(restoring, restoreError, busy, password, repeated, message, result)
    }
}

private fun saveAutomatic(
    service: BackupServices,
    automatic: MutableState<AutomaticBackupOptions>,
    autoMessage: MutableState<String>,
    options: AutomaticBackupOptions,
) {
    // The options are stored even when the time is invalid, so the field keeps what was typed.
    automatic.writeAutomatic(options)
    // Only hand the options on once the time looks like HH:mm.
    if (!Regex("[0-2][0-9]:[0-5][0-9]").matches(options.time)) {
        // An invalid time clears the old message instead of showing an error, and nothing is
        // saved.
        autoMessage.writeAutoMessage("")
        return
    }
    // On success the message becomes "", which clears an earlier error.
    service.saveAutomatic(options) { result ->
        autoMessage.writeAutoMessage(
            result.exceptionOrNull()?.let { "Не сохранено: ${it.message ?: "проверьте настройки"}" } ?: "",
        )
    }
}

private fun savePassword(
    service: BackupServices,
    password: MutableState<String>,
    message: MutableState<String>,
    repeated: MutableState<String>,
    busy: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    after: () -> Unit = {},
) {
    // Length is checked first, so a short password reports length even when the two entries
    // differ.
    if (password.readPassword().length < 8) {
        message.writeMessage("Пароль должен содержать минимум 8 символов")
        return
    }
    if (password.readPassword() != repeated.readRepeated()) {
        message.writeMessage("Пароли не совпадают")
        return
    }
    busy.writeBusy(true)
    message.writeMessage("")
    service.savePassword(password.readPassword()) { result ->
        savePasswordResult(busy, after, editingPassword, password, repeated, message, result)
    }
}
