/*
 * Composable sheet that deletes the account in two stages, switched by whether a challenge id has
 * been received. In the first stage it shows warnings, and its confirm button asks the app
 * services for a deletion code. A successful request stores the returned challenge id, which moves
 * the sheet to the second stage. There the user enters a six-digit code, which is sent with that
 * id to the confirmation call, and onDeleted runs on success. While a request is pending, a busy
 * flag disables the controls and blocks dismissal, and a countdown limits how often a new code can
 * be requested.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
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

/**
 * Two-step account deletion: explicit consent, then confirmation with a six-digit code sent to [email].
 */
@Composable
fun AccountDeletionDialog(email: String, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val services = LocalAppServices.current
    var challengeId by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Seconds left before another code may be requested; zero means a resend is allowed.
    var resendWait by remember { mutableIntStateOf(0) }

    // The effect restarts whenever resendWait changes, so decrementing it here schedules the next
    // tick: from 60 it drops once per second until 0, where the effect does nothing and the
    // countdown stops.
    LaunchedEffect(resendWait) { if (resendWait > 0) { delay(1_000); resendWait -= 1 } }
    fun sendCode() {
        busy = true; error = null
        services.requestAccountDeletion { result ->
            busy = false
            // On success the challenge id is stored, any earlier code entry is cleared and a
            // 60-second resend cooldown starts. On failure a fixed message is used when the
            // exception has none.
            result.onSuccess { challengeId = it; code = ""; resendWait = 60 }
                .onFailure { error = it.message ?: "Не удалось отправить код" }
        }
    }
    fun confirmDelete() {
        // Without a challenge id there is nothing to confirm, so the call returns without changing
        // any state.
        val id = challengeId ?: return
        busy = true; error = null
        services.confirmAccountDeletion(id, code) { result ->
            busy = false
            result.onSuccess { onDeleted() }
                .onFailure { error = it.message ?: "Не удалось удалить аккаунт" }
        }
    }

    // Dismissing by gesture is ignored while busy. The confirm button is always enabled in the
    // first stage when not busy, but in the second only once the code has exactly six digits.
    AppSheet(
        onDismiss = { if (!busy) onDismiss() },
        title = {
            Text(
                if (challengeId == null) "Удалить аккаунт?"
                else "Подтвердите удаление"
            )
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (challengeId == null) {
                    Text(
                        "Вы действительно желаете удалить аккаунт? Это удалит все ваши данные без " +
                            "возможности восстановления."
                    )
                    Text(
                        "Ранее сохранённые вами резервные копии остаются у вас. " +
                            "Обезличенная история платежей и технический журнал сохраняются.",
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        "Код удаления отправлен на почтовый ящик $email. " +
                            "Введите 6 цифр для окончательного удаления. Код действует 10 минут."
                    )
                    // Input keeps only digits and is cut to six, so pasting "12a3456789" gives
                    // "123456". Any edit also clears the shown error.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter { c -> c in '0'..'9' }.take(6); error = null },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Код подтверждения") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    // Resending reuses sendCode, which replaces the challenge id and restarts the
                    // cooldown.
                    TextButton(onClick = ::sendCode, enabled = !busy && resendWait == 0) {
                        Text(
                            if (resendWait > 0) "Повторить через $resendWait с"
                            else "Отправить новый код"
                        )
                    }
                }
                // Errors from either request are shown here in both stages until the next request
                // or edit clears them.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (challengeId == null) sendCode() else confirmDelete() },
                enabled = !busy && (challengeId == null || code.length == 6)
            ) {
                Text(
                    if (challengeId == null) "Да, отправить код" else "Удалить окончательно",
                    color = MaterialTheme.colorScheme.error
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") }
        }
    )
}
