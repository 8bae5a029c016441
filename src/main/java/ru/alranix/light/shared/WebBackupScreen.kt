package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

private const val FROM_FILE = 0
private const val FROM_DISK = 1
private const val FROM_FOLDER = 2

@Suppress("FunctionName")
@Composable
fun WebBackupSettingsScreen(service: BackupServices) {
    val revision = service.revision
    var changes: MutableIntState = androidx.compose.runtime.remember { mutableIntStateOf(0) }
    // Re-read whenever the service reports a new revision or a section bumps `changes`. The
    // sections get `changes` so they can force these remembered values to refresh after an action.
    val linked = remember(service, revision, changes.intValue) { service.linked() }
    val hasSavedPassword = remember(service, revision, changes.intValue) { service.savedPassword() != null }
    var password: MutableState<String> = remember { mutableStateOf("") }
    var repeated: MutableState<String> = remember { mutableStateOf("") }
    // Seeded only on first composition. A password saved later does not switch this back; only the
    // sections that receive `editingPassword` change it.
    var editingPassword: MutableState<Boolean> = remember { mutableStateOf(!hasSavedPassword) }
    // If the service throws, password protection is assumed on rather than silently off.
    var usePassword: MutableState<Boolean> = remember { mutableStateOf(kotlin.runCatching { service.usePassword() }.getOrDefault(true)) }
    var restorePassword: MutableState<String> = remember { mutableStateOf("") }
    var busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    var restoring: MutableState<Boolean> = remember { mutableStateOf(false) }
    var message: MutableState<String> = remember { mutableStateOf("") }
    var messageIsError: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Keyed on revision only, so bumping `changes` keeps the current prepared copy.
    var prepared = remember(service, revision) { mutableStateOf(service.preparedCopy()) }
    var chosen: MutableState<Pair<CloudBackup, Int>?> = remember { mutableStateOf(null) }
    var copies: MutableState<List<CloudBackup>?> = remember { mutableStateOf(null) }
    var copiesInFolder: MutableState<Boolean> = remember { mutableStateOf(false) }
    val folder = service.folder
    val folderName = remember(service, revision, changes.intValue) { folder?.name() ?: "" }
    var folderAccess: MutableState<String> = remember { mutableStateOf("none") }
    // Restarts on folder, name, revision or `changes`. Until the callback reports, the access text
    // stays "none".
    LaunchedEffect(folder, folderName, revision, changes.intValue) {
        folder?.access { access ->
            folderAccess.value = access
        }
    }
    var restoreError: MutableState<String?> = remember { mutableStateOf(null) }
    val lastDescription = remember(service, revision, changes.intValue) { service.lastBackupDescription() }
    val status = remember(service, revision, changes.intValue) { service.backupStatusDescription() }
    // These three are keyed on revision, not `changes`, so edits made in the sections survive
    // local refreshes and are replaced only when the service revision moves. Failed reads fall
    // back to the default choice, 30 and default automatic options.
    val photos: MutableState<PhotoBackupChoice> = remember(service, revision) { mutableStateOf(kotlin.runCatching { service.photos() }.getOrDefault(PhotoBackupChoice())) }
    val retention: MutableState<Int> = remember(service, revision) { mutableStateOf(kotlin.runCatching { service.retention() }.getOrDefault(30)) }
    var autoOptions: MutableState<AutomaticBackupOptions> = remember(service, revision) { mutableStateOf(kotlin.runCatching { service.automatic() }.getOrDefault(AutomaticBackupOptions())) }
    val automatic = autoOptions.value.enabled
    // Null both when there is no status and when reading it throws.
    val failure = remember(service, revision, changes.intValue) { kotlin.runCatching { service.status()?.failure }.getOrNull() }
    val p = palette()
    // Блоки настроек — отдельные карточки. Раздел «Восстановить данные»
    // отображается всегда.
    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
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
                // Counts explicit line breaks only. A single long line that wraps past two lines
                // gets no "Ещё" link. Once expanded, the text stays expanded.
                if (!lastBackupExpanded && lastDescription.lineSequence().count() > 2) {
                    Text(
                        text = "Ещё",
                        color = p.muted,
                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                        modifier = androidx.compose.ui.Modifier.padding(top = 2.dp).clickable { lastBackupExpanded = true },
                    )
                }
            }
        }
        // Shown with error styling unless the text equals this exact phrase, so rewording the
        // connected status in the service turns it into an error notice.
        if (status.isNotBlank()) NoticeBox(status, status != "Яндекс Диск подключён")
        if (busy.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                LinearProgressIndicator(modifier = androidx.compose.ui.Modifier.fillMaxWidth())
                HintText("Подождите, операция выполняется…")
            }
        }
        if (message.value.isNotBlank()) {
            NoticeBox(message.value, messageIsError.value)
        }
        SectionCard("Сохранить копию", AppIcons.cloud) {
            BackupActions(linked, service, prepared, busy, message, messageIsError, usePassword, changes, editingPassword, password, repeated)
        }
        SectionCard("Защита копии", AppIcons.lock) {
            PasswordRow(service, hasSavedPassword, usePassword, busy, password, repeated, editingPassword, message, messageIsError, changes)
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
    if (pair != null) {
        val copy = pair.first
        val from = pair.second
        // Both dismiss paths also clear the typed password, so it never carries over to the next
        // chosen copy.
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
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                ) {
                    Text("Все текущие данные будут заменены данными из копии «" + copy.title + "». Продолжить?")
                    OutlinedTextField(
                        value = restorePassword.value,
                        onValueChange = { restorePassword.value = it },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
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
    // Shown only while a restore is running, not for other busy operations. The empty `onDismiss`
    // keeps it from being closed by the user.
    if (restoring.value && busy.value) {
        AppSheet(
            onDismiss = {},
            confirmButton = {},
            title = { Text("Восстановление") },
            content = { CircularProgressIndicator() },
        )
    }
    val error = restoreError.value
    // A non-null `restoreError` alone opens this sheet. Clearing it is the only way to close it.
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
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                ) {
                    NoticeBox(error, true)
                    Text("Текущие данные не изменились.")
                }
            },
        )
    }
    // Выбор копии для восстановления, с поиском.
    val list = copies.value
    // A non-null list opens the picker. Setting `copies` to null closes it.
    if (list != null) {
        val title = if (copiesInFolder.value) "Копии в папке" else "Копии на Яндекс Диске"
        // The search field appears only with more than 8 copies. For example, 9 copies show it and
        // 8 do not.
        val searchHint = if (list.size > 8) "Поиск копии" else null
        PickerScreen(title, { copies.value = null }, searchHint) { query: String ->
            val found = list.filter { matchesSearch(query, it.title) }
            if (found.isEmpty()) {
                // Tells apart an empty source, worded per folder or disk, from a search with no
                // matches.
                val text = if (list.isEmpty()) if (copiesInFolder.value) "В папке нет копий" else "На Яндекс Диске пока нет копий" else "Ничего не найдено"
                pickerEmpty(this, text)
            }
            // Ids must be unique within the list, since lazy list items reject duplicate keys.
            items(found, key = { it.id }) { item ->
                CopyPickerItem(item, copies, restorePassword, copiesInFolder, chosen)
            }
        }
    }
}
