package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

// Restore confirmation content: warning and an optional password for the selected copy.
@Composable
private fun backupSettingsConfirmContent(
    restorePassword: MutableState<String>,
    hasSavedPassword: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Текущие данные аккаунта будут заменены данными резервной копии. Продолжить?")
        val value = readRestorePassword(restorePassword)
        OutlinedTextField(
            value = value,
            onValueChange = { writeRestorePassword(restorePassword, it) },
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
    action: MutableState<String?>,
    restorePassword: MutableState<String>,
    copiesLocal: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    restoring: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    password: MutableState<String>,
    repeated: MutableState<String>
) {
    val onClick = remember(service) {
        {
            // Both values are read before being cleared below, so the restore still gets the
            // chosen copy and password.
            val selectedAction = readAction(action)
            val typedPassword = readRestorePassword(restorePassword)
            // Clearing the choice first closes the confirmation before the restore starts.
            writeAction(action, null)
            writeRestorePassword(restorePassword, "")
            if (selectedAction != null) {
                val restore0: (String, (String) -> Unit) -> Unit =
                    { p, done ->
                        (if (readCopiesLocal(copiesLocal))
                            service.localRestore else service.cloudRestore)
                            .invoke(selectedAction, p, done)
                    }
                restore(
                    busy,
                    restoring,
                    message,
                    service,
                    error,
                    password,
                    repeated,
                    restore0,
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
    action: MutableState<String?>,
    restorePassword: MutableState<String>
) {
    val onClick = remember {
        {
            writeAction(action, null)
            writeRestorePassword(restorePassword, "")
        }
    }
    TextButton(onClick = onClick) { Text("Отмена") }
}

fun backupCountTitle(count: Int): String {
    return "$count последних копий"
}

fun backupFolderLabel(folder: String): String {
    // Takes the part between "/tree/" and "/document/"; a folder string without "/tree/" is
    // returned unchanged.
    val encoded = folder.substringAfter("/tree/", "").substringBefore("/document/")
    if (encoded.isEmpty()) return folder
    // An unreadable escape yields null, so the raw folder string is shown instead.
    val path = percentDecode(encoded) ?: return folder
    // Example: "primary%3ADocs%2FBak" decodes to "primary:Docs/Bak" and gives "Память телефона ›
    // Docs › Bak". Without a colon, the whole path is the volume and no folder part follows.
    val volume = path.substringBefore(':', path)
    val file = path.substringAfter(':', "").trim('/').replace("/", " › ")
    val start = when {
        volume == "primary" -> "Память телефона"
        volume == "home" -> "Документы"
        // Volume ids of the form XXXX-XXXX (hex digits) are labelled as a memory card.
        Regex("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}").matches(volume) -> "Карта памяти"
        else -> volume
    }
    return if (file.isEmpty()) start else "$start › $file"
}

private fun percentDecode(value: String): String? {
    val bytes = ArrayList<Byte>(value.length)
    var i = 0
    while (i < value.length) {
        if (value[i] == '%') {
            // An escape needs two more characters; a trailing "%" or "%A" returns null.
            if (i + 2 >= value.length) return null
            val byte = value.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
            bytes.add(byte.toByte())
            i += 3
        } else {
            // Literal characters are added as UTF-8 bytes, so they join escaped bytes into one
            // byte sequence before decoding.
            bytes.addAll(value[i].toString().encodeToByteArray().toList())
            i++
        }
    }
    return bytes.toByteArray().decodeToString()
}
