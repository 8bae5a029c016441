/*
 * Builds the backup settings screen in Jetpack Compose on top of the BackupServices object taken
 * from LocalAppServices. BackupSettingsScreen keeps all screen state in remembered MutableState
 * holders and passes them to section composables, which change them through small read/write
 * extension helpers. Every callback-based service call except saveAutomatic sets busy first and
 * clears it in its callback. Create and restore both end in finish, which resets busy, restoring
 * and the password fields and writes the result text into message. Choosing a copy in the picker
 * sets restoreCandidate, which opens a confirmation sheet whose button restores from the local or
 * cloud source.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.backup.BackupPreferences

/**
 * Delay choices, in days, offered by the cleanup ChoiceField in photoSection; each one has its own
 * label in photoCleanupTitle.
 */
val PHOTO_CLEANUP_DAYS: List<Int> = listOf(30, 90, 365, 730, 1825)

/**
 * Gives a label for every entry of PHOTO_CLEANUP_DAYS. Any other stored value falls to the last
 * branch, so 45 becomes "45 дн.".
 */
fun photoCleanupTitle(days: Int): String = when (days) {
    30 -> "30 дней"
    90 -> "90 дней"
    365 -> "1 год"
    730 -> "2 года"
    1825 -> "5 лет"
    else -> "$days дн."
}

/**
 * Root of the screen. It reads the backup service and creates every state holder here, so that
 * section composables share them. Sections write the holders back, and the sheets at the end react
 * to restoreCandidate, restoring with busy, restoreError and copies.
 */
@Composable
fun BackupSettingsScreen() {
    val services = LocalAppServices.current
    val backup = services.backup
    // A web service hands the whole screen to WebBackupSettingsScreen and returns, so none of the
    // state below is created in that case.
    if (backup.web) {
        WebBackupSettingsScreen(backup)
        return
    }
    val p = palette()
    // revision keys several remember calls. When it changes, linked, hasPassword, retention,
    // folder and photos are read from the service again. Holders without that key keep their
    // values.
    val revision = backup.revision
    val linked = remember(revision) {
        backup.linked()
    }
    // This is a plain Boolean computed once per revision. Saving or clearing the password changes
    // it only once revision changes.
    val hasPassword = remember(backup, revision) { backup.savedPassword() != null }
    // Keyed only on backup, so a new revision does not reload these options. saveAutomatic and the
    // folder pickers update them.
    val automatic = remember(backup) {
        mutableStateOf(backup.automatic())
    }
    val autoMessage = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val repeated = remember { mutableStateOf("") }
    // The form starts open when no password is saved. This is only the initial value, so a later
    // change of hasPassword does not reopen or close it.
    val editPassword = remember { mutableStateOf(!hasPassword) }
    val restorePassword = remember { mutableStateOf("") }
    // If reading the setting throws, password protection is shown as on.
    val usePassword = remember { mutableStateOf(runCatching { backup.usePassword() }.getOrDefault(true)) }
    // If reading retention throws, 30 copies are shown. Changing revision resets this to the stored
    // value and drops any unsaved choice.
    val retentionCount = remember(backup, revision) { mutableStateOf(runCatching { backup.retention() }.getOrDefault(BackupPreferences.DEFAULT_RETENTION)) }
    // Set while any service operation runs; almost every control uses it to disable itself.
    val busy = remember { mutableStateOf(false) }
    // Marks the running operation as a restore. finish then sends errors to restoreError, and the
    // progress sheet below is shown.
    val restoring = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // The id of the copy chosen for restore.
    val restoreCandidate = remember { mutableStateOf<String?>(null) }
    // A non-null list opens the copy picker and null closes it. copiesLocal records which source
    // the list came from, so the restore action calls the matching restore function.
    val copies = remember { mutableStateOf<List<CloudBackup>?>(null) }
    val copiesLocal = remember { mutableStateOf(false) }
    val backupFolder = remember(backup, revision) {
        backup.backupFolder()
    }
    // If reading the photo settings throws, the defaults of PhotoBackupChoice are shown.
    val photos = remember(backup, revision) { mutableStateOf(runCatching { backup.photos() }.getOrDefault(PhotoBackupChoice())) }
    // Any non-empty text opens the restore failure sheet; closing it writes "" back.
    val restoreError = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            // Local to this card and not keyed, so it survives recomposition but not leaving the
            // screen.
            val lastBackupExpanded = remember { mutableStateOf(false) }
            AppCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { lastBackupExpanded.value = !lastBackupExpanded.value },
                ) {
                    Text(backup.lastBackupDescription(), color = p.text, fontSize = if (largeUi) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold)
                    // The status line appears only when the service returns non-blank text.
                    backup.backupStatusDescription().takeIf { it.isNotBlank() }?.let { HintText(it) }
                    if (lastBackupExpanded.value) {
                        HintText("В копию входят данные аккаунта, настройки, фотографии и файлы нарядов. Для восстановления нужен этот же аккаунт. Если копия защищена паролем, потребуется её пароль.")
                        HintText("Данные копируются каждый раз, а фото — только новые: каждое фото сохраняется один раз в папку «photos» рядом с копиями.")
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            Icon(AppIcons.chevronUp, contentDescription = "Свернуть", tint = p.muted)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("…", color = p.muted, fontSize = if (largeUi) 16.sp else 14.sp)
                            Icon(AppIcons.chevronDown, contentDescription = "Показать", tint = p.muted)
                        }
                    }
                }
            }
            // The indicator follows busy, which each operation clears in its completion callback.
            if (busy.value) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    HintText("Подождите, операция выполняется…")
                }
            }
            // Example: finish writes "Готово" on success, which shows in normal style, while a
            // failure writes the exception text, which shows as an error. An empty message hides
            // the box.
            if (message.value.isNotBlank()) {
                // Success messages are shown without the error style
                NoticeBox(message.value, message.value != "Готово" && !message.value.startsWith("Пароль сохранён") && !message.value.startsWith("Количество") && !message.value.startsWith("Яндекс Диск отключён") && message.value != "Пароль копии удалён")
            }
            // The cards appear in a fixed order, and all of them share the busy and message
            // holders.
            SectionCard("Сохранить копию", AppIcons.cloud) {
                    BackupSectionContent(backup, backupFolder, automatic, linked, usePassword, editPassword, password, message, busy, restoring, restoreError, repeated)
                }
            SectionCard("Защита копии", AppIcons.lock) {
                    BackupPasswordSectionContent(backup, hasPassword, usePassword, busy, password, repeated, editPassword, message)
                    // The clear button calls clearPassword directly, resets both fields, opens the
                    // form and sets a success text. hasPassword itself updates only when revision
                    // is read again.
                    if (hasPassword && !editPassword.value) {
                        OutlinedButton(onClick = { backup.clearPassword(); password.value = ""; repeated.value = ""; editPassword.value = true; message.value = "Пароль копии удалён" }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Удалить пароль") }
                    }
                }
            SectionCard("Восстановить данные", AppIcons.history) {
                    // linked decides whether the cloud restore button is enabled.
                    restoreOptions(backup, linked, busy, message, copiesLocal, copies)
                }
            SectionCard("Фото в копии", AppIcons.addPhoto) {
                    // photoOptions receives plain values and a callback. savePhotos changes the
                    // photos holder only after the service accepts the new choice.
                    photoOptions(photos.value, busy.value) { savePhotos(backup, photos, message, it) }
                }
            SectionCard("Фото на телефоне", AppIcons.addPhoto) {
                    photoSection(backup, photos, busy, message)
                }
            SectionCard("Хранение", AppIcons.book) {
                    retentionSection(backup, retentionCount, busy, message)
                }
            SectionCard("Автоматические копии", AppIcons.clock) {
                    automaticBackupSection(automatic, backup, p, busy, autoMessage, message)
                }
        }
    // The sheet opens as soon as a copy id is chosen in the picker. Dismissing it clears both the
    // choice and the typed password.
    if (restoreCandidate.value != null) {
        AppSheet(
            onDismiss = { restoreCandidate.value = null; restorePassword.value = "" },
            confirmButton = { backupSettingsRestoreAction(backup, restoreCandidate, restorePassword, copiesLocal, busy, restoring, message, restoreError, password, repeated) },
            dismissButton = { backupSettingsCancelAction(restoreCandidate, restorePassword) },
            title = { Text("Восстановить данные?") },
            content = { backupSettingsConfirmContent(restorePassword, hasPassword) },
        )
    }
    // Shown only while a restore runs. Its dismiss handler does nothing, so it stays until finish
    // clears restoring and busy.
    if (restoring.value && busy.value) {
        AppSheet(
            onDismiss = {},
            confirmButton = {},
            title = { Text("Восстановление") },
            content = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) },
        )
    }
    // Any non-empty restore error opens this sheet. finish never fills it for a restore cancelled
    // by the user.
    restoreError.value.takeIf { it.isNotEmpty() }?.let { error ->
        AppSheet(
            onDismiss = { restoreError.value = "" },
            confirmButton = {
                TextButton(onClick = { restoreError.value = "" }) { Text("Закрыть") }
            },
            title = { Text("Восстановление не выполнено") },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    NoticeBox(error, true)
                    Text("Текущие данные не изменились.")
                }
            },
        )
    }
    // Picker of listed copies. A search field appears only above 8 entries: with 9 copies there is
    // a search field, with 8 there is none.
    copies.value?.let { list ->
        PickerScreen(
            if (copiesLocal.value) "Копии в папке" else "Копии на Яндекс Диске",
            { copies.value = null },
            if (list.size > 8) "Поиск копии" else null,
        ) { query ->
            val found = list.filter { matchesSearch(query, it.title) }
            // Tells an empty source apart from a search with no matches.
            if (found.isEmpty()) {
                pickerEmpty(this,
                    if (list.isEmpty()) {
                        if (copiesLocal.value) "В папке нет копий" else "На Яндекс Диске пока нет копий"
                    } else {
                        "Ничего не найдено"
                    }
                )
            }
            // Copy ids serve as lazy-list keys, and Compose requires them to be unique in the
            // list. A click closes the picker, clears any earlier typed password and stores the
            // id, which opens the confirmation sheet.
            items(found, key = { it.id }) { copy ->
                Text(
                    copy.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { copies.value = null; restorePassword.value = ""; restoreCandidate.value = copy.id }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}

/**
 * Persists the switch first. Local fields change only if the service call succeeds; otherwise only
 * the message is set. Example: turning the switch on with no saved password opens the form, while
 * turning it on with a saved password shows the saved-password notice instead.
 */
private fun onUsePasswordChanged(
    service: BackupServices,
    newValue: Boolean,
    setUsePassword: (Boolean) -> Unit,
    setPassword: (String) -> Unit,
    setRepeated: (String) -> Unit,
    setEditingPassword: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    hasSavedPassword: Boolean,
) {
    // Any exception from setUsePassword is caught here, so the switch keeps its old position on
    // failure.
    val result = runCatching { service.setUsePassword(newValue) }
    if (result.isSuccess) {
        setUsePassword(newValue)
        setPassword("")
        setRepeated("")
        // Без сохранённого пароля сразу открываем ввод нового.
        setEditingPassword(!hasSavedPassword)
    }
    // An exception without a message falls back to the generic text.
    result.exceptionOrNull()?.let { setMessage(it.message ?: "Не удалось сохранить настройку защиты") }
}

/**
 * Restore entry points. Each button lists copies from one source, and the picker then drives the
 * rest of the flow. The cloud button stays disabled until the cloud is linked.
 */
@Composable
private fun ColumnScope.restoreOptions(
    service: BackupServices,
    yandexConnected: Boolean,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    copiesLocal: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>?>,
) {
    HintText(
        "Восстановление заменяет текущие данные аккаунта. Перед восстановлением сохраните свежую копию. Копии старых версий поддерживаются в новых версиях приложения.",
    )

    ActionButton(
        "Из папки на телефоне",
        { listCopies(service, busy, message, copiesLocal, copies, local = true) },
        Modifier.fillMaxWidth(),
        false,
        !busy.value,
    )

    ActionButton(
        "С Яндекс Диска",
        { listCopies(service, busy, message, copiesLocal, copies, local = false) },
        Modifier.fillMaxWidth(),
        false,
        !busy.value && yandexConnected,
    )

    HintText(
        "Фото берутся с телефона, а которых нет — из папки «photos» того же места, откуда копия.",
    )

    if (!yandexConnected) {
        HintText("Для восстановления из облака подключите Яндекс Диск.")
    }
}

/**
 * Stateless photo switches. Each change passes a copy of the current choice with one field changed
 * to savePhotos.
 */
@Composable
private fun ColumnScope.photoOptions(
    photoBackupChoice: PhotoBackupChoice,
    busy: Boolean,
    savePhotos: (PhotoBackupChoice) -> Unit,
) {
    val saveChoice = photoBackupChoice.enabled
    SwitchRow(
        title = "Сохранять фото",
        checked = saveChoice,
        enabled = !busy,
        subtitle = "Выключено — новые фото в копию не добавляются, уже сохранённые остаются",
    ) { enabled ->
        savePhotos(photoBackupChoice.copy(enabled = enabled))
    }

    // The year switch is hidden when saving is off, but currentYearOnly keeps its stored value in
    // the copy.
    if (photoBackupChoice.enabled) {
        val yearCheckbox = photoBackupChoice.currentYearOnly
        SwitchRow(
            title = "Сохранять фото только текущего года",
            checked = yearCheckbox,
            enabled = !busy,
            subtitle = "Добавляются только фото этого года; уже сохранённые остаются",
        ) { enabled ->
            savePhotos(photoBackupChoice.copy(currentYearOnly = enabled))
        }
    }

    HintText(
        "Фото, удалённое из наряда (или вместе с нарядом), удаляется из копии через 30 дней.",
    )
}

/**
 * Every control builds a changed copy of the current options and calls saveAutomatic. That updates
 * the holder at once and persists the options when the time format passes.
 */
@Composable
private fun ColumnScope.automaticBackupSection(
    automatic: MutableState<AutomaticBackupOptions>,
    service: BackupServices,
    palette: AppPalette,
    busy: MutableState<Boolean>,
    autoMessage: MutableState<String>,
    message: MutableState<String>,
) {
    SwitchRow(
        title = "Делать копии автоматически",
        checked = automatic.readAutomatic().enabled,
        enabled = !busy.readBusy()
    ) {
        saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(enabled = it))
    }

    if (automatic.readAutomatic().enabled) {
        Text("КОГДА", color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // daily false means a backup on the first successful login of the day. The two options are
        // exclusive because both read the same flag.
        OptionRow(
            title = "При первом успешном входе за день",
            checked = !automatic.readAutomatic().daily,
            enabled = !busy.readBusy()
        ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(daily = false)) }
        OptionRow(
            title = "Ежедневно в выбранное время",
            checked = automatic.readAutomatic().daily,
            enabled = !busy.readBusy()
        ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(daily = true)) }
        if (automatic.readAutomatic().daily) {
            OrderTimeField(
                label = "Время автоматической копии",
                value = automatic.readAutomatic().time
            ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(time = it)) }
        }

        Text("КУДА", color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // Targets map to phone/yandex pairs. The first option is checked whenever phone is false,
        // so phone=false with yandex=false also shows it checked. Choosing it writes phone=false
        // and yandex=true.
        OptionRow(
            title = "Личный Яндекс Диск",
            checked = !automatic.readAutomatic().phone,
            enabled = !busy.readBusy()
        ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(phone = false, yandex = true)) }
        OptionRow(
            title = "Папка телефона",
            checked = automatic.readAutomatic().phone && !automatic.readAutomatic().yandex,
            enabled = !busy.readBusy()
        ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(phone = true, yandex = false)) }
        OptionRow(
            title = "И в папку телефона, и на Яндекс Диск",
            checked = automatic.readAutomatic().phone && automatic.readAutomatic().yandex,
            enabled = !busy.readBusy()
        ) { saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(phone = true, yandex = true)) }

        // The folder hint and picker appear only when the phone folder is one of the targets.
        if (automatic.readAutomatic().phone) {
            HintText(
                text = if (automatic.readAutomatic().folder.isBlank()) {
                    "Папка не выбрана"
                } else {
                    val label = backupFolderLabel(automatic.readAutomatic().folder)
                    "Папка: $label — та же, что для ручных копий"
                }
            )
            // busy is held while the folder picker is open and cleared in its callback.
            ActionButton(
                "Выбрать папку телефона",
                {
                    busy.writeBusy(true)
                    service.chooseBackupFolder { result ->
                        busy.writeBusy(false)
                        result.onSuccess {
                            // The service stores the chosen folder itself; take it from its saved options.
                            saveAutomatic(service, automatic, autoMessage, automatic.readAutomatic().copy(folder = service.automatic().folder))
                        }
                        // A failure shows its exception text; success writes "", which clears any
                        // earlier message.
                        message.writeMessage(result.exceptionOrNull()?.message.orEmpty())
                    }
                },
                Modifier.fillMaxWidth(),
                false,
                !busy.readBusy()
            )
        }
        HintText("Копия создаётся в фоне, если сегодня ещё нет успешной копии. После ошибки попытка повторяется позже. Android может задерживать выполнение.")
    }

    // A save error stays in autoMessage until the next change that is saved or rejected by format.
    if (autoMessage.readAutoMessage().isNotBlank()) {
        NoticeBox(autoMessage.readAutoMessage(), true)
    } else {
        HintText("Изменения сохраняются сразу.")
    }
}

// Restore confirmation content: warning and an optional password for the selected copy.
@Composable
private fun backupSettingsConfirmContent(
    restorePassword: MutableState<String>,
    hasSavedPassword: Boolean
) {
    // hasSavedPassword changes only the label and hint. The typed value is read by
    // backupSettingsRestoreAction when the confirm button is tapped.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Текущие данные аккаунта будут заменены данными резервной копии. Продолжить?")
        val value = restorePassword.readRestorePassword()
        OutlinedTextField(
            value = value,
            onValueChange = { restorePassword.writeRestorePassword(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (hasSavedPassword) "Другой пароль для этой копии" else "Пароль копии") },
            supportingText = {
                Text(
                    if (hasSavedPassword) "Оставьте пустым, чтобы использовать сохранённый пароль. " +
                        "Копии без пароля восстанавливаются без него."
                    else "Введите пароль, если копия защищена. Копию без пароля можно восстановить с пустым полем."
                )
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
    }
}

// Confirm button: clears the pending choice, then restores the selected copy
// from local or cloud storage with the typed password.
@Composable
private fun backupSettingsRestoreAction(
    service: BackupServices,
    restoreCandidate: MutableState<String?>,
    restorePassword: MutableState<String>,
    copiesLocal: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<String>,
    password: MutableState<String>,
    repeated: MutableState<String>
) {
    // Remembered with service as the only key. The lambda holds the MutableState objects
    // themselves and reads their values at click time, so it still sees current input.
    val onClick = remember(service) {
        {
            // Both values are read before they are cleared, because clearing the candidate closes
            // the sheet and resets the field.
            val selectedCopyId = restoreCandidate.readRestoreCandidate()
            val typedPassword = restorePassword.readRestorePassword()
            restoreCandidate.writeRestoreCandidate(null)
            restorePassword.writeRestorePassword("")
            // If the candidate is already null, for example on a second tap, nothing runs.
            if (selectedCopyId != null) {
                // The source is decided when restore calls this lambda, from copiesLocal as set
                // when the list was loaded.
                val restoreSelected: (String, (Result<Unit>) -> Unit) -> Unit =
                    { copyPassword, done ->
                        (if (copiesLocal.readCopiesLocal())
                            service.localRestore else service.cloudRestore)
                            .invoke(selectedCopyId, copyPassword, done)
                    }
                // restore passes the typed password, or the saved one when the field is empty,
                // together with a completion handler that ends in finish.
                restore(
                    busy,
                    restoring,
                    message,
                    service,
                    error,
                    password,
                    repeated,
                    restoreSelected,
                    typedPassword
                )
            }
        }
    }
    TextButton(onClick = onClick) { Text("Восстановить") }
}

// Dismiss button: clears the pending choice and the typed password.
@Composable
private fun backupSettingsCancelAction(
    restoreCandidate: MutableState<String?>,
    restorePassword: MutableState<String>
) {
    // Remembered without keys, so it holds the state holders from the first composition. This
    // works because the caller passes the same remembered holders each time.
    val onClick = remember {
        {
            restoreCandidate.writeRestoreCandidate(null)
            restorePassword.writeRestorePassword("")
        }
    }
    TextButton(onClick = onClick) { Text("Отмена") }
}

/**
 * Label for a retention option: 10 becomes "10 последних копий". There is no plural agreement.
 */
fun backupCountTitle(count: Int): String {
    return "$count последних копий"
}

/**
 * Turns a stored tree folder string into a readable path. Example:
 * "…/tree/primary%3ADocuments%2FBackups" decodes to "primary:Documents/Backups" and gives "Память
 * телефона › Documents › Backups". Any step that fails returns the input unchanged.
 */
fun backupFolderLabel(folder: String): String {
    // Without "/tree/" the default "" is used and the raw folder is returned. A trailing
    // "/document/" part is cut off.
    val encoded = folder.substringAfter("/tree/", "").substringBefore("/document/")
    if (encoded.isEmpty()) return folder
    val path = percentDecode(encoded) ?: return folder
    // The volume is the text before the first ':' (the whole path when there is none). The file
    // part drops surrounding slashes and shows each slash as " › ".
    val volume = path.substringBefore(':', path)
    val file = path.substringAfter(':', "").trim('/').replace("/", " › ")
    val start = when {
        volume == "primary" -> "Память телефона"
        volume == "home" -> "Документы"
        // A volume made of two groups of four hex digits, such as "1A2B-3C4D", is labelled as a
        // memory card. Any other name is shown as it is.
        Regex("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}").matches(volume) -> "Карта памяти"
        else -> volume
    }
    // A volume with no path after it, such as "primary:", gives only the volume label.
    return if (file.isEmpty()) start else "$start › $file"
}

/**
 * Collects raw bytes: each %XX escape adds one byte, and every other character adds its UTF-8
 * bytes. The bytes are decoded together as UTF-8, so multi-byte escapes join into one character.
 */
private fun percentDecode(value: String): String? {
    val bytes = ArrayList<Byte>(value.length)
    var i = 0
    while (i < value.length) {
        if (value[i] == '%') {
            // An escape needs two characters after '%'. For "ab%4", i is 2 and i + 2 equals the
            // length, so the result is null and the caller keeps the raw folder.
            if (i + 2 >= value.length) return null
            // A pair that is not hex also yields null.
            val byte = value.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
            bytes.add(byte.toByte())
            i += 3
        } else {
            bytes.addAll(value[i].toString().encodeToByteArray().toList())
            i++
        }
    }
    // decodeToString replaces malformed UTF-8 with the replacement character and does not throw.
    return bytes.toByteArray().decodeToString()
}

/**
 * Cancellation is recognised only when the exception message equals this text exactly.
 */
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
    // restoring must be read before it is reset below, or restore errors would never reach
    // restoreError.
    if (restoring.readRestoring()) {
        result.exceptionOrNull()?.message?.takeIf { it != RestoreCancelledMessage }
            ?.let { restoreError.writeRestoreError(it) }
    }
    // Password fields are cleared after every create or restore, whether it succeeded or failed.
    busy.writeBusy(false)
    restoring.writeRestoring(false)
    password.writePassword("")
    repeated.writeRepeated("")
    // A cancelled restore still writes its message here, so it appears in the message box on the
    // screen even though no error sheet opens.
    message.writeMessage(
        result.fold({ "Готово" }, { it.message ?: "Не удалось выполнить действие" }),
    )
}

/**
 * Thin getters and setters for MutableState.value. Their names only label intent: the receiver
 * type does not tell holders apart, so any String holder works with readPassword or readRepeated.
 */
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
private fun MutableState<Boolean>.readBusy() = value
private fun MutableState<Boolean>.writeBusy(flag: Boolean) {
    value = flag
}
private fun MutableState<Boolean>.readRestoring() = value
private fun MutableState<Boolean>.writeRestoring(flag: Boolean) {
    value = flag
}
private fun MutableState<String>.writeMessage(text: String) {
    value = text
}
private fun MutableState<String?>.readRestoreCandidate() = value
private fun MutableState<String?>.writeRestoreCandidate(text: String?) {
    value = text
}
private fun MutableState<List<CloudBackup>?>.writeCopies(items: List<CloudBackup>?) {
    value = items
}
private fun MutableState<Boolean>.readCopiesLocal() = value
private fun MutableState<Boolean>.writeCopiesLocal(flag: Boolean) {
    value = flag
}
private fun MutableState<PhotoBackupChoice>.writePhotos(choice: PhotoBackupChoice) {
    value = choice
}
/**
 * Persists first. The photos holder and the message change only when the service call succeeds.
 * Success clears the message, and failure shows the exception text or a fallback.
 */
private fun savePhotos(
    service: BackupServices,
    photos: MutableState<PhotoBackupChoice>,
    message: MutableState<String>,
    choice: PhotoBackupChoice,
) {
    runCatching { service.savePhotos(choice) }
        .onSuccess { photos.writePhotos(choice); message.writeMessage("") }
        .onFailure { message.writeMessage(it.message ?: "Не удалось сохранить настройку фото") }
}
private fun MutableState<String>.writeRestoreError(text: String) {
    value = text
}

/**
 * Starts a create action with the password it needs. Input is checked before busy is set, so a
 * rejected start leaves the screen idle.
 */
private fun runWithPassword(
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
        // With protection on, a non-empty override wins; otherwise the saved password is used, or
        // "" when none is stored.
        overridePassword.ifEmpty { service.savedPassword() ?: "" }
    } else {
        ""
    }
    // Example: protection on and a six-character saved password gives this message, and the action
    // never starts. With protection off, selected is "" and the check is skipped.
    if (usePassword.readUsePassword() && selected.length < 8) {
        message.writeMessage("Сначала сохраните пароль резервных копий: минимум 8 символов")
        return
    }
    busy.writeBusy(true)
    message.writeMessage("")
    // restoring stays false for create, so finish reports failures only through message.
    action(selected) { result -> finish(restoring, restoreError, busy, password, repeated, message, result) }
}

/**
 * Runs a restore through the given action and shows the progress sheet until finish runs.
 */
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
    // busy and restoring are both set before the action starts, which opens the progress sheet;
    // message is cleared so stale text does not show.
    busy.writeBusy(true)
    restoring.writeRestoring(true)
    message.writeMessage("")
    // Unlike runWithPassword, this has no length check. An empty typed password with nothing saved
    // passes "" to the action.
    action(typedPassword.ifEmpty { service.savedPassword() ?: "" }) { result ->
        finish(restoring, restoreError, busy, password, repeated, message, result)
    }
}

/**
 * Updates the holder at once, so the screen shows the new choice even if it is never persisted.
 */
private fun saveAutomatic(
    service: BackupServices,
    automatic: MutableState<AutomaticBackupOptions>,
    autoMessage: MutableState<String>,
    options: AutomaticBackupOptions,
) {
    automatic.writeAutomatic(options)
    // Only hand the options on once the time looks like HH:mm.
    if (!Regex("[0-2][0-9]:[0-5][0-9]").matches(options.time)) {
        // Example: "9:30" fails the pattern and is kept only on screen with no message; "09:30" is
        // passed to the service.
        autoMessage.writeAutoMessage("")
        return
    }
    // On success the message becomes "", which clears an earlier error. On failure the saved
    // options are shown again.
    service.saveAutomatic(options) { result ->
        if (result.isFailure) automatic.writeAutomatic(service.automatic())
        // "" on success clears an earlier error; a failure without a message uses the fallback
        // text.
        autoMessage.writeAutoMessage(
            result.exceptionOrNull()?.let { "Не сохранено: ${it.message ?: "проверьте настройки"}" } ?: "",
        )
    }
}

/**
 * Checks the typed password, then saves it. after runs only if the save succeeds.
 */
private fun savePassword(
    service: BackupServices,
    password: MutableState<String>,
    message: MutableState<String>,
    repeated: MutableState<String>,
    busy: MutableState<Boolean>,
    editingPassword: MutableState<Boolean>,
    after: () -> Unit = {},
) {
    // Length is checked before the two fields are compared: "abc" gets the length message even if
    // the repeat differs.
    if (password.readPassword().length < 8) {
        message.writeMessage("Пароль должен содержать минимум 8 символов")
        return
    }
    // Example: "abcdefgh" and "abcdefgi" pass the length check and stop here.
    if (password.readPassword() != repeated.readRepeated()) {
        message.writeMessage("Пароли не совпадают")
        return
    }
    // busy stays set until onPasswordSaved clears it.
    busy.writeBusy(true)
    message.writeMessage("")
    service.savePassword(password.readPassword()) { result ->
        onPasswordSaved(busy, after, editingPassword, password, repeated, message, result)
    }
}

/**
 * Completion for savePassword. It always clears busy; on success it closes the form and clears
 * both fields before running after.
 */
private fun onPasswordSaved(
    busy: MutableState<Boolean>,
    after: () -> Unit,
    editingPassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    message: MutableState<String>,
    result: Result<Unit>
) {
    busy.writeBusy(false)
    if (result.isSuccess) {
        editingPassword.writeEditingPassword(false)
        password.writePassword("")
        repeated.writeRepeated("")
        message.writeMessage("Пароль сохранён")
        // When createBackup supplies after, runWithPassword starts here. It reads the password
        // just saved through savedPassword and replaces the success text with its own result.
        after()
    }
    result.exceptionOrNull()?.let { ex ->
        message.writeMessage(ex.message ?: "Не удалось сохранить пароль")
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
    // Both create functions share the signature that runWithPassword expects.
    val operation = if (cloud) service.cloudCreate else service.localCreate
    // Protection on, form open and an empty field: only a hint is shown and nothing is saved or
    // created.
    if (usePassword.readUsePassword() && editingPassword.readEditingPassword()
        && password.readPassword().isEmpty()
    ) {
        message.writeMessage(
            "Сначала задайте пароль копий ниже, в разделе «Защита копии» (минимум 8 символов), или выключите там «Использовать пароль»."
        )
    } else {
        // Form open with text: the new password is saved and checked first, and the copy is
        // created only after the save succeeds. A length or mismatch error stops both.
        if (usePassword.readUsePassword() && editingPassword.readEditingPassword()) {
            savePassword(
                service, password, message, repeated, busy, editingPassword
            ) {
                runWithPassword(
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
            // Form closed or protection off: the copy uses the saved password or none at all.
            runWithPassword(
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

/**
 * Loads the copy list from one source; the result opens the picker through listCopiesResult.
 */
private fun listCopies(
    service: BackupServices,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    copiesLocal: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>?>,
    local: Boolean
) {
    busy.writeBusy(true)
    message.writeMessage("")
    // Both list functions take a single callback with the result.
    val listFn = if (local) service.localList else service.cloudList
    listFn { result ->
        listCopiesResult(busy, local, copiesLocal, copies, message, result)
    }
}

/**
 * Clears busy. On success it records the source before publishing the list, so the picker title
 * and the later restore call use the same source.
 */
private fun listCopiesResult(
    busy: MutableState<Boolean>,
    local: Boolean,
    copiesLocal: MutableState<Boolean>,
    copies: MutableState<List<CloudBackup>?>,
    message: MutableState<String>,
    result: Result<List<CloudBackup>>
) {
    busy.writeBusy(false)
    if (result.isSuccess) {
        val list = result.getOrThrow()
        copiesLocal.writeCopiesLocal(local)
        copies.writeCopies(list)
    }
    // A failure without a message writes "", which leaves the message box hidden.
    result.exceptionOrNull()?.let { ex ->
        message.writeMessage(ex.message ?: "")
    }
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
    // Local save goes through createBackup with cloud = false, so the same password rules apply as
    // for the cloud.
    ActionButton(
        text = "Сохранить в папку на телефоне",
        onClick = {
            createBackup(
                service, usePassword, editingPassword, password, message,
                busy, restoring, restoreError, repeated, cloud = false
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.readBusy()
    )

    HintText(
        text = if (folder.isBlank()) {
            "Папка копий ещё не выбрана: телефон предложит выбрать её при первом сохранении."
        } else {
            "Папка копий: ${backupFolderLabel(folder)}"
        }
    )
    // The change-folder button appears only once a folder is stored.
    if (folder.isNotBlank()) {
        TextButton(
            onClick = {
                busy.writeBusy(true)
                service.chooseBackupFolder { result ->
                    busy.writeBusy(false)
                    // Automatic options are reloaded from the service, so the automatic section
                    // shows the folder that was just chosen.
                    automatic.writeAutomatic(service.automatic())
                    message.writeMessage(result.exceptionOrNull()?.message ?: "")
                }
            },
            enabled = !busy.readBusy()
        ) {
            Text("Выбрать папку копий")
        }
    }
    // An unconfigured service only disables the connect button below; the hint explains why.
    if (!service.configured()) {
        HintText(
            text = "Для подключения Яндекс Диска нужно настроить приложение Яндекс OAuth."
        )
    }
    // linked is recomputed only when revision changes, so the connect or save buttons switch over
    // once the service bumps it.
    if (!linked) {
        ActionButton(
            text = "Подключить Яндекс Диск",
            onClick = {
                busy.writeBusy(true)
                service.connect { result ->
                    busy.writeBusy(false)
                    // Success writes "", which clears any earlier error.
                    message.writeMessage(result.exceptionOrNull()?.message ?: "")
                }
            },
            modifier = Modifier.fillMaxWidth(),
            false,
            enabled = !busy.readBusy() && service.configured()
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
            enabled = !busy.readBusy()
        )
        // Disconnect runs without busy and without a callback. The text set here starts with a
        // prefix that the message box shows in success style.
        TextButton(
            onClick = {
                service.disconnect()
                message.writeMessage("Яндекс Диск отключён")
            },
            enabled = !busy.readBusy()
        ) {
            Text("Отключить облако")
        }
    }
}

// Password section of the backup settings card: the password-use switch,
// the password fields with their visibility toggle, and the save, cancel
// and change buttons.
@Composable @Suppress("LongParameterList")
private fun ColumnScope.BackupPasswordSectionContent(
    service: BackupServices,
    hasSavedPassword: Boolean,
    usePassword: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    editingPassword: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Property delegation writes straight into the parent's holders, so edits here are visible to
    // createBackup and restore.
    var usePasswordValue by usePassword
    var busyValue by busy
    var passwordValue by password
    var repeatedValue by repeated
    var editingPasswordValue by editingPassword
    // Keyed on hasSavedPassword so that the callback decides correctly whether to open the form.
    val onUsePasswordToggled = remember(this, service, hasSavedPassword) { { checked: Boolean ->
        onUsePasswordChanged(
            service,
            checked,
            { usePassword.value = it },
            { password.value = it },
            { repeated.value = it },
            { editingPassword.value = it },
            { message.value = it },
            hasSavedPassword,
        ) }
    }
    SwitchRow(
        title = "Использовать пароль",
        checked = usePasswordValue,
        enabled = !busyValue,
        subtitle = "Без пароля копия не шифруется, но проверяется на целостность",
        onCheckedChange = onUsePasswordToggled,
    )
    // при отключении парольной защиты форма пароля не показывается
    if (usePasswordValue) {
        // An open form shows the fields and buttons; otherwise only the notice and the change
        // button appear.
        if (editingPasswordValue) {
            // Remembered inside the open-form branch, so closing and reopening the form makes the
            // fields hidden again.
            var passwordVisible by remember { mutableStateOf(false) }
            OutlinedTextField(
                value = passwordValue,
                onValueChange = { passwordValue = it },
                label = { Text("Пароль") },
                singleLine = true,
                enabled = !busyValue,
                visualTransformation =
                    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) AppIcons.visibilityOff else AppIcons.visibility,
                            contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )
            // видимость общая для обоих полей
            OutlinedTextField(
                value = repeatedValue,
                onValueChange = { repeatedValue = it },
                label = { Text("Повторите пароль") },
                singleLine = true,
                enabled = !busyValue,
                visualTransformation =
                    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            if (passwordVisible) AppIcons.visibilityOff else AppIcons.visibility,
                            contentDescription = if (passwordVisible) "Скрыть пароль" else "Показать пароль",
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = fieldColors(),
            )
            // The note appears only when a new password would replace a saved one.
            if (hasSavedPassword) {
                HintText(
                    "Новый пароль используется для следующих копий. " +
                        "У прежних копий остаётся прежний пароль.",
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // отмена доступна только при смене уже сохранённого пароля
                if (hasSavedPassword) ActionButton(
                    text = "Отмена",
                    onClick = { editingPasswordValue = false
                        passwordValue = ""
                        repeatedValue = "" },
                    modifier = Modifier.weight(1f),
                    primary = false,
                    enabled = !busyValue,
                )
                // Saves without an after step, so no copy is started. The lambda holds the state
                // holders and reads them at click time.
                ActionButton(
                    text = "Сохранить пароль",
                    enabled = !busyValue,
                    modifier = Modifier.weight(1f),
                    onClick = remember(service) { {
                        savePassword(
                            service,
                            password,
                            message,
                            repeated,
                            busy,
                            editingPassword,
                        )
                    } },
                )
            }
        } else {
            // isError = false shows this in the normal style.
            NoticeBox(
                text = "Пароль сохранён. Новые копии используют его автоматически.",
                isError = false,
            )
            // Opens the form with both fields empty; the saved password stays in force until a new
            // one is saved.
            ActionButton(
                text = "Изменить пароль",
                primary = false,
                enabled = !busyValue,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    editingPasswordValue = true
                    passwordValue = ""
                    repeatedValue = ""
                },
            )
        }
    }
}

// Content of the photo cleanup card: the switch, the delay choice and the notes about what gets removed.
@Composable
private fun ColumnScope.photoSection(
    service: BackupServices,
    photos: MutableState<PhotoBackupChoice>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Reads photos.value directly, so a successful savePhotos recomposes this section.
    val cleanup = photos.value.cleanupEnabled
    // Changes go through savePhotos and are rolled back on screen simply by not being written when
    // the service fails.
    SwitchRow(
        title = "Удалять фото завершённых нарядов",
        checked = cleanup,
        enabled = !busy.value,
        subtitle = "С телефона удаляются только фото, которые уже есть в резервной копии. В наряде остаётся пометка",
        onCheckedChange = remember(service, photos) { { value: Boolean -> savePhotos(service, photos, message, photos.value.copy(cleanupEnabled = value)) } },
    )
    if (photos.value.cleanupEnabled) {
        // ChoiceField works on strings, so days are converted with toString and toInt. A stored
        // value outside PHOTO_CLEANUP_DAYS is still shown through the fallback label.
        ChoiceField(
            label = "Через сколько дней после завершения",
            value = photos.value.cleanupDays.toString(),
            options = PHOTO_CLEANUP_DAYS.map { it.toString() },
            enabled = !busy.value,
            optionTitle = remember { { value: String -> photoCleanupTitle(value.toInt()) } },
            onSelected = remember(service, photos) { { value: String -> savePhotos(service, photos, message, photos.value.copy(cleanupDays = value.toInt())) } },
        )
        // The warnings depend on the settings of the photos-in-backup card, which shares the same
        // photos holder.
        if (!photos.value.enabled) {
            NoticeBox("Фото не сохраняются в копию: новые фото останутся на телефоне. Удаляются только сохранённые раньше.", true)
        } else if (photos.value.currentYearOnly) {
            NoticeBox("В копию сохраняются только фото этого года: более старые, которых нет в копии, останутся на телефоне.")
        }
        HintText("Удаление — после очередной резервной копии фото. Если наряд вернули в работу, его фото не удаляются. Удалённые с телефона фото остаются в резервной копии, их можно открыть из наряда.")
    }
}

// Content of the retention card: how many data backups are kept.
@Composable
private fun ColumnScope.retentionSection(
    service: BackupServices,
    retention: MutableState<Int>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The options come from the service. The stored value is shown even if it is not among them.
    ChoiceField(
        label = "Хранить",
        value = retention.value.toString(),
        options = service.retentionOptions.map { it.toString() },
        enabled = !busy.value,
        optionTitle = remember { { value: String -> backupCountTitle(value.toInt()) } },
        onSelected = remember(this, service, retention) {
            { selected: String ->
                val value = selected.toInt()
                // Persists first; the holder and the success text change only when setRetention
                // does not throw. The success text starts with "Количество", which the message box
                // shows in success style.
                runCatching { service.setRetention(value) }
                    .onSuccess {
                        retention.value = value
                        message.value = "Количество копий сохранено"
                    }
                    .onFailure { message.value = it.message ?: "Не удалось сохранить количество копий" }
            }
        },
    )
    // Describes the retention rules of the service as shown to the user. This code only stores the
    // chosen count.
    HintText("На Яндекс Диске и в папке копий на телефоне остаются только последние копии данных. Более старые удаляются после успешного создания новой: на Яндекс Диске — в корзину. Фото хранятся отдельно и этим числом не ограничиваются.")
}

