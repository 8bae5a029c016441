/*
 * Shows a sheet that takes the user through a two-step password change: first an emailed code is
 * requested, then that six-digit code is submitted with a new password and its confirmation. The
 * sheet draws nothing unless the passwordChange service, its notice, the enabled flag and the
 * service's dialogVisible flag are all present and set. All form state lives in remembered locals,
 * and the main button calls sendCode until a code has been sent and change after that. The
 * requestCode and complete callbacks clear the busy flag and show any failure message, and a
 * coroutine counts down a 60-second resend cooldown.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

const val PASSWORD_CHANGE_WRITE_HINT =
    "Только просмотр: сервер требует сменить пароль. Нажмите «Сменить пароль» вверху экрана."

@Composable
fun PasswordChangeDialog(enabled: Boolean) {
    val services = LocalAppServices.current.passwordChange ?: return
    val notice = services.notice
    // The remember calls below run only after this return, so hiding the sheet drops their state
    // and reopening it starts again at the send-code step.
    if (!enabled || notice == null || !services.dialogVisible) return
    var codeSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var resendSeconds by remember { mutableIntStateOf(0) }
    // Counts down the resend cooldown once per second while it is running.
    LaunchedEffect(resendSeconds > 0) {
        while (resendSeconds > 0) {
            delay(1000)
            resendSeconds -= 1
        }
    }

    // Both outcomes clear busy. A success moves the sheet to the code step, empties any earlier
    // code and starts the cooldown. A failure leaves codeSent unchanged, so a resend that fails
    // keeps the fields already typed.
    fun sendCode() {
        busy = true
        message = null
        services.requestCode { result ->
            busy = false
            if (result.isSuccess) {
                codeSent = true
                code = ""
                resendSeconds = 60
            }
            result.exceptionOrNull()?.let { message = it.message ?: "Не удалось отправить код" }
        }
    }

    // The checks run in order and only the first problem is reported. For example, "abc" confirmed
    // as "xyz" shows the length error, not the mismatch.
    fun change() {
        message = when {
            password.length < 8 -> "Пароль должен быть не короче 8 символов."
            password != confirmation -> "Пароли не совпадают."
            else -> null
        }
        if (message != null) return
        busy = true
        // Only failure is handled here. A success changes no local state, and busy is simply
        // cleared.
        services.complete(code, password) { result ->
            busy = false
            result.exceptionOrNull()?.let { message = it.message ?: "Не удалось сменить пароль" }
        }
    }

    AppSheet(
        onDismiss = { if (!busy) services.dialogVisible = false },
        confirmButton = {
            Button(
                { if (codeSent) change() else sendCode() },
                enabled = !busy && (!codeSent || code.length == 6),
            ) {
                Text(
                    when {
                        busy -> "Подождите…"
                        codeSent -> "Сохранить новый пароль"
                        else -> "Сменить пароль"
                    }
                )
            }
        },
        dismissButton = {
            TextButton({ services.dialogVisible = false }, enabled = !busy) {
                Text("Закрыть")
            }
        },
        title = { Text("Смена пароля") },
        content = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank notice still opens the sheet, because only null stops it above. The
                // notice text is just not drawn.
                if (notice.isNotBlank()) Text(notice, color = palette().text)
                HintText(
                    "Пока пароль не сменён, данные на телефоне доступны только для просмотра. Смена " +
                        "подтверждается кодом из письма на почту аккаунта."
                )
                if (codeSent) {
                    Text(
                        "Код отправлен на почту аккаунта. Он действует 10 минут, доступно пять попыток.",
                        color = palette().text,
                    )
                    OutlinedTextField(
                        code,
                        {
                            // Non-digits are dropped before the cap is applied, so pasting
                            // "12-34-567" yields "123456". Any edit clears the shown error.
                            code = it.filter { c -> c in '0'..'9' }.take(6)
                            message = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Код из письма") },
                        placeholder = { Text("6 цифр") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                    OutlinedTextField(
                        password,
                        {
                            password = it
                            message = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Новый пароль") },
                        placeholder = { Text("Не короче 8 символов") },
                        trailingIcon = {
                            IconButton({ showPassword = !showPassword }) {
                                // The icon names the action a tap will perform. The same
                                // showPassword flag also unmasks the confirmation field.
                                Icon(
                                    if (showPassword) AppIcons.visibilityOff else AppIcons.visibility,
                                    if (showPassword) "Скрыть пароль" else "Показать пароль",
                                )
                            }
                        },
                        visualTransformation = if (showPassword) VisualTransformation.None else
                            PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                    OutlinedTextField(
                        confirmation,
                        {
                            confirmation = it
                            message = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Повторите пароль") },
                        visualTransformation = if (showPassword) VisualTransformation.None else
                            PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        colors = fieldColors(),
                    )
                    // A resend stays disabled until the countdown reaches zero. A successful
                    // resend empties the code field and restarts the 60-second cooldown, while the
                    // password fields keep their contents.
                    TextButton({ sendCode() }, enabled = !busy && resendSeconds == 0) {
                        Text(if (resendSeconds > 0) "Отправить снова через $resendSeconds с" else
                            "Отправить код снова")
                    }
                }
                // One slot serves both local validation errors and server failures, and it is
                // cleared whenever any field is edited.
                message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        scrollable = false,
    )
}
