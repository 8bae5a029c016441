package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Cleanup ages in days offered as toggles. Each one has a label in photoCleanupTitle.
 */
val PHOTO_CLEANUP_DAYS: List<Int> = listOf(30, 90, 365, 730, 1825)

/**
 * Values outside PHOTO_CLEANUP_DAYS fall back to a plain day count, for example 45 gives "45 дн.".
 */
fun photoCleanupTitle(days: Int): String = when (days) {
    30 -> "30 дней"
    90 -> "90 дней"
    365 -> "1 год"
    730 -> "2 года"
    1825 -> "5 лет"
    else -> "$days дн."
}

@Composable
fun BackupSettingsScreen() {
    val services = LocalAppServices.current
    val backup = services.backup
    // Everything below is composed only when backup.web is false; the web screen replaces this one
    // and nothing else is drawn.
    if (backup.web) {
        WebBackupSettingsScreen(backup)
        return
    }
    val p = palette()
    val revision = backup.revision
    // revision is the key for re-reading backup state, so linked, hasPassword, the folder,
    // retention and photo settings are read again each time it changes.
    val linked = remember(revision) {
        backup.linked()
    }
    val hasPassword = remember(backup, revision) { backup.savedPassword() != null }
    val automatic = remember(backup) {
        mutableStateOf(backup.automatic())
    }
    val autoMessage = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val repeated = remember { mutableStateOf("") }
    // Read from hasPassword only on the first composition. Later revision changes refresh
    // hasPassword but do not reopen or close the form.
    val editPassword = remember { mutableStateOf(!hasPassword) }
    val restorePassword = remember { mutableStateOf("") }
    // If reading the flag throws, encryption is shown as on.
    val usePassword = remember { mutableStateOf(runCatching { backup.usePassword() }.getOrDefault(true)) }
    // If reading retention throws, 30 days is shown. Changing revision resets this to the stored
    // value and drops any unsaved choice.
    val retentionDays = remember(backup, revision) { mutableStateOf(runCatching { backup.retention() }.getOrDefault(30)) }
    val busy = remember { mutableStateOf(false) }
    val restoring = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val restoreCandidate = remember { mutableStateOf<CloudBackup?>(null) }
    val copies = remember { mutableStateOf<List<CloudBackup>?>(null) }
    val copiesLocal = remember { mutableStateOf(false) }
    val backupFolder = remember(backup, revision) {
        backup.backupFolder()
    }
    // If reading photo settings throws, PhotoBackupChoice() defaults are shown.
    val photos = remember(backup, revision) { mutableStateOf(runCatching { backup.photos() }.getOrDefault(PhotoBackupChoice())) }
    val restoreError = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
            val lastBackupExpanded = remember { mutableStateOf(false) }
            AppCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { lastBackupExpanded.value = !lastBackupExpanded.value },
                ) {
                    Text(backup.lastBackupDescription(), color = p.text, fontSize = if (largeUi) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold)
                    backup.backupStatusDescription().takeIf { it.isNotBlank() }?.let { HintText(it) }
                    // Starts collapsed. Tapping anywhere on the card switches between the short
                    // status and the full explanation.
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
            // The progress bar is shown for any running operation, not only restore.
            if (busy.value) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    HintText("Подождите, операция выполняется…")
                }
            }
            // The error style is picked by matching message text. "Готово" is matched exactly and
            // the other success texts by prefix, so renaming a success text set in a handler below
            // makes it show as an error.
            if (message.value.isNotBlank()) {
                // Success messages are shown without the error style
                NoticeBox(message.value, message.value != "Готово" && !message.value.startsWith("Пароль сохранён") && !message.value.startsWith("Количество") && !message.value.startsWith("Яндекс Диск отключён"))
            }
            SectionCard("Сохранить копию", AppIcons.cloud) {
                    if (backupFolder.isBlank()) HintText("Укажите папку вида disk:/TechnoUchet") else HintText("Файлы сохраняются в папку: $backupFolder")
                    if (!linked) {
                        Button(
                            onClick = {
                                message.value = ""
                                backup.link(folder = backupFolder)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) {
                            Icon(AppIcons.cloud, contentDescription = null)
                            Text("Создать папку")
                        }
                        HintText("При необходимости Яндекс запросит доступ к диску. Папка появится в облаке после первой копии.")
                    } else {
                        Button(
                            onClick = {
                                busy.value = true; message.value = ""
                                backup.backupNow { r ->
                                    r.fold({ message.value = "Готово" }, { message.value = it.message ?: "Не удалось сохранить копию" })
                                    // busy is reset in the callback for both outcomes, which
                                    // re-enables every control.
                                    busy.value = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value && !(usePassword.value && editPassword.value),
                        ) {
                            Icon(AppIcons.cloud, contentDescription = null)
                            Text("Сохранить копию сейчас")
                        }
                        if (usePassword.value && editPassword.value) HintText("Сначала сохраните пароль копии.")
                    }
                }
            SectionCard("Защита копии", AppIcons.lock) {
                    if (hasPassword && !editPassword.value) {
                        HintText("Пароль задан")
                        OutlinedButton(onClick = { editPassword.value = true }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Сменить пароль") }
                        // Clearing the password here opens the form, so a new password can be
                        // entered right away.
                        OutlinedButton(onClick = { backup.clearPassword(); password.value = ""; repeated.value = ""; editPassword.value = true; message.value = "Пароль копии удалён" }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Удалить пароль") }
                    } else {
                        HintText("Пароль будет сохранён в хранилище аккаунта.")
                        AppTextField(password.value, { password.value = it }, label = "Новый пароль", masked = true)
                        AppTextField(repeated.value, { repeated.value = it }, label = "Повторите пароль", masked = true)
                        Button(
                            onClick = {
                                busy.value = true; message.value = ""
                                backup.saveCopyPassword(password.value, repeated.value) { r ->
                                    r.fold({ password.value = ""; repeated.value = ""; editPassword.value = false; message.value = "Пароль сохранён для этого аккаунта" }, { message.value = it.message ?: "Не удалось сохранить пароль" })
                                    busy.value = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) { Text("Сохранить пароль") }
                        if (hasPassword) OutlinedButton(onClick = { backup.clearPassword(); password.value = ""; repeated.value = ""; editPassword.value = false; message.value = "Пароль копии удалён" }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Удалить пароль") }
                    }
                    AppToggle(usePassword.value, !busy.value, { backup.setUsePassword(it); usePassword.value = it }, "Шифровать все резервные копии")
                    HintText(if (usePassword.value) "Новые копии создаются только с шифрованием." else "Новые копии сохраняются без пароля.")
                }
            SectionCard("Восстановить данные", AppIcons.history) {
                    HintText("Выберите копию, из которой нужно восстановить данные.")
                    Button(
                        onClick = {
                            busy.value = true; message.value = ""
                            backup.listCopies { r ->
                                r.fold({ copiesLocal.value = false; copies.value = it }, { message.value = it.message ?: "Не удалось получить список копий" })
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = linked && !busy.value,
                    ) { Text("Копии на Яндекс Диске") }
                    OutlinedButton(
                        onClick = {
                            busy.value = true; message.value = ""
                            backup.listLocalCopies { r ->
                                r.fold({ copiesLocal.value = true; copies.value = it }, { message.value = it.message ?: "Не удалось получить список копий" })
                                busy.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text("Копии в папке") }
                }
            SectionCard("Фото в копии", AppIcons.addPhoto) {
                    AppToggle(photos.value.inBackup, !busy.value, { value ->
                        val next = photos.value.copy(inBackup = value)
                        // The setting is saved first, and the toggle changes only if that
                        // succeeds. On failure the toggle keeps its old value and the error goes
                        // to the shared message.
                        runCatching { backup.setPhotos(next) }.onSuccess { photos.value = next }.onFailure { message.value = it.message ?: "Настройка фотографий недоступна" }
                    }, "Включать фотографии в копии")
                    HintText(if (photos.value.inBackup) "Фото из вложений нарядов и объектов попадают в копии." else "В копию фото не попадают. Для восстановления вложений на другом устройстве фотографии включайте.")
                }
            SectionCard("Фото на телефоне", AppIcons.addPhoto) {
                    HintText("Старые фото можно удалять с телефона, если они уже сохранены в копии.")
                    PHOTO_CLEANUP_DAYS.forEach { days ->
                        AppToggle(photos.value.cleanupDays == days, !busy.value, { on ->
                            val next = photos.value.copy(cleanupDays = if (on) days else 0)
                            runCatching { backup.setPhotos(next) }.onSuccess { photos.value = next }.onFailure { message.value = it.message ?: "Настройка фотографий недоступна" }
                        }, "Старше ${photoCleanupTitle(days)}")
                    }
                }
            SectionCard("Хранение", AppIcons.book) {
                    HintText("Старые файлы будут удаляться автоматически.")
                    // Choosing a retention period also prunes existing copies at once, not only at
                    // the next backup.
                    RetentionMenu(retentionDays.value, !busy.value) { days -> retentionDays.value = days; backup.setRetention(days); backup.pruneCopies() }
                }
            SectionCard("Автоматические копии", AppIcons.clock) {
                    // The setting is saved before the local state and the confirmation text
                    // change.
                    AppToggle(automatic.value, !busy.value, { backup.setAutomatic(it); automatic.value = it; autoMessage.value = if (it) "Автоматические копии включены" else "Автоматические копии выключены" }, "Включить автоматические копии")
                    HintText("Приложение проверит, когда должна выполняться копия, и сохранит её при ближайшем запуске.")
                    autoMessage.value.takeIf { it.isNotBlank() }?.let { Text(it, color = p.muted) }
                }
        }
    if (restoreCandidate.value != null) {
        AppSheet(
            onDismiss = { restoreCandidate.value = null; restorePassword.value = "" },
            confirmButton = {
                Button(onClick = {
                    val copy = restoreCandidate.value ?: return@Button
                    restoreCandidate.value = null
                    busy.value = true; restoring.value = true; message.value = ""
                    backup.restore(copy, restorePassword.value, copiesLocal.value) { r ->
                        r.fold({ password.value = ""; repeated.value = ""; message.value = "Готово" }, { restoreError.value = it.message ?: "Не удалось восстановить копию" })
                        // The typed restore password is cleared after both success and failure.
                        restorePassword.value = ""
                        busy.value = false; restoring.value = false
                    }
                }) { Text("Восстановить") }
            },
            dismissButton = {
                TextButton(onClick = { restoreCandidate.value = null; restorePassword.value = "" }) { Text("Отмена") }
            },
            title = { Text("Восстановить данные?") },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // hasPassword means a password is already saved for this account, so the hint
                    // asks only for a different one.
                    HintText(if (hasPassword) "Если копия защищена другим паролем, введите его." else "Если копия защищена паролем, введите его.")
                    AppTextField(restorePassword.value, { restorePassword.value = it }, label = "Пароль копии", masked = true)
                }
            },
        )
    }
    // Both flags must be true. onDismiss and confirmButton are empty, so this sheet cannot be
    // closed by the user while a restore runs.
    if (restoring.value && busy.value) {
        AppSheet(
            onDismiss = {},
            confirmButton = {},
            title = { Text("Восстановление") },
            content = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) },
        )
    }
    // A restore failure gets its own sheet instead of the shared message line.
    restoreError.value?.let { error ->
        AppSheet(
            onDismiss = { restoreError.value = null },
            confirmButton = {
                TextButton(onClick = { restoreError.value = null }) { Text("Закрыть") }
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
    copies.value?.let { list ->
        PickerScreen(
            if (copiesLocal.value) "Копии в папке" else "Копии на Яндекс Диске",
            { copies.value = null },
            if (list.size > 8) "Поиск копии" else null,
        ) { query ->
            val found = list.filter { matchesSearch(query, it.title) }
            // An empty list says there are no copies. A non-empty list with no match says nothing
            // was found.
            if (found.isEmpty()) {
                pickerEmpty(this,
                    if (list.isEmpty()) {
                        if (copiesLocal.value) "В папке нет копий" else "На Яндекс Диске пока нет копий"
                    } else {
                        "Ничего не найдено"
                    }
                )
            }
            // Copies are keyed by id, so ids must be unique within one list; lazy lists reject
            // duplicate keys. Tapping a row closes the picker and opens the restore sheet with an
            // empty password.
            items(found, key = { it.id }) { copy ->
                Text(
                    copy.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { copies.value = null; restorePassword.value = ""; restoreCandidate.value = copy }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}
