/*
 * Builds the Compose screens for the account plan, promo codes, mailing consents and support
 * tickets. The stateful composables keep remembered state and call AppServices (taken from
 * LocalAppServices) with a callback that writes the result back into that state. A busy or loading
 * flag is set before each call and cleared in the callback, and while it is set the related
 * buttons are disabled. The support list shares its form and list state with helper functions
 * through MutableState parameters. When a ticket is picked, the list is swapped for the chat
 * screen, whose back action clears the pick and reloads the list. Sends carry a random request key
 * that is renewed when the text changes and reused when unchanged text is retried.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/**
 * Shown under the consent checkboxes by MailingConsentFields.
 */
private const val CONSENTS_HINT =
    "Необязательно, можно изменить в любой момент в «Аккаунте». Письма о ценах, оплате и безопасности приходят всем."

/**
 * The label takes a weighted share of the row. The value uses weight with fill = false, so it
 * takes only the width it needs up to its share and is aligned to the end. A long value wraps
 * instead of pushing the label aside.
 */
@Composable
private fun PlanRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Text(label, color = muted, fontSize = if (largeUi) 16.sp else 14.sp, modifier = Modifier.weight(1f))
        Text(
            value,
            color = navy,
            fontSize = if (largeUi) 17.sp else 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f, fill = false),
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Plan rows, a refresh button and the promo entry. The plan, its error and the loading flag live
 * in remembered state, and reload replaces all three together.
 */
@Composable
fun AccountPlanFields() {
    val api = LocalAppServices.current
    var plan by remember { mutableStateOf<AccountPlan?>(null) }
    var planError by remember { mutableStateOf<String?>(null) }
    var planLoading by remember { mutableStateOf(false) }

    fun reload() {
        // While this is true the refresh button is disabled and shows its loading text, so taps
        // cannot start overlapping loads.
        planLoading = true
        planError = null
        api.loadPlan { result ->
            planLoading = false
            // A success sets the plan and clears the error. A failure sets the plan to null, so
            // the plan rows vanish and only the error and the button remain.
            plan = result.getOrNull()
            planError = result.exceptionOrNull()?.message
        }
    }
    // Keyed on api, so the plan loads once on entry and loads again only if the services instance
    // changes.
    LaunchedEffect(api) { reload() }

    plan?.let { p ->
        PlanRow("Тариф", p.name)
        PlanRow("Действует до", p.endsAt)
        PlanRow("Осталось дней", p.daysLeft.toString())
        if (p.waitingFirstOrder) {
            // Пояснение пробного тарифа: он не закончится до первого наряда.
            HintText(
                "Пробный период не закончится, пока вы не создадите первый " +
                    "наряд, и продлится не меньше месяца после него."
            )
        }
        // Закреплённая цена тарифа и условия её продления.
        p.locked?.let { lock ->
            PlanRow("Закреплённая цена", lock.price + " за 12 месяцев")
            PlanRow("Оплачено по ней до", lock.until)
            HintText(
                if (lock.renewable)
                    "Продлить на 12 месяцев по этой цене можно сейчас, до " +
                        lock.until + ". Если не продлить до этой даты, " +
                        "закреплённая цена пропадёт."
                else
                    "Продлить на 12 месяцев по этой цене можно с " + lock.renewFrom +
                        " до " + lock.until + ", даже если цены к тому времени вырастут."
            )
        }
        // The cached flag adds a hint that these are the last saved plan data rather than fresh
        // ones.
        if (p.cached) HintText("Последние сохранённые данные тарифа")
    }

    planError?.let { NoticeBox(it, isError = true) }
    TextButton(onClick = { reload() }, enabled = !planLoading) {
        Text(if (planLoading) "Загрузка тарифа…" else "Обновить тариф")
    }
    // A successful promo triggers a reload, so the changed plan terms appear at once.
    PromoCodeFields(onApplied = { reload() })
}

/**
 * Promo code entry: collapsed to a text button until opened, then a code field,
 * its notice and the apply and close buttons.
 */
@Composable
private fun PromoCodeFields(onApplied: () -> Unit) {
    val api = LocalAppServices.current
    var open by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Picks the error styling for message. It is kept when the field collapses, so the last notice
    // shows with the right style.
    var failed by remember { mutableStateOf(false) }
    // A fresh request key for every edited code.
    val requestKey = remember(code) { chatRequestKey() }

    // Collapsed state: tapping opens the field and clears any old notice. The last message is
    // still drawn below the button, which is how the success text stays visible after the field
    // closes.
    if (!open) {
        TextButton(onClick = {
            open = true
            message = null
        }) {
            Text("\u0423 \u043c\u0435\u043d\u044f \u0435\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434")
        }
        message?.let { NoticeBox(it, failed) }
        return
    }

    OutlinedTextField(
        value = code,
        onValueChange = { value ->
            // Only Latin letters, digits, '-' and '_', at most 80 characters.
            code = value.filter {
                // Example: pasting "ab c!-1" leaves "abc-1", and Cyrillic letters are dropped too.
                // The filter runs before take(80), so the limit counts only the kept characters.
                it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_'
            }.take(80)
            message = null
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434") },
        supportingText = { Text("\u041b\u0430\u0442\u0438\u043d\u0438\u0446\u0430, \u0446\u0438\u0444\u0440\u044b, - \u0438 _") },
        singleLine = true,
        colors = fieldColors(),
    )
    message?.let { NoticeBox(it, failed) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label switches while busy. The button is enabled only when nothing is pending and
        // the code is not blank.
        ActionButton(
            if (busy) "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c\u2026" else "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c",
            {
                // busy disables the field and both buttons until the callback runs.
                busy = true
                message = null
                // The code is trimmed before sending. Because requestKey changes only when the
                // code changes, retrying the same code after a failure sends the same key.
                api.redeemPromo(code.trim(), requestKey) { result ->
                    val ok = result.isSuccess
                    // The success value, else the exception's message, else a fixed fallback.
                    val text = result.getOrNull() ?: result.exceptionOrNull()?.message ?: "Не удалось применить промокод"
                    busy = false
                    // failed is set before message, so NoticeBox draws the new text with the
                    // matching style.
                    failed = !ok
                    message = text
                    if (ok) {
                        // On success the field is emptied and collapsed and onApplied refreshes
                        // the plan. The success message then shows under the collapsed button.
                        code = ""
                        open = false
                        onApplied()
                    }
                }
            },
            enabled = !busy && code.isNotBlank(),
        )
        // Cancel discards the code and the notice. It is disabled while a request is pending.
        TextButton(
            onClick = {
                open = false
                code = ""
                message = null
            },
            enabled = !busy,
        ) {
            Text("\u041e\u0442\u043c\u0435\u043d\u0430")
        }
    }
}

/**
 * Every form and list value is a MutableState passed by reference to the helpers below, so the
 * helpers and their callbacks read and write the same state.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
  val api: AppServices = LocalAppServices.current
  val topic: MutableState<String> = remember { mutableStateOf("") }
  val contactMethod: MutableState<String> = remember { mutableStateOf("") }
  val contactPhone: MutableState<String> = remember { mutableStateOf("") }
  val contactEmail: MutableState<String> = remember { mutableStateOf("") }
  val body: MutableState<String> = remember { mutableStateOf("") }
  val rows: MutableState<List<SupportMessage>> = remember { mutableStateOf(emptyList<SupportMessage>()) }
  val selected: MutableState<SupportMessage?> = remember { mutableStateOf(null) }
  val sending: MutableState<Boolean> = remember { mutableStateOf(false) }
  val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
  val error: MutableState<String?> = remember { mutableStateOf(null) }
  val notice: MutableState<String?> = remember { mutableStateOf(null) }
  // A fresh request key is generated whenever any field of the form changes.
  val requestKey: MutableState<String> = remember(
    readTopic(topic),
    readBody(body),
    readContactMethod(contactMethod),
    readContactPhone(contactPhone),
    readContactEmail(contactEmail)) {
     // It stays the same across recompositions while the form is unchanged, and any edit replaces it.
    mutableStateOf(chatRequestKey())
  }
  // Loads the ticket list on entry, and again if the services instance changes.
  LaunchedEffect(api) {
     reloadSupport(api, loading, rows, error)
  }
  // While a ticket is selected, the chat screen replaces the whole list. Its back action clears
  // the selection and reloads the list, so statuses and replies are current.
  val open: SupportMessage? = readSelected(selected)
  if(open != null) {
    SupportChatScreen(open, { writeSelected(selected, null); reloadSupport(api, loading, rows, error) })
    // Returning here keeps the list from being composed under the chat.
    return
  }
  val p: AppPalette = palette()
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(bottom = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    item {
      supportBackItem(onBack, sending)
    }
    item {
      // The form also receives loading and rows, so a successful send can reload the list.
      SectionCard("Новое обращение", AppIcons.help) { supportFormContent(p, api, requestKey, topic, sending, body, contactMethod, contactPhone, contactEmail, error, notice, loading, rows) }
    }
    item {
      supportListHeader(p, api, loading, error, rows)
    }
    val messages: List<SupportMessage> = readRows(rows)
    // Rows are keyed by ticket id, so each item keeps its identity when the list is replaced by a
    // reload.
    items(messages, key = { it.id }) { message ->
      supportScreenItem(message, selected, p)
    }
    // The empty text appears only after loading ends, so it does not flash during the first load.
    if(readRows(rows).isEmpty() && !readLoading(loading)) {
      item {
        supportScreenEmptyText()
      }
    }
  }
}

// One ticket of the list: number, topic, status, the text and the latest reply; a tap opens its chat.
@Composable
private fun supportScreenItem(message: SupportMessage, selected: MutableState<SupportMessage?>, p: AppPalette) {
    AppCard(onClick = { writeSelected(selected, message) }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank number leaves just the topic. Otherwise number "12" and topic "Оплата" give
            // "№12 · Оплата".
            Text(
                if (message.number.isBlank()) message.topic else "№${message.number} · ${message.topic}",
                Modifier.weight(1f),
                color = p.text,
                fontSize = if (largeUi) 17.sp else 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The raw status string is turned into a label and a chip style by supportStatus and
            // supportChipKind below.
            StatusChip(supportStatus(message.status), supportChipKind(message.status))
        }
        // Text is cut to three lines here. Tapping the card opens the full chat.
        Text(message.text, color = p.text, fontSize = if (largeUi) 16.sp else 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        HintText(message.createdAt)
        // The reply block is drawn only when a reply exists.
        if (message.reply.isNotBlank()) {
            Text("Ответ техподдержки · ${message.repliedAt}", color = p.primary, fontSize = if (largeUi) 15.sp else 13.sp, fontWeight = FontWeight.SemiBold)
            Text(message.reply, color = p.text, fontSize = if (largeUi) 16.sp else 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun supportScreenEmptyText() {
    HintText("Обращений пока нет. Ответы на ваши обращения появятся здесь.")
}

/**
 * Upper bound on the length of the form's problem text; longer input is cut as it is typed or
 * pasted.
 */
internal val supportMessageLimit = 3600

/**
 * A ColumnScope extension so it can be the content of SectionCard. Every input is disabled while
 * sending is true.
 */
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
    // The phone field appears only for the "Телефон" method. The phone and email values stay in
    // state when the method changes, and supportContactValid and supportMessageBody receive all
    // three.
    if (contactMethod.value == "Телефон") {
        CompanyPhoneField(
            value = contactPhone.value,
            enabled = !sending.value,
            onValueChange = { value -> contactPhone.value = value },
        )
        // The hint stays neutral while the phone is blank or valid. Otherwise both the text and
        // the color switch to the error form.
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
    // Remembered per api and per requestKey state object. Since that object is replaced whenever a
    // form field changes, the lambda is rebuilt, and it reads every field at tap time.
    val onSend = remember(api, requestKey) {
        {
            // sending disables every input and the button until the callback runs.
            sending.value = true
            error.value = null
            notice.value = null
            // The body sent is built by supportMessageBody from the text and the chosen contact
            // details.
            api.sendSupport(
                requestKey.value,
                topic.value,
                supportMessageBody(body.value, contactMethod.value, contactPhone.value, contactEmail.value),
            ) { result ->
                sending.value = false
                result.onSuccess {
                    // Clearing the fields changes the remember keys of requestKey, so the next
                    // ticket gets a new key. On failure the fields and the key stay, so a resend
                    // reuses the key.
                    body.value = ""
                    topic.value = ""
                    contactMethod.value = ""
                    contactPhone.value = ""
                    contactEmail.value = ""
                    notice.value = "Сообщение отправлено"
                    // Reloads so the new ticket appears in the list below.
                    reloadSupport(api, loading, rows, error)
                }.onFailure { throwable -> error.value = throwable.message }
            }
        }
    }
    // Enabled only when the topic is one of supportTopics, the body is not blank, the contact
    // passes supportContactValid and no send is pending.
    ActionButton(
        if (sending.value) "Отправка…" else "Отправить",
        onSend,
        Modifier.fillMaxWidth(),
        enabled = topic.value in supportTopics &&
            body.value.isNotBlank() &&
            supportContactValid(contactMethod.value, contactPhone.value, contactEmail.value) &&
            !sending.value,
    )
    // Shown only when the services report that notifications are available. The services' own
    // action is passed as the click handler.
    if (api.notificationsAvailable) {
        TextButton(onClick = api.enableNotifications) {
            Text("Включить уведомления")
        }
    }
}

/**
 * Each read and write helper below only gets or sets .value. Reading inside a composable still
 * subscribes that composable to the state.
 */
private fun readTopic(topic: MutableState<String>): String {
    return topic.value
}

private fun readContactMethod(contactMethod: MutableState<String>): String {
    return contactMethod.value
}

private fun readContactPhone(contactPhone: MutableState<String>): String {
    return contactPhone.value
}

private fun readContactEmail(contactEmail: MutableState<String>): String {
    return contactEmail.value
}

private fun readBody(body: MutableState<String>): String {
    return body.value
}

private fun readRows(rows: MutableState<List<SupportMessage>>): List<SupportMessage> {
    return rows.value
}

private fun writeRows(
    rows: MutableState<List<SupportMessage>>,
    list: List<SupportMessage>
) {
    rows.value = list
}

private fun readSelected(selected: MutableState<SupportMessage?>): SupportMessage? {
    return selected.value
}

/**
 * Also used by the chat's back action in SupportScreen to clear the selection.
 */
internal fun writeSelected(
    selected: MutableState<SupportMessage?>,
    message: SupportMessage?
) {
    selected.value = message
}

private fun readSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

// Fetches the support messages and stores either the rows or the failure message.
private fun reloadSupport(
    api: AppServices,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SupportMessage>>,
    error: MutableState<String?>
) {
    // loading shows the header spinner and holds back the empty text until reloadResult runs.
    writeLoading(loading, true)
    api.loadSupport { result ->
        reloadResult(loading, rows, error, result)
    }
}

/**
 * Clears loading first. A success replaces the rows. A failure sets the error but leaves the old
 * rows, and a success does not clear an earlier error; the refresh button clears it before
 * reloading.
 */
private fun reloadResult(
    loading: MutableState<Boolean>,
    rows: MutableState<List<SupportMessage>>,
    error: MutableState<String?>,
    result: Result<List<SupportMessage>>
) {
    writeLoading(loading, false)
    if (result.isSuccess) {
        // The cast holds because isSuccess guarantees a value.
        val list = result.getOrNull() as List<SupportMessage>
        writeRows(rows, list)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        writeError(error, failure.message)
    }
}

// Back link, disabled while a message is being sent.
@Composable
private fun LazyItemScope.supportBackItem(onBack: () -> Unit, sending: MutableState<Boolean>) {
    // Disabled while sending, so the user cannot leave mid-send.
    BackLink("Ещё", onBack, !readSending(sending))
}

// Header row of the support list: title plus a spinner while loading, otherwise a refresh button.
@Composable
private fun LazyItemScope.supportListHeader(
    palette: AppPalette,
    api: AppServices,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<SupportMessage>>
) {
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Мои обращения",
            color = palette.text,
            fontSize = if (largeUi) 19.sp else 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        if (readLoading(loading)) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            // Remembered per api. It clears the shown error, then reloads.
            val onRefresh = remember(api) { {
                writeError(error, null)
                reloadSupport(api, loading, rows, error)
            } }
            AppIconButton(AppIcons.refresh, "Обновить ответы", onRefresh)
        }
    }
}

/**
 * Both resolved and closed map to Done. new and any unknown status fall to Plain.
 */
private fun supportChipKind(status: String): ChipKind = when (status) {
    "resolved", "closed" -> ChipKind.Done
    "waiting_user" -> ChipKind.Today
    "in_progress" -> ChipKind.Fitting
    else -> ChipKind.Plain
}
/**
 * Unknown statuses are shown as their raw string.
 */
private fun supportStatus(status: String): String = when (status) {
    "new" -> "Новое"
    "waiting_user" -> "Ждём вашего ответа"
    "in_progress" -> "В работе"
    "resolved" -> "Решено"
    "closed" -> "Закрыто"
    else -> status
}
// Random 16 bytes formatted as a UUID-like 8-4-4-4-12 hex string.
private fun chatRequestKey(): String {
    // Masking with 0xff turns a signed byte into 0..255. For example, -1 becomes 255, giving "ff",
    // and 10 becomes "a", padded to "0a". Sixteen bytes give 32 hex characters.
    fun Byte.hex() = (toInt() and 0xff).toString(16).padStart(2, '0')
    val hex = Random.nextBytes(16).joinToString(separator = "") { it.hex() }
    // Slices of 8, 4, 4, 4 and 12 characters use all 32, so the key is 36 characters long with its
    // dashes.
    return "${hex.take(8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}

// Support chat screen: thread state, paged reload, refresh, attach and send actions.
@Composable
fun SupportChatScreen(ticket: SupportMessage, onBack: () -> Unit) {
    val api = LocalAppServices.current
    // All state is keyed on ticket.id, so opening another ticket starts with an empty thread,
    // body, error and offset.
    var thread by remember(ticket.id) { mutableStateOf<SupportThread?>(null) }
    var body by remember(ticket.id) { mutableStateOf("") }
    var busy by remember(ticket.id) { mutableStateOf(false) }
    var error by remember(ticket.id) { mutableStateOf<String?>(null) }
    // The number of messages fetched so far, used as the start of the next page.
    var offset by remember(ticket.id) { mutableStateOf(0) }
    // A fresh request key whenever the reply text changes; a retry of the same text reuses it.
    val requestKey = remember(ticket.id, body) { chatRequestKey() }

    // Loads the first page, or with [more] the next page merged with the messages already loaded.
    fun reload(more: Boolean = false) {
        // A plain reload always starts at 0, whatever offset holds.
        val at = if (more) offset else 0
        busy = true
        api.loadThread(ticket.id, at) { result ->
            busy = false
            result.onSuccess { loaded ->
                var incoming = loaded
                // Example: a first page of 20 messages sets offset to 20. "Show earlier" then
                // loads from 20, and a page of 15 sets offset to 35.
                offset = incoming.messages.size + at
                // The older page is placed before the messages already shown. distinctBy keeps the
                // first copy of each id, so overlapping pages do not repeat messages.
                if (more) {
                    incoming = incoming.copy(
                        messages = (incoming.messages + thread?.messages.orEmpty()).distinctBy { it.id },
                        attachments = (incoming.attachments + thread?.attachments.orEmpty()).distinctBy { it.id }
                    )
                }
                // A plain reload replaces the thread with the first page alone. Older pages
                // fetched before drop out of view, and offset falls back to the first page's size.
                thread = incoming
            }.onFailure { error = it.message }
        }
    }

    // Loads the first page when the chat opens or the ticket changes.
    LaunchedEffect(ticket.id) {
        reload()
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = "Обращение №${ticket.number}",
            subtitle = ticket.topic,
            onBack = { if (!busy) onBack() }
        ) {
            StatusChip(
                supportStatus(thread?.status ?: ticket.status),
                supportChipKind(thread?.status ?: ticket.status)
            )
            // Refresh is ignored while busy.
            AppIconButton(AppIcons.refresh, "Обновить", remember(api, ticket) { { if (!busy) reload() } })
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp)
        ) {
            // Dismissing the box clears the error.
            item { error?.let { ErrorBox(it) { error = null } } }
            // Older pages are put before the loaded messages, so the button stands above them.
            item {
                // Shown only when the loaded thread reports more messages.
                if (thread?.more == true) {
                    TextButton(onClick = { reload(true) }, enabled = !busy) {
                        AppText("Показать ранее")
                    }
                }
            }
            // Messages are keyed by id. The whole attachment list is passed and filtered per
            // message.
            items(thread?.messages.orEmpty(), key = { it.id }) {
                ListCard {
                    MessageContent(it, thread?.attachments.orEmpty())
                }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    HintText(
                        "Текст и вложения передаются сотрудникам поддержки вместе с обращением. " +
                            "До 5 файлов JPEG, PNG или PDF, каждый до 5 МБ.",
                    )
                }
                // Ignored while busy. On success the first page is reloaded so the new file shows.
                AppIconButton(AppIcons.attach, "Прикрепить файл") {
                    if (!busy) {
                        busy = true
                        error = null
                        api.attachSupport(ticket.id) { result ->
                            busy = false
                            result.onSuccess { reload() }.onFailure { error = it.message }
                        }
                    }
                }
            }
            // Text past 4000 characters is cut off rather than refused.
            FieldText("Сообщение", body) { body = it.take(4000) }
            // Enabled when nothing is pending and the text is not blank. requestKey is tied to
            // body, so retrying unchanged text reuses the key. A success clears the text, which
            // gives a new key, and reloads the thread.
            PrimaryButton("Отправить сообщение", Icons.AutoMirrored.Filled.Send, !busy && body.isNotBlank()) {
                busy = true
                error = null
                api.sendThread(ticket.id, requestKey, body.trim()) { result ->
                    busy = false
                    result.onSuccess {
                        body = ""
                        reload()
                    }.onFailure { error = it.message }
                }
            }
        }
    }
}

// One chat message: who wrote it, its text, its files (each saved through the app) and its time.
@Composable
private fun MessageContent(message: ChatMessage, attachments: List<ChatAttachment>) {
    val api = LocalAppServices.current
    val p = palette()
    // Each message keeps its own save error, reset if the message id changes.
    var error by remember(message.id) { mutableStateOf<String?>(null) }
    Text(
        if (message.admin) "Техподдержка" else "Вы",
        color = if (message.admin) p.primary else p.muted,
        fontSize = if (largeUi) 15.sp else 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    if (message.text.isNotBlank()) Text(message.text, color = p.text, fontSize = if (largeUi) 16.sp else 14.sp)
    // Only files whose messageId matches this message are listed under it.
    attachments.filter { it.messageId == message.id }.forEach { file ->
        StatusChipButton(file.name) {
            error = null
            // A success sets the error back to null, because exceptionOrNull returns null.
            api.saveSupport(file) { result -> error = result.exceptionOrNull()?.message }
        }
    }
    error?.let { NoticeBox(it, isError = true) }
    HintText(message.at)
}

/**
 * Holds no state of its own. Each toggle hands onChange a copy of consents with one flag changed,
 * and the caller stores it.
 */
@Composable
fun MailingConsentFields(
    consents: MailingConsents,
    enabled: Boolean,
    onChange: (MailingConsents) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ConsentRow(
            "Согласен получать рекламные материалы",
            consents.marketing,
            enabled,
        ) { onChange(consents.copy(marketing = it)) }
        ConsentRow(
            "Согласен получать новости об обновлениях и новых возможностях",
            consents.updates,
            enabled,
        ) { onChange(consents.copy(updates = it)) }
        ConsentRow(
            "Согласен получать новости о программе «Техно-учёт»",
            consents.techno,
            enabled,
        ) { onChange(consents.copy(techno = it)) }
        HintText(CONSENTS_HINT)
    }
}

@Composable
private fun ConsentRow(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is clickable and toggles !checked. The Checkbox has a null onCheckedChange, so
    // it only draws the state and a tap toggles once. clip rounds the click ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(8.dp),
            enabled = enabled,
        )
        Text(
            text,
            color = palette().text,
            fontSize = if (largeUi) 16.sp else 14.sp,
        )
    }
}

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
            // Falls back to a fixed text when the exception has no message.
            r.onSuccess { consents = it }
                .onFailure { error = it.message ?: "Не удалось загрузить" }
        }
    }

    LaunchedEffect(api) { load() }

    val current = consents
    // Until the first load succeeds, only the loading text or the error with a retry button is
    // shown. The return keeps the checkboxes hidden.
    if (current == null) {
        if (busy) HintText("Загрузка…") else {
            error?.let { NoticeBox(it, isError = true) }
            TextButton(onClick = { load() }) { Text("Повторить") }
        }
        return
    }

    // Defined after the early return, so it runs only with loaded consents. previous holds the
    // values as drawn in this composition.
    fun save(next: MailingConsents) {
        busy = true; error = null
        val previous = current
        // The new choice shows immediately. A success replaces it with the value returned by the
        // services.
        consents = next
        api.saveConsents(next) { r ->
            busy = false
            r.onSuccess { consents = it }
                .onFailure { consents = previous; error = it.message ?: "Не удалось сохранить" }
        }
    }

    // The checkboxes are disabled while a load or save runs, so this block starts only one save at
    // a time.
    MailingConsentFields(consents = current, enabled = !busy, onChange = { save(it) })
    error?.let { NoticeBox(it, isError = true) }
}
