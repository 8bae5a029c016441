/*
 * Shows a sheet that confirms one of two account actions with a code sent to the account's email:
 * recovering write rights for this installation, or releasing the license when `release` is true.
 * The first press of the confirm button calls `send`, which asks `services` for a challenge. On
 * success the challenge is stored, the code field appears and a 60-second resend cooldown starts.
 * Once six digits are typed, the confirm button passes the challenge and code to the matching
 * confirm operation and closes the sheet on success. The `busy` flag is set for each pending
 * request and blocks every button and dismissal until its callback runs.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun InstallationRecoveryDialog(
    services: AppServices,
    onClose: () -> Unit,
    release: Boolean = false,
) {
    var challenge by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var resendSeconds by remember { mutableIntStateOf(0) }
    // The effect is keyed on this flag rather than on the seconds, so it starts once when the
    // count becomes positive instead of on every tick. For example, setting 60 starts one loop
    // that runs sixty times; at 0 the key changes and the new effect's loop does not run.
    val resendActive = resendSeconds > 0
    // Counts the resend cooldown down once per second
    LaunchedEffect(resendActive) {
        while (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }
    // Used both for the first request and for resends; each success replaces the challenge and
    // clears the typed code, so a new code is always checked against the newest challenge.
    val send: () -> Unit = {
        busy = true
        error = null
        val operation = if (release) services.requestLicenseRelease else services.requestInstallationRecovery
        operation { result ->
            busy = false
            result.onSuccess {
                challenge = it
                code = ""
                resendSeconds = 60
            }
            // A failure leaves any earlier challenge in place, so after a failed resend the code
            // field stays visible.
            result.onFailure { error = it.message ?: "Не удалось отправить код" }
        }
    }
    AppSheet(
        title = {
            Text(
                if (release) "Перенести лицензию на другое устройство"
                else "Восстановить право записи"
            )
        },
        onDismiss = { if (!busy) onClose() },
        scrollable = false,
        content = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (release) {
                        "После подтверждения кодом из почты текущая установка потеряет право создавать и изменять документы. Войдите в тот же аккаунт на другом телефоне, чтобы занять освобождённое место. Данные остаются здесь для просмотра; перенесите их резервной копией. Обычный перенос доступен раз в 30 дней, с паузой 24 часа. Сначала сохраните свежую резервную копию."
                    } else {
                        "Если вы переустановили приложение на том же телефоне, подтвердите восстановление кодом из почты аккаунта. Существующее разрешение будет перенесено на эту установку; старая установка потеряет право записи при проверке сервера."
                    }
                )
                // The code field and the resend button appear only after a challenge has been
                // received.
                if (challenge != null) {
                    Text("Код отправлен на почту аккаунта. Он действует 10 минут; доступно пять попыток.")
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter { digit -> digit in '0'..'9' }.take(6); error = null },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Код из 6 цифр") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    TextButton(
                        onClick = send,
                        enabled = !busy && resendSeconds == 0,
                    ) {
                        Text(
                            if (resendSeconds > 0) "Отправить снова через $resendSeconds с"
                            else "Отправить код снова"
                        )
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Отмена") }
        },
        confirmButton = {
            Button(
                enabled = !busy && (challenge == null || code.length == 6),
                onClick = {
                    val currentChallenge = challenge
                    if (currentChallenge == null) {
                        send()
                    } else {
                        busy = true
                        error = null
                        val operation = if (release) services.confirmLicenseRelease else services.confirmInstallationRecovery
                        // On failure the challenge and typed code are kept, so the user can
                        // correct the digits or request a new code.
                        operation(currentChallenge, code) { result ->
                            busy = false
                            result.onSuccess {
                                code = ""
                                onClose()
                            }
                            result.onFailure {
                                error = it.message ?: "Не удалось восстановить доступ"
                            }
                        }
                    }
                },
            ) {
                Text(
                    when {
                        // The busy check comes first, so a pending request shows the waiting label
                        // at either step.
                        busy -> "Подождите…"
                        challenge == null -> "Отправить код"
                        release -> "Подтвердить перенос"
                        else -> "Подтвердить и восстановить"
                    }
                )
            }
        },
    )
}
