package ru.alranix.light.shared

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Блок согласий на рассылку: загружает текущие согласия и сохраняет изменения.
 * При ошибке сохранения возвращает прежние значения.
 */
@Composable
fun AccountConsentFields() {
    val api = LocalAppServices.current

    var consents by remember { mutableStateOf<MailingConsents?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun load() {
        busy = true; error = null
        api.loadConsents { r ->
            busy = false
            r.onSuccess { consents = it }
                .onFailure { error = it.message ?: "Не удалось загрузить" }
        }
    }

    LaunchedEffect(api) { load() }

    val current = consents
    // Null means not yet loaded: show progress or a retry, never the fields.
    if (current == null) {
        if (busy) HintText("Загрузка…") else {
            error?.let { NoticeBox(it, isError = true) }
            TextButton(onClick = { load() }) { }
        }
        return
    }

    fun save(next: MailingConsents) {
        busy = true; error = null
        // Snapshot taken before the optimistic update, so a failed save can restore exactly what
        // was shown.
        val previous = current
        // Optimistic update: the new values show at once, before the server answers.
        consents = next
        api.saveConsents(next) { r ->
            busy = false
            // The server's answer replaces the optimistic value.
            r.onSuccess { consents = it }
                .onFailure { consents = previous; error = it.message ?: "Не удалось сохранить" }
        }
    }

    // Editing is disabled while a request is running.
    MailingConsentFields(consents = current, enabled = !busy, onChange = { save(it) })
    error?.let { NoticeBox(it, isError = true) }
}
