package ru.alranix.light.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank
import kotlin.text.isWhitespace

private val supportMessageLimit = 3600

@Composable
private fun ColumnScope.supportFormContent(
    palette: AppPalette,
    api: AppServices,
    requestKey: MutableState<String>,
    topic: MutableState<String>,
    sending: MutableState<Boolean>,
    body: MutableState<String>,
    contactMethod: MutableState<String>,
    contactPhone: MutableState<String>,
    contactEmail: MutableState<String>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SupportMessage>>,
) {
    ChoiceField(
        label = "Тема сообщения *",
        value = topic.value,
        options = supportTopics,
        enabled = !sending.value,
        onSelected = { value -> topic.value = value },
    )
    OutlinedTextField(
        value = body.value,
        onValueChange = { value -> body.value = value.take(supportMessageLimit) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !sending.value,
        label = {
            Text(
                "Опишите проблему *",
                modifier = Modifier.semantics { contentDescription = "Опишите проблему" },
            )
        },
        minLines = 4,
        colors = fieldColors(),
    )
    ChoiceField(
        label = "Как с вами связаться *",
        value = contactMethod.value,
        options = supportContactMethods,
        enabled = !sending.value,
        onSelected = { value -> contactMethod.value = value },
    )
    // These exact labels select the extra field, and any other method shows neither field.
    if (contactMethod.value == "Телефон") {
        CompanyPhoneField(
            value = contactPhone.value,
            enabled = !sending.value,
            onValueChange = { value -> contactPhone.value = value },
        )
        // A blank phone counts as "not yet entered", so it gets the muted hint rather than the
        // error colour.
        Text(
            if (contactPhone.value.isBlank() || validSupportPhone(contactPhone.value)) {
                "Выберите код страны и введите номер — форматирование выполняется автоматически"
            } else {
                "Проверьте код страны и количество цифр номера"
            },
            color = if (contactPhone.value.isBlank() || validSupportPhone(contactPhone.value)) {
                palette.muted
            } else {
                palette.error
            },
            fontSize = 12.sp,
        )
    }
    if (contactMethod.value == "Почта") {
        OutlinedTextField(
            value = contactEmail.value,
            onValueChange = { value ->
                contactEmail.value = value.filterNot(Char::isWhitespace).take(254)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value,
            label = {
                Text(
                    "Почта для ответа *",
                    modifier = Modifier.semantics { contentDescription = "Почта для ответа" },
                )
            },
            placeholder = { Text("name@example.com") },
            supportingText = {
                Text(
                    when {
                        contactEmail.value.isBlank() -> "Введите адрес, на который можно ответить"
                        // A valid address returns null here, and the elvis then shows the entry
                        // hint again instead of leaving the field without supporting text.
                        validSupportEmail(contactEmail.value) -> null
                        else -> "Проверьте адрес: имя@домен, например name@example.com"
                    } ?: "Введите адрес, на который можно ответить",
                )
            },
            isError = contactEmail.value.isNotBlank() && !validSupportEmail(contactEmail.value),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            colors = fieldColors(),
        )
    }
    HintText("Обращение будет отправлено с ID и email вашего аккаунта. Ответ появится ниже.")
    error.value?.let { NoticeBox(it, isError = true) }
    notice.value?.let { NoticeBox(it) }
    // The lambda reads every state's value only when tapped, so keying it on api and requestKey
    // alone still sends the current form contents.
    val onSend = remember(api, requestKey) {
        {
            // Setting sending first disables every field and the button, so a second tap cannot
            // send the same request while one is in flight.
            sending.value = true
            error.value = null
            notice.value = null
            api.sendSupport(
                requestKey.value,
                topic.value,
                supportMessageBody(body.value, contactMethod.value, contactPhone.value, contactEmail.value),
            ) { result ->
                sending.value = false
                // sending is already cleared for both outcomes. Clearing topic leaves a value
                // outside supportTopics, so the button stays disabled until a new topic is picked.
                // A failure whose message is null shows no error box.
                result.onSuccess {
                    body.value = ""
                    topic.value = ""
                    contactMethod.value = ""
                    contactPhone.value = ""
                    contactEmail.value = ""
                    notice.value = "Сообщение отправлено"
                    reload(api, loading, rows, error)
                }.onFailure { throwable -> error.value = throwable.message }
            }
        }
    }
    ActionButton(
        if (sending.value) "Отправка…" else "Отправить",
        onSend,
        Modifier.fillMaxWidth(),
        enabled = topic.value in supportTopics &&
            body.value.isNotBlank() &&
            supportContactValid(contactMethod.value, contactPhone.value, contactEmail.value) &&
            !sending.value,
    )
    if (api.notificationsAvailable) {
        TextButton(onClick = api.enableNotifications) {
            Text("Включить уведомления")
        }
    }
}
