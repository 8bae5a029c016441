/*
 * Shows a screen that removes this account's data from the phone in guarded steps: first a backup,
 * then a six-digit email code, then a confirmation sheet that calls confirmLocalDataWipe. All
 * state lives in remembered holders inside LocalDataWipeScreen and is passed to makeBackup,
 * saveCopy and sendCode, which set busy, call a backup or services method with a callback, and
 * write the result back into those holders. Enabled flags enforce the order: sending a code needs
 * backupDone, and the delete button also needs a challenge id and exactly six digits, with nothing
 * busy.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun LocalDataWipeScreen(email: String, onBack: () -> Unit) {
    val services = LocalAppServices.current
    val backup = services.backup
    val p = palette()
    val backupDone = remember { mutableStateOf(false) }
    // Three-way flag for step 1: null means no backup is running, true means a cloud backup is
    // running and false means a local one, which picks the progress text shown in the card.
    val backupBusyCloud = remember { mutableStateOf<Boolean?>(null) }
    val backupResult = remember { mutableStateOf<String?>(null) }
    val backupError = remember { mutableStateOf<String?>(null) }
    // Holds backup.preparedCopy() after a save attempt; a non-empty value means a copy exists that
    // still has to be saved as a file.
    val prepared = remember { mutableStateOf("") }
    // Challenge id returned by requestLocalDataWipe; it is later passed with the typed code to
    // confirmLocalDataWipe, and null keeps step 2 on the "send code" state.
    val challenge = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    // Seconds left before a new code may be requested; sendCode sets it to 60, and the resend
    // button is enabled only at zero.
    val resend = remember { mutableIntStateOf(0) }
    // Каждое уменьшение счётчика перезапускает эффект, пока он не дойдёт до нуля.
    LaunchedEffect(resend.intValue) {
        if (resend.intValue > 0) { delay(1000); resend.intValue -= 1 }
    }
    // Back navigation is blocked while a request is running, matching the disabled back link
    // below.
    PlatformBackHandler(!busy.value, onBack)
    // If usePassword throws, the screen assumes a password is used. When it reports false,
    // password becomes an empty string rather than null, so the backup buttons stay enabled
    // without a saved password.
    val backupPossible = runCatching { backup.usePassword() }.getOrDefault(true)
    // Read on every recomposition; a null result disables both backup buttons and shows the notice
    // about saving the password first.
    val password = if (backupPossible) backup.savedPassword() else ""
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        BackLink("Аккаунт", onBack, !busy.value)
        Text("Удалить данные с телефона", color = p.text, fontSize = if (largeUi) 25.sp else 23.sp, fontWeight = FontWeight.Bold)
        SectionCard("Что будет удалено", AppIcons.delete) {
            Text("Все наряды, клиники, врачи, прайс, операции, техники, финансы, счета, фото и файлы, а также настройки этого аккаунта на этом телефоне.", color = p.text, fontSize = 15.sp)
        }
        SectionCard("Что останется", AppIcons.check) {
            Text("Аккаунт, лицензия и подписка, а также уже сохранённые резервные копии на телефоне и Яндекс Диске. Из копии данные можно восстановить.", color = p.text, fontSize = 15.sp)
        }
        SectionCard("Шаг 1. Резервная копия", AppIcons.cloud) {
            val cloudBusy = backupBusyCloud.value
            if (cloudBusy != null) {
                Text(if (cloudBusy) "Создаём копию и загружаем на Яндекс Диск…" else "Создаём резервную копию…", color = p.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    if (cloudBusy)
                        "1. Собираем все данные и фото в один файл.\n2. Загружаем файл на Яндекс Диск. Это может занять несколько минут — не закрывайте приложение."
                    else if (backup.web)
                        "1. Собираем все данные и фото в один файл.\n2. Сохраните файл: на iPhone — «Поделиться» → «Сохранить в Файлы», на Android он попадёт в «Загрузки».\n3. Дождитесь сообщения «Копия создана»."
                    else "1. Собираем все данные и фото в один файл.\n2. Откроется окно Android: выберите папку, например «Загрузки», и нажмите «Сохранить».\n3. Дождитесь сообщения «Копия создана».",
                    color = p.text, fontSize = 14.sp, lineHeight = 20.sp,
                )
            } else if (backupDone.value) {
                // A blank description gives just "Копия создана." instead of a trailing colon with
                // nothing after it.
                val description = backupResult.value?.takeIf { it.isNotBlank() }
                NoticeBox("Копия создана" + (if (description != null) ": $description" else "."), false)
                HintText("Теперь можно перейти к шагу 2.")
            } else {
                HintText("Без свежей резервной копии удаление недоступно. Копия сохранит все наряды, клиники, финансы и фото, из неё всё можно вернуть.")
                // Trailing periods are trimmed so the error text and ". Попробуйте ещё раз." do
                // not produce a double period.
                backupError.value?.let { NoticeBox("Копия не создана: ${it.trimEnd('.')}. Попробуйте ещё раз.", true) }
                if (password == null) NoticeBox("Сначала сохраните пароль резервных копий в разделе «Ещё → Резервная копия».", true)
                // A prepared but unsaved copy replaces the "make copy" button with "save file", so
                // a second backup is not started while one is waiting to be saved.
                if (prepared.value.isNotEmpty()) {
                    NoticeBox("Копия готова, но ещё не сохранена. Нажмите «Сохранить файл».", false)
                    ActionButton("Сохранить файл", { saveCopy(backup, busy, backupError, prepared, backupDone, backupResult) }, Modifier.fillMaxWidth(), enabled = !busy.value)
                } else ActionButton("Сделать копию на телефон", { makeBackup(password, backup, busy, message, backupError, backupResult, backupBusyCloud, prepared, backupDone, false) }, Modifier.fillMaxWidth(), enabled = !busy.value && password != null)
                // If linked() throws, the account is treated as not linked and the cloud button is
                // hidden.
                if (runCatching { backup.linked() }.getOrDefault(false))
                    ActionButton("Сделать копию на Яндекс Диск", { makeBackup(password, backup, busy, message, backupError, backupResult, backupBusyCloud, prepared, backupDone, true) }, Modifier.fillMaxWidth(), false, enabled = !busy.value && password != null)
            }
        }
        SectionCard("Шаг 2. Код из письма", AppIcons.mail) {
            if (challenge.value == null) {
                HintText("Код придёт на почту аккаунта: ${email.ifBlank { "не указана" }}. Нужен интернет.")
                // The code can only be requested after step 1 has finished, so no challenge exists
                // without a fresh backup.
                ActionButton("Отправить код", { sendCode(services, busy, message, challenge, code, resend) }, Modifier.fillMaxWidth(), false, enabled = !busy.value && backupDone.value)
            } else {
                HintText("Код отправлен на $email. Введите 6 цифр. Код действует 10 минут.")
                OutlinedTextField(code.value, { value ->
                    code.value = value.filter { it in '0'..'9' }.take(6)
                    message.value = null
                }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, singleLine = true,
                    label = { Text("Код из письма") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    colors = fieldColors())
                TextButton({ sendCode(services, busy, message, challenge, code, resend) }, enabled = !busy.value && resend.intValue == 0) { Text(if (resend.intValue > 0) "Отправить новый код через ${resend.intValue} с" else "Отправить новый код") }
            }
        }
        message.value?.let { NoticeBox(it, true) }
        // Backup work has its own progress bar inside step 1, so this bar shows only for other
        // busy work such as sending a code or deleting.
        if (busy.value && backupBusyCloud.value == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Every step must be complete: backup done, challenge received, six digits typed, and no
        // request running.
        val ready = !busy.value && backupDone.value && challenge.value != null && code.value.length == 6
        Button({ confirm.value = true }, enabled = ready, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = p.error, contentColor = p.onPrimary),
        ) { Text("Удалить данные с телефона", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(8.dp))
    }
    // Dismissing the sheet is ignored while the wipe request is running, so its result still
    // reaches this state.
    if (confirm.value) AppSheet({ if (!busy.value) confirm.value = false },
        confirmButton = { TextButton({ val id = challenge.value ?: return@TextButton
            busy.value = true; message.value = null
            // On either result busy and the sheet are reset; on failure the error is shown in the
            // main message box, and on success this screen changes no further state.
            services.confirmLocalDataWipe(id, code.value) { out ->
                busy.value = false; confirm.value = false
                out.exceptionOrNull()?.let { message.value = it.message ?: "Не удалось удалить данные" }
            }
        }, enabled = !busy.value) { Text("Удалить окончательно", color = p.error) } },
        dismissButton = { TextButton({ confirm.value = false }, enabled = !busy.value) { Text("Отмена") } },
        title = { Text("Удалить данные с телефона?") },
        content = {
            Text("Данные этого аккаунта будут удалены с телефона без возможности отмены. Вернуть их можно только из резервной копии.", color = p.text)
        })
}

private fun makeBackup(
    password: String?,
    backup: BackupServices,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    backupError: MutableState<String?>,
    backupResult: MutableState<String?>,
    backupBusyCloud: MutableState<Boolean?>,
    prepared: MutableState<String>,
    backupDone: MutableState<Boolean>,
    cloud: Boolean,
) {
    // Both backup buttons are disabled when password is null, so this guard only covers a direct
    // call.
    password ?: return
    busy.value = true
    message.value = null
    backupError.value = null
    backupResult.value = null
    // Setting this before the call switches step 1 to the matching progress text until the
    // callback resets it to null.
    backupBusyCloud.value = cloud
    // Both creators share the same signature, taking the password and a result callback.
    val create = if (cloud) backup.cloudCreate else backup.localCreate
    create(password) { out ->
        busy.value = false
        backupBusyCloud.value = null
        if (out.isSuccess) {
            // A web local backup is not done yet: saveCopy runs next and sets busy again, and only
            // it can set backupDone.
            if (backup.web && !cloud) {
                // В веб-версии локальную копию ещё нужно сохранить файлом.
                saveCopy(backup, busy, backupError, prepared, backupDone, backupResult)
            } else {
                backupDone.value = true
                // If the description cannot be read, the result is an empty string, and step 1
                // then shows just "Копия создана.".
                backupResult.value = runCatching { backup.lastBackupDescription() }
                    .getOrDefault("").removePrefix("Последняя резервная копия: ")
            }
        }
        // Runs after the success branch, so a failure leaves backupDone untouched and shows the
        // error in step 1.
        out.exceptionOrNull()?.let { backupError.value = it.message ?: "Не удалось создать резервную копию" }
    }
}

/** Сохраняет подготовленную копию; пока она не сохранена, остаётся в preparedCopy. */
private fun saveCopy(
    backup: BackupServices,
    busy: MutableState<Boolean>,
    backupError: MutableState<String?>,
    prepared: MutableState<String>,
    backupDone: MutableState<Boolean>,
    backupResult: MutableState<String?>,
) {
    // Clearing the old error hides the failure notice while the save runs.
    busy.value = true
    backupError.value = null
    backup.savePrepared { out ->
        busy.value = false
        // Re-read after every attempt: if the copy is still prepared, step 1 keeps offering
        // "Сохранить файл".
        prepared.value = backup.preparedCopy()
        out.onSuccess { status ->
            if (prepared.value.isEmpty()) {
                // Success alone is not enough; the copy counts as done only once preparedCopy() is
                // empty. The status text becomes the description shown in step 1.
                backupDone.value = true
                backupResult.value = status
            }
        }
        out.exceptionOrNull()?.let { backupError.value = it.message ?: "Не удалось сохранить файл" }
    }
}

private fun sendCode(
    services: AppServices,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    challenge: MutableState<String?>,
    code: MutableState<String>,
    resend: MutableIntState,
) {
    // Busy disables both send buttons and the code field until the callback returns.
    busy.value = true
    message.value = null
    services.requestLocalDataWipe { out ->
        busy.value = false
        // A new challenge replaces any earlier one, the old typed code is cleared because it
        // belongs to the previous challenge, and the 60-second resend countdown starts.
        out.onSuccess { challenge.value = it; code.value = ""; resend.intValue = 60 }
        // A failure leaves any earlier challenge and code in place and shows the error in the main
        // message box.
        out.exceptionOrNull()?.let { message.value = it.message ?: "Не удалось отправить код" }
    }
}
