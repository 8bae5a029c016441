package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Password block of the web backup settings screen, shown inside its section card:
// the "use password" switch, the password entry fields and the related buttons.

@Composable
private fun ColumnScope.PasswordSettingsSection(
    service: BackupServices,
    hasSavedPassword: Boolean,
    usePassword: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    editingPassword: MutableState<Boolean>,
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    changes: MutableIntState,
) {
    SwitchRow(
        title = "Использовать пароль",
        checked = isUsePassword(usePassword),
        enabled = !isBusy(busy),
        subtitle = "Без пароля копия не шифруется, но проверяется на целостность",
    ) { value ->
        runCatching { service.setUsePassword(value) }
            .onSuccess {
                // Local state changes only after the service accepts the setting, so on failure
                // the switch keeps showing the previous value.
                setUsePassword(usePassword, value)
                // Typed entries are cleared on every toggle so text from an earlier edit never
                // reappears.
                setPassword(password, "")
                setRepeated(repeated, "")
                // Entry fields open at once when the service has no saved password; otherwise the
                // saved-password notice is shown.
                setEditingPassword(editingPassword, service.savedPassword() == null)
            }
            .onFailure { say(message, messageIsError, it.message ?: "Не удалось сохранить настройку защиты", true) }
    }
    if (isUsePassword(usePassword)) {
        if (isEditingPassword(editingPassword)) {
            // Declared inside the editing branch, so visibility resets to hidden each time editing
            // is reopened. One flag serves both fields.
            val passwordVisible = remember { mutableStateOf(false) }
            OutlinedTextField(
                value = getPassword(password),
                onValueChange = { setPassword(password, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy(busy),
                label = { Text("Пароль") },
                trailingIcon = {
                    IconButton(onClick = { setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible)) }) {
                        // The icon toggles the shared flag, so showing or hiding one field does
                        // the same to the repeat field.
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
                enabled = !isBusy(busy),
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
            // The note about earlier copies keeping their password applies only when a password is
            // being replaced.
            if (hasSavedPassword) {
                HintText("Новый пароль используется для следующих копий. У прежних копий остаётся прежний пароль.")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel appears only with a saved password. Otherwise leaving edit mode would
                // show the "password saved" notice with none stored.
                if (hasSavedPassword) {
                    ActionButton(
                        "Отмена",
                        {
                            // Cancel discards the typed entries as well as closing the fields.
                            setEditingPassword(editingPassword, false)
                            setPassword(password, "")
                            setRepeated(repeated, "")
                        },
                        Modifier.weight(1f),
                        false,
                        !isBusy(busy),
                    )
                }
                ActionButton(
                    "Сохранить пароль",
                    { savePassword(service, password, message, messageIsError, repeated, busy, editingPassword, changes) },
                    modifier = Modifier.weight(1f),
                    enabled = !isBusy(busy),
                )
            }
        } else {
            NoticeBox(
                "Пароль сохранён. Новые копии используют его автоматически.",
            )
            ActionButton(
                "Изменить пароль",
                {
                    setEditingPassword(editingPassword, true)
                    // A change always starts from empty fields; the saved password is never loaded
                    // into them.
                    setPassword(password, "")
                    setRepeated(repeated, "")
                },
                Modifier.fillMaxWidth(),
                false,
                !isBusy(busy),
            )
        }
    }
}

private fun isPasswordVisible(passwordVisible: MutableState<Boolean>): Boolean {
    return passwordVisible.value
}

private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, value: Boolean) {
    passwordVisible.value = value
}
