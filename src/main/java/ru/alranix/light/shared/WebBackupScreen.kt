package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.backup.BackupPreferences

/**
 * Source codes stored as the second half of the chosen pair: restore picks the cloud call for
 * FROM_DISK, the folder call for FROM_FOLDER and the local-file call for anything else, so
 * FROM_FILE only needs to differ from the other two.
 */
private const val FROM_FILE = 0
private const val FROM_DISK = 1
private const val FROM_FOLDER = 2

/**
 * Composes the whole settings screen and owns its state; the sections below only receive these
 * state objects, so a value written by one section or callback is seen by every other section on
 * the next recomposition.
 */
@Suppress("FunctionName")
@Composable
fun WebBackupSettingsScreen(service: BackupServices) {
    // revision is read from the service on each composition and keys the remember calls below, so
    // when it changes the cached values are recomputed and the keyed mutable states are rebuilt
    // from the service.
    val revision = service.revision
    // Local invalidation counter: actions increment it after they change something on the service,
    // and because it keys linked, the password flag, the folder name, the descriptions and
    // failure, each increment makes those read the service again. Example: after savePassword
    // succeeds the counter goes from 0 to 1, savedPassword is asked again and hasSavedPassword
    // turns true.
    val changes: MutableIntState = remember { mutableIntStateOf(0) }
    // linked and the saved-password flag are cached and read again only when the service, its
    // revision or the counter changes.
    val linked = remember(service, revision, changes.intValue) { service.linked() }
    val hasSavedPassword = remember(service, revision, changes.intValue) { service.savedPassword() != null }
    val password: MutableState<String> = remember { mutableStateOf("") }
    val repeated: MutableState<String> = remember { mutableStateOf("") }
    // Taken from hasSavedPassword only at first composition, since this remember has no keys; with
    // no saved password the entry fields start open. Later values are written explicitly by
    // savePassword, the password switch and the Cancel and change buttons.
    val editingPassword: MutableState<Boolean> = remember { mutableStateOf(!hasSavedPassword) }
    // Falls back to true if reading the setting throws, so the password branch is shown and
    // selectedPassword demands a saved password.
    val usePassword: MutableState<Boolean> = remember { mutableStateOf(runCatching { service.usePassword() }.getOrDefault(true)) }
    val restorePassword: MutableState<String> = remember { mutableStateOf("") }
    // busy is set by the asynchronous actions before their call and cleared in their callback;
    // while it is true the buttons are disabled and the progress bar is shown. restoring narrows
    // this to a restore, for the progress sheet.
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    val restoring: MutableState<Boolean> = remember { mutableStateOf(false) }
    // One notice is shared by all sections; say writes text and error flag together, and an empty
    // text hides the notice because it is only shown when not blank.
    val message: MutableState<String> = remember { mutableStateOf("") }
    val messageIsError: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Keyed only on service and revision, not on changes, so a new state object is made when the
    // revision moves; between those moves, saveFile and create write the refreshed preparedCopy
    // into it themselves.
    val prepared = remember(service, revision) { mutableStateOf(service.preparedCopy()) }
    // chosen is the copy awaiting confirmation with its source code, and a non-null value opens
    // the confirmation sheet. copies is the list shown in the picker, null while closed, and
    // copiesInFolder tells whether that list came from the folder, which selects both the picker
    // title and the source code a tap stores.
    val chosen: MutableState<Pair<CloudBackup, Int>?> = remember { mutableStateOf(null) }
    val copies: MutableState<List<CloudBackup>?> = remember { mutableStateOf(null) }
    val copiesInFolder: MutableState<Boolean> = remember { mutableStateOf(false) }
    val folder = service.folder
    // Empty both when folders are not offered and when none is chosen; FolderCard, the restore
    // source and the automatic section treat an empty name as no folder.
    val folderName = remember(service, revision, changes.intValue) { folder?.name() ?: "" }
    // Access state of the folder as a plain string; only "prompt" is checked, in FolderCard. It
    // starts as "none" and the effect below refreshes it.
    val folderAccess: MutableState<String> = remember { mutableStateOf("none") }
    // Re-runs whenever the folder, its name, the revision or the counter changes, so after
    // chooseFolder, listFolder or requestFolderAccess bump changes the access is asked again, and
    // a null answer is stored as "none". With no folder nothing is asked and the old value stays.
    LaunchedEffect(folder, folderName, revision, changes.intValue) {
        folder?.access { access ->
            folderAccess.value = access ?: "none"
        }
    }
    // Message for the failed-restore sheet, which opens while it is non-null; only restore's
    // failure callback sets it.
    val restoreError: MutableState<String?> = remember { mutableStateOf(null) }
    // Both texts are cached until the service, its revision or the counter changes.
    val lastDescription = remember(service, revision, changes.intValue) { service.lastBackupDescription() }
    val status = remember(service, revision, changes.intValue) { service.backupStatusDescription() }
    // These three settings are mutable states rebuilt from the service when the revision changes,
    // and their sections write to them only after a save succeeds. A read that throws falls back
    // to a default PhotoBackupChoice, BackupPreferences.DEFAULT_RETENTION or a default
    // AutomaticBackupOptions.
    val photos: MutableState<PhotoBackupChoice> = remember(service, revision) { mutableStateOf(runCatching { service.photos() }.getOrDefault(PhotoBackupChoice())) }
    val retention: MutableState<Int> = remember(service, revision) { mutableStateOf(runCatching { service.retention() }.getOrDefault(BackupPreferences.DEFAULT_RETENTION)) }
    val autoOptions: MutableState<AutomaticBackupOptions> = remember(service, revision) { mutableStateOf(runCatching { service.automatic() }.getOrDefault(AutomaticBackupOptions())) }
    // Snapshot of the enabled flag for this composition, passed to the folder and automatic
    // sections.
    val automatic = autoOptions.value.enabled
    // Null both when there is no status and when reading it throws, so the automatic section then
    // shows no failure notice.
    val failure = remember(service, revision, changes.intValue) { runCatching { service.status()?.failure }.getOrNull() }
    val p = palette()
    // Блоки настроек — отдельные карточки. Раздел «Восстановить данные»
    // отображается всегда.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Expansion of the last-copy text; it starts collapsed at two lines and the link below
        // sets it to true.
        var lastBackupExpanded by remember { mutableStateOf(false) }
        AppCard {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = "Последняя копия",
                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = lastDescription,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = p.muted,
                    maxLines = if (lastBackupExpanded) Int.MAX_VALUE else 2,
                )
                // The link counts newline-separated lines, not wrapped ones: a description such as
                // "a\nb\nc" gives 3 > 2 and shows the link, while a single long line gives 1 and
                // shows none.
                if (!lastBackupExpanded && lastDescription.lineSequence().count() > 2) {
                    Text(
                        text = "Ещё",
                        color = p.muted,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 2.dp).clickable { lastBackupExpanded = true },
                    )
                }
                HintText(
                    "Данные веб-версии хранятся только в этом браузере. На iPhone они " +
                        "удаляются вместе со значком на экране «Домой», браузер может очистить " +
                        "их и сам. Сохраняйте копию регулярно и храните её вне телефона.",
                )
                HintText(
                    "Копия на Яндекс Диске — данные, настройки и фото: каждое фото сохраняется " +
                        "один раз в папку «photos» рядом с копиями. В файл копии фото не входят.",
                )
            }
        }
        // The status is styled as an error unless it is exactly the connected-disk text; a blank
        // status shows nothing.
        if (status.isNotBlank()) NoticeBox(status, status != "Яндекс Диск подключён")
        // Shared progress bar for any action that set busy, shown above the notices.
        if (busy.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                HintText("Подождите, операция выполняется…")
            }
        }
        if (message.value.isNotBlank()) {
            NoticeBox(message.value, messageIsError.value)
        }
        // Every section receives the same state objects. The folder card is composed only when the
        // service offers folder copies at all, while the save, password, restore, automatic, photo
        // and retention cards are always composed.
        SectionCard("Сохранить копию", AppIcons.cloud) {
            BackupActions(linked, service, prepared, busy, message, messageIsError, usePassword, changes, editingPassword, password, repeated)
        }
        SectionCard("Защита копии", AppIcons.lock) {
            PasswordRow(service, hasSavedPassword, usePassword, password, repeated, editingPassword, message, messageIsError, busy, changes)
        }
        if (folder != null) {
            SectionCard("Папка на компьютере", AppIcons.book) {
                FolderCard(folderName, folder, p, automatic, service, busy, message, messageIsError, changes, folderAccess, autoOptions, usePassword, editingPassword, password, repeated)
            }
        }
        SectionCard("Восстановить данные", AppIcons.history) {
            RestoreSource(service, linked, folder, folderName, busy, message, messageIsError, copiesInFolder, copies, changes, restorePassword, chosen)
        }
        SectionCard("Автоматические копии", AppIcons.clock) {
            AutomaticSection(folder, folderName, automatic, linked, autoOptions, service, hasSavedPassword, failure, busy, changes, message, messageIsError, usePassword)
        }
        SectionCard("Фото в копии", AppIcons.addPhoto) {
            PhotosSection(folder, service, photos, busy, message, messageIsError)
        }
        SectionCard("Фото на устройстве", AppIcons.addPhoto) {
            DevicePhotosSection(folder, service, photos, busy, message, messageIsError)
        }
        SectionCard("Хранение", AppIcons.book) {
            RetentionSection(service, retention, busy, message, messageIsError)
        }
    }
    // Подтверждение восстановления выбранной копии, при необходимости с отдельным паролем.
    val pair = chosen.value
    // Confirmation sheet for the copy picked from a list or a file. Dismissing or cancelling
    // clears both the choice and the typed password, so neither carries over to the next choice.
    if (pair != null) {
        val copy = pair.first
        val from = pair.second
        AppSheet(
            onDismiss = {
                chosen.value = null
                restorePassword.value = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    restoreChosenCopy(copy, from, restorePassword, chosen, service, folder, busy, restoring, message, messageIsError, restoreError)
                }) {
                    Text("Восстановить")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    chosen.value = null
                    restorePassword.value = ""
                }) {
                    Text("Отмена")
                }
            },
            title = { Text("Восстановить копию?") },
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The label and supporting text depend on hasSavedPassword because restore
                    // falls back to the saved password when this field is left empty.
                    Text("Все текущие данные будут заменены данными из копии «" + copy.title + "». Продолжить?")
                    OutlinedTextField(
                        value = restorePassword.value,
                        onValueChange = { restorePassword.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(if (hasSavedPassword) "Другой пароль для этой копии" else "Пароль копии") },
                        supportingText = {
                            Text(
                                text = if (hasSavedPassword) "Оставьте пустым, чтобы использовать сохранённый пароль. Копии без пароля восстанавливаются без него." else "Введите пароль, если копия защищена. Копию без пароля можно восстановить с пустым полем.",
                            )
                        },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
    // Progress sheet while a restore runs. Its dismiss and confirm callbacks do nothing, so it
    // stays while both flags are true; restore's failure callback clears them.
    if (restoring.value && busy.value) {
        AppSheet(
            onDismiss = {},
            confirmButton = {},
            title = { Text("Восстановление") },
            content = { CircularProgressIndicator() },
        )
    }
    // Failure sheet, shown once restore has stored an error message; closing it only clears that
    // message.
    val error = restoreError.value
    if (error != null) {
        AppSheet(
            onDismiss = { restoreError.value = null },
            confirmButton = {
                TextButton(onClick = { restoreError.value = null }) {
                    Text("Закрыть")
                }
            },
            title = { Text("Не удалось восстановить") },
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    NoticeBox(error, true)
                    Text("Текущие данные не изменились.")
                }
            },
        )
    }
    // Выбор копии для восстановления, с поиском.
    val list = copies.value
    // Picker for the listed copies; closing it sets copies back to null.
    if (list != null) {
        val title = if (copiesInFolder.value) "Копии в папке" else "Копии на Яндекс Диске"
        // A search hint is given only for more than eight copies: 9 copies get the hint, and 8 or
        // fewer pass null.
        val searchHint = if (list.size > 8) "Поиск копии" else null
        PickerScreen(title, { copies.value = null }, searchHint) { query: String ->
            val found = list.filter { matchesSearch(query, it.title) }
            if (found.isEmpty()) {
                // Two empty cases: a source with no copies at all gets a text per source, while a
                // non-empty list with no title matching the query gets the not-found text.
                val text = if (list.isEmpty()) if (copiesInFolder.value) "В папке нет копий" else "На Яндекс Диске пока нет копий" else "Ничего не найдено"
                pickerEmpty(this, text)
            }
            // Ids must be unique within the list, since lazy list items reject duplicate keys.
            // A tap closes the list and pairs the copy with FROM_FOLDER for a folder listing and
            // FROM_DISK otherwise.
            items(found, key = { it.id }) { item ->
                Text(
                    item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { copies.value = null; restorePassword.value = ""; chosen.value = item to if (copiesInFolder.value) FROM_FOLDER else FROM_DISK }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}

// State accessors for the backup settings screen, and the password, save, create and cloud-copy
// actions with their callbacks.

private fun getChanges(changes: MutableIntState) = changes.intValue
/**
 * Thin getters and setters over the screen's state objects; each reads or writes one value and
 * nothing else.
 */
private fun setChanges(changes: MutableIntState, value: Int) { changes.intValue = value }
private fun getPassword(password: MutableState<String>) = password.value
private fun setPassword(password: MutableState<String>, value: String) { password.value = value }
private fun getRepeated(repeated: MutableState<String>) = repeated.value
private fun setRepeated(repeated: MutableState<String>, value: String) { repeated.value = value }
private fun getEditingPassword(editingPassword: MutableState<Boolean>) = editingPassword.value
private fun setEditingPassword(editingPassword: MutableState<Boolean>, value: Boolean) { editingPassword.value = value }
private fun getUsePassword(usePassword: MutableState<Boolean>) = usePassword.value
private fun setUsePassword(usePassword: MutableState<Boolean>, value: Boolean) { usePassword.value = value }
private fun getBusy(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun setMessageIsError(messageIsError: MutableState<Boolean>, value: Boolean) { messageIsError.value = value }
private fun setPrepared(prepared: MutableState<String>, value: String) { prepared.value = value }
private fun getPhotos(photos: MutableState<PhotoBackupChoice>) = photos.value

/**
 * Sets text and error flag together, so a later success never keeps the error style of an earlier
 * failure. Callers pass an empty text with false to clear the notice before starting work.
 */
private fun say(message: MutableState<String>, messageIsError: MutableState<Boolean>, text: String, error: Boolean) {
    setMessage(message, text)
    setMessageIsError(messageIsError, error)
}

/**
 * Password for a new copy. With the switch on, the saved password must have at least 8 characters;
 * otherwise an error is shown and null stops the caller. With the switch off it returns an empty
 * string. Example: switch on and no saved password gives orEmpty() of length 0, so the result is
 * null.
 */
private fun selectedPassword(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
): String? {
    val password = if (getUsePassword(usePassword)) service.savedPassword().orEmpty() else ""
    if (getUsePassword(usePassword) && password.length < 8) {
        say(message, messageIsError, "Сначала сохраните пароль резервных копий: минимум 8 символов", error = true)
        return null
    }
    return password
}

/**
 * Writes the prepared copy out through the service. In the callback busy is cleared, prepared is
 * reread so the ready-copy notice matches what the service still holds, and changes is bumped so
 * the last-copy description is read again. The success text comes from the service's result.
 */
private fun saveFile(
    service: BackupServices,
    busy: MutableState<Boolean>,
    prepared: MutableState<String>,
    changes: MutableIntState,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
) {
    setBusy(busy, true)
    service.savePrepared { result ->
        setBusy(busy, false)
        setPrepared(prepared, service.preparedCopy())
        setChanges(changes, getChanges(changes) + 1)
        result.onSuccess { say(message, messageIsError, it, error = false) }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить файл", error = true) }
    }
}

/**
 * Builds a local copy and then saves it at once: on success it calls saveFile, which sets busy
 * again, so the two steps run back to back. prepared is refreshed before the outcome is checked,
 * so the ready notice and its save button appear whenever the service holds a prepared copy.
 */
private fun create(
    service: BackupServices,
    usePassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    prepared: MutableState<String>,
    changes: MutableIntState,
) {
    val password = selectedPassword(service, usePassword, message, messageIsError) ?: return
    setBusy(busy, true)
    say(message, messageIsError, "", error = false)
    service.localCreate(password) { result ->
        setBusy(busy, false)
        setPrepared(prepared, service.preparedCopy())
        result.onSuccess { saveFile(service, busy, prepared, changes, message, messageIsError) }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось создать копию", error = true) }
    }
}

/**
 * Creates a copy on the cloud disk with the password from selectedPassword. changes is bumped on
 * success and on failure alike, so the last-copy and status texts keyed on it are read again in
 * both cases.
 */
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
    // Validation runs in order, length first and then the match: "abc" with a different repeat
    // reports only the length rule, and "abcdefgh" typed twice goes to the service.
    when {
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
                        // On success the entry closes, both fields are cleared and changes is
                        // bumped so hasSavedPassword is recomputed; only then does after run,
                        // which lets withPassword continue with its pending action. On failure
                        // after is not run.
                        setEditingPassword(editingPassword, false)
                        setPassword(password, "")
                        setRepeated(repeated, "")
                        setChanges(changes, getChanges(changes) + 1)
                        say(message, messageIsError, "Пароль сохранён", error = false)
                        after()
                    }
                    .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить пароль", error = true) }
            }
        }
    }
}

/**
 * Gates a save action on the password entry. With the switch on and the fields open, an empty
 * first field shows the hint to set a password, and any typed text goes through savePassword,
 * whose validation may stop it; the action runs after a successful save. Otherwise, with the
 * switch off or the fields closed, the action runs directly and still checks the saved password
 * through selectedPassword.
 */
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
        usePassword.value && editingPassword.value && passwordState.value.length == 0 -> say(
            messageState,
            messageIsErrorState,
            "Сначала задайте пароль копий ниже, в разделе «Защита копии» (минимум 8 символов), " +
                "или выключите там «Использовать пароль».",
            error = true,
        )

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
    // Asks the service for local backup files and, on success, opens the confirmation sheet for
    // one of them; a failure shows an error instead.
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    service.localList { result ->
        busy.value = false
        result.onSuccess { files ->
            files.firstOrNull()?.let { backup ->
                restorePassword.value = ""
                // Only the first file is used, and an empty list changes nothing and shows no
                // message. The old restore password is cleared so it is not tried on this copy,
                // and FROM_FILE marks the copy as local.
                chosen.value = backup to FROM_FILE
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

/**
 * Loads the cloud copies into the picker. copiesInFolder is set to false together with the list,
 * so the picker title and the FROM_DISK code on tap match this source; on failure the picker stays
 * closed.
 */
private fun listDisk(
    service: BackupServices,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    copiesInFolder: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>?>,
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

/**
 * Works like listDisk for the chosen folder, with copiesInFolder set to true. It also bumps
 * changes in both outcomes, so the folder name and the access effect are refreshed after the
 * folder was read.
 */
private fun listFolder(
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changes: MutableIntState,
    copiesInFolder: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>?>,
) {
    // With no folder the call does nothing: busy is not set and the message is not cleared.
    val f = folder ?: return
    busy.value = true
    say(messageState, messageIsErrorState, "", error = false)
    f.list { result ->
        busy.value = false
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

/**
 * Lets the user pick the copies folder. changes is bumped in both outcomes so folderName is read
 * again, which decides whether FolderCard shows the choose button or the folder view; an empty
 * returned name shows no message.
 */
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

/**
 * Saves a copy into the folder with the password from selectedPassword. folderName is the value
 * captured when the button's lambda was built; FolderCard keys that lambda on the name, so the
 * success message names the current folder.
 */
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

/**
 * Persists automatic-copy options without setting busy. autoOptions is replaced only after the
 * service reports success, so the switch and destination keep their old values on failure; changes
 * is then bumped so the status and failure texts are read again.
 */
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

/**
 * Starts a restore of copy from the source coded by from. busy and restoring are set together,
 * which shows the progress sheet.
 */
private fun restore(
    service: BackupServices,
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    restoreError: MutableState<String?>,
    copy: CloudBackup,
    from: Int,
    typed: String,
) {
    busy.value = true
    restoring.value = true
    say(messageState, messageIsErrorState, "", error = false)
    // Если пароль не ввели, берём сохранённый пароль копий
    val pass = typed.ifEmpty { service.savedPassword() ?: "" }
    // Callback shared by all three restore calls. On failure it clears both flags and stores the
    // error text, which swaps the progress sheet for the failure sheet.
    val done: (Result<Unit>) -> Unit = { result ->
        result.onFailure { error ->
            busy.value = false
            restoring.value = false
            restoreError.value = error.message ?: "Не удалось восстановить"
        }
    }
    // The source code matches what the lists store: FROM_DISK is the cloud, FROM_FOLDER is the
    // chosen folder, and any other value, such as FROM_FILE from chooseFile, is a local file.
    when (from) {
        FROM_DISK -> service.cloudRestore(copy.id, pass, done)
        FROM_FOLDER -> folder?.restore?.invoke(copy.id, pass, done)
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
    // Saves photo options synchronously. A thrown exception is shown as an error, and photos is
    // set to the new value only on success, so the switches redraw from the stored choice.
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

// Password block of the web backup settings screen, shown inside its section card:
// the "use password" switch, the password entry fields and the related buttons.

@Composable
private fun ColumnScope.PasswordRow(
    service: BackupServices,
    hasSavedPassword: Boolean,
    usePassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    editingPassword: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
) {
    // The switch persists the setting first. On success the fields are cleared and the entry opens
    // only when no password is saved yet, so turning the switch on with a saved password shows the
    // saved notice. A throw leaves the switch unchanged.
    SwitchRow(
        title = "Использовать пароль",
        checked = getUsePassword(usePassword),
        enabled = !getBusy(busy),
        subtitle = "Без пароля копия не шифруется, но проверяется на целостность",
    ) { value ->
        runCatching { service.setUsePassword(value) }
            .onSuccess {
                setUsePassword(usePassword, value)
                setPassword(password, "")
                setRepeated(repeated, "")
                setEditingPassword(editingPassword, service.savedPassword() == null)
            }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить настройку защиты", true) }
    }
    if (getUsePassword(usePassword)) {
        if (getEditingPassword(editingPassword)) {
            // Visibility is remembered inside the editing branch, so it resets to hidden each time
            // the fields are closed and opened again. Both fields share it, so one toggle shows or
            // hides both.
            val passwordVisible = remember { mutableStateOf(false) }
            OutlinedTextField(
                value = getPassword(password),
                onValueChange = { setPassword(password, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !getBusy(busy),
                label = { Text("Пароль") },
                trailingIcon = {
                    IconButton(onClick = { setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible)) }) {
                        Icon(if (isPasswordVisible(passwordVisible)) AppIcons.visibilityOff else AppIcons.visibility, if (isPasswordVisible(passwordVisible)) "Скрыть пароль" else "Показать пароль")
                    }
                },
                visualTransformation = if (isPasswordVisible(passwordVisible)) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = getRepeated(repeated),
                onValueChange = { setRepeated(repeated, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !getBusy(busy),
                label = { Text("Повтор пароля") },
                trailingIcon = {
                    IconButton(onClick = { setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible)) }) {
                        Icon(if (isPasswordVisible(passwordVisible)) AppIcons.visibilityOff else AppIcons.visibility, if (isPasswordVisible(passwordVisible)) "Скрыть пароль" else "Показать пароль")
                    }
                },
                visualTransformation = if (isPasswordVisible(passwordVisible)) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                colors = fieldColors(),
            )
            HintText("Запомните пароль: без него копию не восстановить.")
            // Both this hint and the Cancel button below appear only with a saved password, so
            // closing the entry returns to the saved-password notice.
            if (hasSavedPassword) {
                HintText("Новый пароль используется для следующих копий. У прежних копий остаётся прежний пароль.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (hasSavedPassword) {
                    ActionButton(
                        "Отмена",
                        {
                            setEditingPassword(editingPassword, false)
                            setPassword(password, "")
                            setRepeated(repeated, "")
                        },
                        Modifier.weight(1f),
                        false,
                        !getBusy(busy),
                    )
                }
                // Saving applies the same rules as the save actions' gate: at least 8 characters
                // and a matching repeat.
                ActionButton(
                    "Сохранить пароль",
                    { savePassword(service, password, message, messageIsError, repeated, busy, editingPassword, changes) },
                    modifier = Modifier.weight(1f),
                    enabled = !getBusy(busy),
                )
            }
        } else {
            // Closed entry; the change button below reopens it with empty fields.
            NoticeBox(
                "Пароль сохранён. Новые копии используют его автоматически.",
            )
            ActionButton(
                "Изменить пароль",
                {
                    setEditingPassword(editingPassword, true)
                    setPassword(password, "")
                    setRepeated(repeated, "")
                },
                Modifier.fillMaxWidth(),
                false,
                !getBusy(busy),
            )
        }
    }
}

/**
 * Read and write the visibility flag shared by both password fields.
 */
private fun isPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean {
    return passwordVisible.value
}

private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean) {
    passwordVisible.value = value
}

/**
 * With no folder chosen, the card offers only the choose button. Otherwise it shows the folder
 * name, an access prompt when needed, save, choose-other and forget. The click lambdas are
 * remembered per folder and hold the screen's state objects, which stay the same across
 * recompositions, so they read current values when clicked.
 */
@Composable
private fun ColumnScope.FolderCard(
    folderName: String,
    folder: FolderCopies,
    p: AppPalette,
    automatic: Boolean,
    service: BackupServices,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    changes: MutableIntState,
    folderAccess: MutableState<String>,
    autoOptions: MutableState<AutomaticBackupOptions>,
    usePassword: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
) {
    if (folderName.isEmpty()) {
        ActionButton(
            "Выбрать папку для копий",
            remember(folder) { { chooseFolder(folder, busy, message, messageIsError, changes) } },
            Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
        HintText("Копии и фото сохраняются в выбранную папку, как в папку телефона в Android-приложении. Выберите папку на диске, который не пропадёт вместе с браузером, — например, синхронизируемую с облаком или на флешке.")
    } else {
        Text("Папка копий: $folderName", color = p.text, fontSize = if (largeUi) 16.sp else 14.sp, fontWeight = FontWeight.SemiBold)
        // "prompt" is the access state written by the effect in the screen. The notice is styled
        // as an error only when automatic copies are on and include the folder.
        if (folderAccess.value == "prompt") {
            // Браузер требует заново подтвердить доступ к выбранной папке.
            NoticeBox(
                "Браузер просит снова разрешить доступ к папке. Пока доступа нет, автоматическая копия в папку не создаётся.",
                automatic && autoOptions.value.phone,
            )
            ActionButton(
                "Разрешить доступ к папке",
                remember(folder) { { requestFolderAccess(folder, busy, message, messageIsError, changes) } },
                Modifier.fillMaxWidth(),
                enabled = !busy.value,
            )
        }
        // The save button is primary unless access must first be granted, in which case the access
        // button above is the one to press.
        ActionButton(
            "Сохранить в папку",
            remember(service, folder, folderName) {
                {
                    // withPassword runs first with the password state, and createInFolder runs
                    // inside its block.
                    withPassword(usePassword, editingPassword, password, message, messageIsError, service, repeated, busy, changes) {
                        createInFolder(folder, service, usePassword, message, messageIsError, busy, changes, folderName)
                    }
                }
            },
            Modifier.fillMaxWidth(),
            primary = folderAccess.value != "prompt",
            enabled = !busy.value,
        )
        HintText("Данные — каждый раз, фото — один раз в папку «photos» рядом с копиями. В папке остаются только последние копии (см. «Хранение»).")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = remember(folder) { { chooseFolder(folder, busy, message, messageIsError, changes) } }, enabled = !busy.value) {
                Text("Выбрать другую папку")
            }
            TextButton(
                onClick = remember(folder) {
                    {
                        // Forgetting sets no busy state. changes is bumped whatever the result, so
                        // folderName is read again, and only a success shows a message.
                        folder.forget { result ->
                            changes.intValue += 1
                            if (result.isSuccess) say(message, messageIsError, "Папка забыта. Файлы в ней остались", false)
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Text("Забыть папку")
            }
        }
        HintText("Если выбрать другую папку, фото, которых уже нет на этом устройстве, останутся в прежней — перенесите её содержимое вручную.")
    }
}

// The section of the backup settings screen with the automatic-copy switch, the destination choice,
// and the notice and hint texts.
@Composable
private fun ColumnScope.AutomaticSection(
    folder: FolderCopies?,
    folderName: String,
    automatic: Boolean,
    linked: Boolean,
    autoOptions: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    hasSavedPassword: Boolean,
    failure: BackupFailure?,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    usePassword: MutableState<Boolean>,
) {
    // A folder counts as present only when the service offers folders and a folder name is known.
    val hasFolder = folder != null && folderName.isNotEmpty()

    // The switch is enabled when nothing is running and a destination exists, or when automatic
    // copies are already on, so they can still be turned off with no destination left.
    SwitchRow(
        if (folder == null) "Сохранять копию на Яндекс Диск автоматически" else "Сохранять копию автоматически",
        automatic,
        !busy.value && (linked || hasFolder || automatic),
        "Раз в день: при открытии приложения, если сегодня копии ещё не было",
    ) { value ->
        applyAutomaticValue(hasFolder, linked, autoOptions, service, changes, message, messageIsError, value)
    }

    // The destination choice appears when folders are supported and either a folder is chosen or
    // the folder destination is already on, so a leftover folder destination can be switched back
    // to the disk.
    if (folder != null && (hasFolder || autoOptions.value.phone)) {
        ChoiceField(
            "Куда",
            autoPlace(autoOptions.value),
            listOf("YANDEX", "PHONE", "BOTH"),
            enabled = !busy.value,
            optionTitle = { place ->
                when (place) {
                    "PHONE" -> "В папку на компьютере"
                    "BOTH" -> "И в папку, и на Яндекс Диск"
                    else -> "На Яндекс Диск"
                }
            }
        ) { place ->
            // "YANDEX" turns the folder copy off, "PHONE" turns the Yandex Disk copy off, "BOTH" keeps both.
            val next = autoOptions.value.copy(
                yandex = place != "PHONE", phone = place != "YANDEX"
            )
            saveAutomatic(service, autoOptions, changes, message, messageIsError, next)
        }
    }

    // These notices report a selected destination that is unavailable; they do not change the
    // options.
    if (automatic && autoOptions.value.yandex && !linked) {
        NoticeBox("Яндекс Диск не подключён: копия на Диск не создаётся.", isError = true)
    }
    if (automatic && autoOptions.value.phone && !hasFolder) {
        NoticeBox("Папка копий не выбрана: копия в папку не создаётся.", isError = true)
    }
    // With no destination at all only the setup hint shows, and it takes precedence over the
    // missing-password notice.
    if (!linked && !hasFolder) {
        HintText(
            if (folder == null) "Сначала подключите Яндекс Диск."
            else "Сначала подключите Яндекс Диск или выберите папку на компьютере."
        )
    } else if (automatic && usePassword.value && !hasSavedPassword) {
        NoticeBox(
            "Сохраните пароль резервных копий: без него автоматическая копия не создаётся.",
            isError = true
        )
    }
    failure?.let { NoticeBox(backupFailureText(it), isError = true) }
    HintText("Браузер не делает копии, пока приложение закрыто: копия создаётся, когда вы его " +
        "открываете. При ошибке следующая попытка — не раньше чем через час.")
}

/**
 * Example: folder chosen, disk linked, both flags false and the switch turned on; the third branch
 * sets yandex to true, then the options are saved with enabled true. The rewrite also runs when
 * the switch is turned off.
 */
private fun applyAutomaticValue(
    hasFolder: Boolean,
    linked: Boolean,
    autoOptions: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    changes: MutableIntState,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    value: Boolean,
) {
    // Point the copy at a destination that exists: Yandex Disk when no folder is chosen, the folder
    // when Yandex Disk is not linked, Yandex Disk when nothing is selected yet.
    val place = if (!hasFolder) {
        autoOptions.value.copy(phone = false, yandex = true)
    } else if (!linked) {
        autoOptions.value.copy(phone = true, yandex = false)
    } else if (!autoOptions.value.phone && !autoOptions.value.yandex) {
        autoOptions.value.copy(yandex = true)
    } else autoOptions.value
    saveAutomatic(service, autoOptions, changes, message, messageIsError, place.copy(enabled = value))
}

// Switches that control whether new photos are added to the backup copy.
@Composable
private fun ColumnScope.PhotosSection(
    folder: FolderCopies?,
    service: BackupServices,
    photosState: MutableState<PhotoBackupChoice>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
) {
    val photos = getPhotos(photosState)
    val busy = getBusy(busyState)
    // folderCopy only selects the wording of subtitles and hints; the stored options are the same
    // either way.
    val folderCopy = folder != null
    // The callback reads getPhotos(photosState) again instead of using the captured photos,
    // so each change starts from the current choice rather than the one from this composition.
    SwitchRow(
        title = "Сохранять фото",
        checked = photos.enabled,
        enabled = !busy,
        subtitle = if (folderCopy) {
            "Выключено — новые фото в копию (на Диск и в папку) не добавляются, уже сохранённые остаются"
        } else {
            "Выключено — новые фото на Диск не добавляются, уже сохранённые остаются"
        },
        onCheckedChange = { checked ->
            savePhotos(
                service,
                photosState,
                messageState,
                messageIsErrorState,
                getPhotos(photosState).copy(enabled = checked),
            )
        },
    )
    // The current-year switch is shown only while photo saving is on; turning saving off keeps its
    // stored value.
    if (photos.enabled) {
        SwitchRow(
            title = "Сохранять фото только текущего года",
            checked = photos.currentYearOnly,
            enabled = !busy,
            subtitle = "Добавляются только фото этого года; уже сохранённые остаются",
            onCheckedChange = { checked ->
                savePhotos(
                    service,
                    photosState,
                    messageState,
                    messageIsErrorState,
                    getPhotos(photosState).copy(currentYearOnly = checked),
                )
            },
        )
    }
    HintText(
        if (folderCopy) {
            "Фото, удалённое из наряда (или вместе с нарядом), удаляется из копии через 30 дней."
        } else {
            "Фото, удалённое из наряда (или вместе с нарядом), удаляется с Диска через 30 дней."
        },
    )
}

// Settings for removing photos of finished orders from the device.
@Composable
private fun ColumnScope.DevicePhotosSection(
    folder: FolderCopies?,
    service: BackupServices,
    photosState: MutableState<PhotoBackupChoice>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
) {
    val photos = getPhotos(photosState)
    val busy = getBusy(busyState)
    val days = photos.cleanupDays
    val folderCopy = folder != null
    // Each callback copies the current stored choice with one field changed, so a change does not
    // undo another field written since this composition.
    SwitchRow(
        title = "Удалять фото завершённых нарядов",
        checked = photos.cleanupEnabled,
        enabled = !busy,
        subtitle = if (folderCopy) {
            "С устройства удаляются только фото, которые уже есть в копии — на Яндекс Диске или в папке. В наряде остаётся пометка"
        } else {
            "С устройства удаляются только фото, которые уже есть на Яндекс Диске. В наряде остаётся пометка"
        },
        onCheckedChange = { checked ->
            savePhotos(
                service,
                photosState,
                messageState,
                messageIsErrorState,
                getPhotos(photosState).copy(cleanupEnabled = checked),
            )
        },
    )
    if (photos.cleanupEnabled) {
        // Options come from PHOTO_CLEANUP_DAYS as strings and are parsed back with toInt on
        // selection, so every option is a plain integer string.
        ChoiceField(
            label = "Через сколько дней после завершения",
            value = days.toString(),
            options = PHOTO_CLEANUP_DAYS.map(Int::toString),
            enabled = !busy,
            onSelected = { value ->
                savePhotos(
                    service,
                    photosState,
                    messageState,
                    messageIsErrorState,
                    getPhotos(photosState).copy(cleanupDays = value.toInt()),
                )
            },
            optionTitle = { photoCleanupTitle(it.toInt()) },
        )
        // These warnings relate cleanup to photo saving: with saving off, new photos never reach a
        // copy, so only earlier ones can be removed; with current-year-only, older photos that
        // were never saved stay on the device.
        if (!photos.enabled) {
            NoticeBox(
                "Фото не сохраняются на Диск: новые фото останутся на устройстве. " +
                    "Удаляются только сохранённые раньше.",
                isError = true,
            )
        } else if (photos.currentYearOnly) {
            NoticeBox(
                "На Диск сохраняются только фото этого года: более старые, которых нет на Диске, " +
                    "останутся на устройстве.",
            )
        }
        HintText(
            if (folderCopy) {
                "Удаление — после очередной копии на Яндекс Диск или в папку. " +
                    "Если наряд вернули в работу, его фото не удаляются. Удалённые с устройства фото " +
                    "остаются в копии, их можно открыть из наряда, пока папка доступна или Диск подключён."
            } else {
                "Удаление — после очередной копии на Яндекс Диск. Если наряд вернули в работу, " +
                    "его фото не удаляются. Удалённые с устройства фото остаются на Диске, их можно " +
                    "открыть из наряда, пока Диск подключён."
            },
        )
    }
}

@Composable
private fun ColumnScope.RetentionSection(
    service: BackupServices,
    retention: MutableState<Int>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>
) {
    // Retention count chosen from the service's options and persisted synchronously. The shown
    // value changes only on success, which also shows a confirmation message.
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
                    retention.value = count
                    say(message, messageIsError, "Количество копий сохранено", false)
                }
                .onFailure {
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

/**
 * Reads the typed password before clearing it, then clears the choice, which closes the
 * confirmation sheet before restore sets busy and restoring and opens the progress sheet.
 */
private fun restoreChosenCopy(
    copy: CloudBackup,
    from: Int,
    restorePassword: MutableState<String>,
    chosen: MutableState<Pair<CloudBackup, Int>?>,
    service: BackupServices,
    folder: FolderCopies?,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    message: MutableState<String>,
    messageIsError: MutableState<Boolean>,
    restoreError: MutableState<String?>
) {
    val typed = restorePassword.value
    chosen.value = null
    restorePassword.value = ""
    restore(service, folder, busy, restoring, message, messageIsError, restoreError, copy, from, typed)
}

/**
 * Maps the two destination flags to a choice key. With both flags off the result is "YANDEX", the
 * same as yandex alone: phone=false and yandex=false give "YANDEX".
 */
private fun autoPlace(options: AutomaticBackupOptions): String = when {
    options.phone && options.yandex -> "BOTH"
    options.phone -> "PHONE"
    else -> "YANDEX"
}

@Composable
private fun ColumnScope.BackupActions(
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
    // When the disk is not linked this shows a connect button. connect's callback clears busy and
    // reports only a failure; a success shows no message here.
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
        // The disk save passes through withPassword, so an open password entry is saved first and
        // the copy follows only if that save succeeds.
        ActionButton(
            text = "Сохранить на Яндекс Диск",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                withPassword(
                    usePassword, editingPassword, password, message, messageIsError,
                    service, repeated, busy, changes,
                ) {
                    createOnDisk(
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
    // The file save is offered whether or not the disk is linked and uses the same password gate.
    ActionButton(
        text = "Сохранить копию файлом",
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            withPassword(
                usePassword, editingPassword, password, message, messageIsError,
                service, repeated, busy, changes,
            ) {
                create(
                    service, usePassword, message, messageIsError, busy, prepared, changes,
                )
            }
        },
    )
    // Shown while the service holds a prepared copy; the button saves it again without creating a
    // new one.
    if (prepared.value.isNotEmpty()) {
        NoticeBox("Копия готова: " + prepared.value)
        ActionButton(
            text = "Сохранить файл",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = { saveFile(service, busy, prepared, changes, message, messageIsError) },
        )
    }
    HintText(
        "Файлом: на iPhone откроется «Поделиться» — выберите «Сохранить в Файлы». " +
            "На Android и на компьютере файл сохранится в «Загрузки» или в " +
            "выбранное место."
    )
    if (linked) {
        // Disconnecting is synchronous and sets no busy state. The counter bump makes linked read
        // again, which swaps these buttons back to the connect button.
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

// Asks for access to the copies folder; a refusal is shown as an error message.
private fun requestFolderAccess(
    folder: FolderCopies,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    changesState: MutableIntState
) {
    busyState.value = true
    say(messageState, messageIsErrorState, "", false)
    folder.allow { result ->
        busyState.value = false
        // Bumping changes re-runs the access effect in the screen, so the prompt notice goes away
        // once the access state is no longer "prompt".
        changesState.intValue += 1
        result.onFailure { error ->
            say(messageState, messageIsErrorState, error.message ?: "Доступ не разрешён", true)
        }
    }
}

/**
 * Offers three restore sources. The disk button is disabled unless the disk is linked, the folder
 * button exists only with a named folder, and the file button is always offered. Each lambda is
 * remembered per service or folder and writes into the shared picker or choice states.
 */
@Suppress("FunctionName")
@Composable
private fun ColumnScope.RestoreSource(
    service: BackupServices,
    linked: Boolean,
    folder: FolderCopies?,
    folderName: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    copiesInFolderState: MutableState<Boolean>,
    copiesState: MutableState<List<CloudBackup>?>,
    folderChangesState: MutableIntState,
    restorePasswordState: MutableState<String>,
    pickedState: MutableState<Pair<CloudBackup, Int>?>
) {
    HintText("Восстановление заменяет все текущие данные данными из копии. Перед восстановлением сохраните свежую копию.")
    ActionButton(
        "С Яндекс Диска",
        remember(service) {
            { listDisk(service, busyState, messageState, messageIsErrorState, copiesInFolderState, copiesState) }
        },
        Modifier.fillMaxWidth(),
        false,
        enabled = !busyState.value && linked
    )
    if (folder != null && folderName.isNotEmpty()) {
        ActionButton(
            "Из папки на компьютере",
            remember(folder) {
                { listFolder(folder, busyState, messageState, messageIsErrorState, folderChangesState, copiesInFolderState, copiesState) }
            },
            Modifier.fillMaxWidth(),
            false,
            enabled = !busyState.value
        )
    }
    ActionButton(
        "Из файла копии",
        remember(service) {
            { chooseFile(service, busyState, messageState, messageIsErrorState, restorePasswordState, pickedState) }
        },
        Modifier.fillMaxWidth(),
        false,
        enabled = !busyState.value
    )
    // The photo-source hint names the folder only when one is chosen.
    HintText(
        if (folder != null && folderName.isNotEmpty()) {
            "Фото берутся с этого устройства, а которых нет — из папки копий, затем с Яндекс Диска, если он подключён."
        } else {
            "Фото берутся с этого устройства, а которых нет — с Яндекс Диска, если он подключён."
        }
    )
    HintText("Копии Android-приложения того же аккаунта тоже подходят: на Яндекс Диске они в общем списке, файл копии можно выбрать здесь.")
}
