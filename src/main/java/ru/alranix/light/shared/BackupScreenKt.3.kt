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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Password section of the backup settings card: the password-use switch,
// the password fields with their visibility toggle, and the save, cancel
// and change buttons.
@Composable @Suppress("LongParameterList")
private fun ColumnScope.BackupSettingsSectionContent(
    service: BackupServices,
    hasSavedPassword: Boolean,
    usePassword: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
    repeated: MutableState<String>,
    editingPassword: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // These delegates write straight through to the caller's state, so field edits and button
    // actions here change state the caller owns.
    var usePasswordValue by usePassword
    var busyValue by busy
    var passwordValue by password
    var repeatedValue by repeated
    var editingPasswordValue by editingPassword
    // The lambda is handed the state holders rather than their values, so it reads and writes the
    // current state when toggled without being rebuilt. Only the plain values it captures are
    // remember keys.
    val onUsePasswordToggled = remember(this, service, hasSavedPassword) { { checked: Boolean ->
        onUsePasswordChanged(
            this,
            service,
            hasSavedPassword,
            usePassword,
            password,
            repeated,
            editingPassword,
            message,
            checked,
        ) }
    }
    // Every control in this section is disabled while busy is set, so the password cannot change
    // in the middle of an operation.
    SwitchRow(
        title = "Использовать пароль",
        checked = usePasswordValue,
        enabled = !busyValue,
        subtitle = "Без пароля копия не шифруется, но проверяется на целостность",
        onCheckedChange = onUsePasswordToggled,
    )
    // при отключении парольной защиты форма пароля не показывается
    if (usePasswordValue) {
        if (editingPasswordValue) {
            // This is remembered inside the editing branch, so it is dropped when editing ends.
            // Each new edit therefore starts with the password hidden.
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
            // This hint appears only when a saved password would be replaced.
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
                ActionButton(
                    text = "Сохранить пароль",
                    enabled = !busyValue,
                    modifier = Modifier.weight(1f),
                    onClick = remember(service) { {
                        onSavePassword(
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
            NoticeBox(
                text = "Пароль сохранён. Новые копии используют его автоматически.",
                isError = false,
            )
            // Clearing both fields means a new edit starts empty rather than showing text from an
            // earlier, abandoned edit.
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
