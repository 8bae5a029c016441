package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.privacyCard(
    hasPassword: Boolean,
    usePassword: Boolean,
    password: String,
    repeated: String,
    busy: Boolean,
    service: BackupServices,
    editingPassword: Boolean,
    message: String,
    setUsePassword: (Boolean) -> Unit,
    setPassword: (String) -> Unit,
    setRepeated: (String) -> Unit,
    setEditingPassword: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) = SectionCard("Приватность") {
    Text("Пароль шифрует копии и защищает действия в приложении", color = muted, fontSize = 12.sp)

    // A saved password shows only the change and delete buttons; in every other state the switch
    // and the entry form are shown instead.
    if (hasPassword && !editingPassword) {
        // This state lives only in this branch, so an open delete dialog is dropped once editing
        // starts.
        var deleteConfirm by remember { mutableStateOf(false) }
        Text("Пароль на копии: установлен", fontWeight = FontWeight.Bold)
        ActionButton("Изменить пароль", { setEditingPassword(true) }, Modifier.fillMaxWidth(), false, !busy)
        ActionButton("Удалить пароль", { deleteConfirm = true }, Modifier.fillMaxWidth(), false, !busy)
        if (deleteConfirm) {
            ConfirmDialog(
                text = "Удалить пароль и отключить защиту приложения?",
                onConfirm = {
                    deleteConfirm = false
                    runCatching { service.clearPasswordAndProtection() }
                        .onSuccess {
                            // The UI is reset only after the service call succeeds; on failure the
                            // fields keep their values and the error is shown as the message.
                            setUsePassword(false)
                            setPassword("")
                            setRepeated("")
                            setEditingPassword(false)
                        }
                        .onFailure { setMessage(it.message ?: "Не удалось удалить пароль") }
                },
                onDismiss = { deleteConfirm = false },
            )
        }
    } else {
        SwitchRow(
            "Защищать копии паролем",
            usePassword,
            !busy,
            subtitle = "Включите, чтобы обязательно задать пароль",
        ) { enabled ->
            setUsePasswordAndReset(service, enabled, setUsePassword, setPassword, setRepeated, setEditingPassword, setMessage, hasPassword)
        }

        // The form also shows while editing, even when the switch is off.
        if (usePassword || editingPassword) {
            // One visibility flag drives both fields, so the repeat field follows the toggle on
            // the first field.
            var passwordVisible by remember { mutableStateOf(false) }
            Text("Пароль на копии: ${if (hasPassword) "установлен" else "не установлен"}", fontWeight = FontWeight.Bold)
            if (!hasPassword) Text("Пароль шифрует резервные копии и защищает действия в приложении", color = muted, fontSize = 12.sp)
            OutlinedTextField(
                value = password,
                onValueChange = setPassword,
                label = { Text(if (hasPassword) "Новый пароль" else "Придумайте пароль") },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                trailingIcon = { TextButton({ passwordVisible = !passwordVisible }) { Text(if (passwordVisible) "Скрыть" else "Показать") } },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = repeated,
                onValueChange = setRepeated,
                label = { Text("Повторить пароль") },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            ActionButton("Сохранить пароль", { savePassword(service, password, repeated, setMessage, setPassword, setRepeated, setBusy, setEditingPassword) }, Modifier.fillMaxWidth(), false, !busy)
            if (hasPassword) {
                // Cancel is offered only with a saved password. It turns the switch back on
                // because that password is still in force, and it clears the typed values.
                ActionButton("Отмена", { setUsePassword(true); setPassword(""); setRepeated(""); setEditingPassword(false) }, Modifier.fillMaxWidth(), false, !busy)
            }
        }

        // This appears only while the switch is on but no password has been saved yet.
        if (usePassword && !hasPassword && !editingPassword) {
            ActionButton("Завершить", { setUsePassword(true); setPassword(""); setRepeated(""); setEditingPassword(true) }, Modifier.fillMaxWidth(), false, !busy)
        }
    }
}

private fun setUsePasswordAndReset(
    service: BackupServices,
    newValue: Boolean,
    setUsePassword: (Boolean) -> Unit,
    setPassword: (String) -> Unit,
    setRepeated: (String) -> Unit,
    setEditingPassword: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    hasSavedPassword: Boolean,
) {
    // The service is called first, so the switch and fields stay as they were if saving the
    // setting throws.
    val result = runCatching { service.setUsePassword(newValue) }
    if (result.isSuccess) {
        setUsePassword(newValue)
        setPassword("")
        setRepeated("")
        // Без сохранённого пароля сразу открываем ввод нового.
        setEditingPassword(!hasSavedPassword)
    }
    // An exception without a message falls back to a fixed text.
    result.exceptionOrNull()?.let { setMessage(it.message ?: "Не удалось сохранить настройку защиты") }
}

@Composable
private fun ColumnScope.restoreOptions(
    service: BackupServices,
    yandexConnected: Boolean,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    setLocalEntries: (List<String>) -> Unit,
    setCloudEntries: (List<String>) -> Unit,
) {
    HintText(
        "Восстановление заменяет текущие данные аккаунта. Перед восстановлением сохраните свежую копию. Копии старых версий поддерживаются в новых версиях приложения.",
    )

    ActionButton(
        "Из папки на телефоне",
        { listCopies(service, busy, setBusy, setMessage, setLocalEntries, setCloudEntries, local = true) },
        Modifier.fillMaxWidth(),
        false,
        !busy,
    )

    // The cloud list stays disabled until the disk is connected, and a hint below explains why.
    ActionButton(
        "С Яндекс Диска",
        { listCopies(service, busy, setBusy, setMessage, setLocalEntries, setCloudEntries, local = false) },
        Modifier.fillMaxWidth(),
        false,
        !busy && yandexConnected,
    )

    HintText(
        "Фото берутся с телефона, а которых нет — из папки «photos» того же места, откуда копия.",
    )

    if (!yandexConnected) {
        HintText("Для восстановления из облака подключите Яндекс Диск.")
    }
}

@Composable
private fun ColumnScope.photoOptions(
    photoBackupChoice: PhotoBackupChoice,
    busy: Boolean,
    savePhotos: (PhotoBackupChoice) -> Unit,
) {
    // The switch works on a copy of the choice, so the year setting is kept when photos are turned
    // off.
    val saveChoice = photoBackupChoice.enabled
    SwitchRow(
        title = "Сохранять фото",
        checked = saveChoice,
        enabled = !busy,
        subtitle = "Выключено — новые фото в копию не добавляются, уже сохранённые остаются",
    ) { enabled ->
        savePhotos(photoBackupChoice.copy(enabled = enabled))
    }

    // The year filter only matters when photos are saved, so it is hidden otherwise.
    if (photoBackupChoice.enabled) {
        // Toggling this copies the choice and keeps enabled as true.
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
