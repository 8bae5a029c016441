/*
 * Shows an editable form for the company profile loaded from the store and saves it back. Each
 * field writes into one local profile state by copying it with a single changed property. The
 * legal and bank sections sit behind switches whose starting state comes from profileHasLegalData
 * and profileHasBankData. Pressing save first runs validateCompanyProfile and calls
 * store.saveCompanyProfile only when that returns null; the callback then clears the saving flag
 * and sets the notice text. Digit-only fields are filtered and capped inside CompanyTextField, so
 * validation only has to compare lengths.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * These are the choices offered by ChoiceField. The branches below match "ИП" and "ООО" exactly,
 * so any other entry, or a blank form, falls to the else branch, which uses a person name and a
 * 12-digit inn.
 */
private val companyLegalForms = listOf("ИП", "ООО", "Самозанятый", "Частное лицо")

/**
 * Keeps all edits local until save; onChooseLogo receives a callback that gets either a base64
 * logo string or a failure, and decodeLogo turns that string into an image or null.
 */
@Composable
fun CompanyScreen(
    store: ClientStore,
    onBack: () -> Unit,
    onChooseLogo: ((Result<String>) -> Unit) -> Unit,
    decodeLogo: (String) -> ImageBitmap?
) {
    var profile by remember { mutableStateOf(store.companyProfile().let {
        // A stored profile with legalForm "ИП" and all six legal fields blank opens with an empty
        // form, so the chooser shows its placeholder and the details switch stays disabled until a
        // form is picked.
        if (it.legalForm == "ИП" && listOf(it.legalName,it.personName,it.inn,it.ogrnip,it.kpp,it.ogrn).all(String::isBlank)) {
            it.copy(legalForm = "")
        } else it
    }) }
    // Derived once from the stored data; choosing a legal form turns it on.
    var legalDetailsVisible by remember { mutableStateOf(profileHasLegalData(profile)) }
    // Derived once from the stored data, so clearing the fields mid-edit keeps the section open.
    // Hiding the section keeps the values, and validation still checks them.
    var bankDetailsVisible by remember { mutableStateOf(profileHasBankData(profile)) }
    // While true, the save button is disabled and its label changes; only the save callback resets
    // it.
    var saving by remember { mutableStateOf(false) }
    // Holds the text for NoticeBox, either a validation error, a failure message or the success
    // text; null hides the box.
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on logoBase64, so decoding runs again only when a new logo arrives; a blank string or
    // a null from decodeLogo both fall back to the placeholder icon.
    val logo = remember(profile.logoBase64) { profile.logoBase64.takeIf { it.isNotBlank() }?.let(decodeLogo) }
    val p = palette()

    Column(Modifier.fillMaxSize()) {
        // The weighted column takes the remaining height and scrolls, which keeps the notice and
        // save button below it fixed at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
        BackLink("Справочники", onBack)

        SectionCard("Лаборатория", AppIcons.company) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(p.surface2),
                    contentAlignment = Alignment.Center
                ) {
                    if (logo != null) {
                        Image(logo,"Логотип лаборатории",Modifier.fillMaxSize().padding(4.dp),contentScale = ContentScale.Fit)
                    } else {
                        Icon(AppIcons.company,null,Modifier.size(32.dp),tint = p.muted)
                    }
                }
                ActionButton(if (profile.logoBase64.isBlank()) "Загрузить логотип" else "Изменить логотип",{
                    // A picked logo only changes local state and clears any old notice; it is
                    // stored only when the profile is saved. A failure shows the exception
                    // message, or a fallback text if that is null.
                    onChooseLogo { result ->
                        result.onSuccess { profile = profile.copy(logoBase64 = it); message = null }
                            .onFailure { message = it.message ?: "Не удалось загрузить логотип" }
                    }
                },Modifier.weight(1f),false)
            }
            CompanyTextField("Название лаборатории", profile.laboratoryName) { profile = profile.copy(laboratoryName = it) }
            CompanyTextField("Слоган лаборатории", profile.slogan, singleLine = false) { profile = profile.copy(slogan = it) }
        }

        SectionCard("Контакты", AppIcons.person) {
            CompanyPhoneField(profile.phone) { profile = profile.copy(phone = it) }
            CompanyTextField("Адрес", profile.address, singleLine = false) { profile = profile.copy(address = it) }
            CompanyTextField("Email", profile.email, KeyboardType.Email) { profile = profile.copy(email = it) }
            CompanyTextField("Сайт", profile.website, KeyboardType.Uri) { profile = profile.copy(website = it) }
        }

        SectionCard("Реквизиты", AppIcons.book) {
            ChoiceField(
                "Правовая форма",
                profile.legalForm,
                companyLegalForms,
                placeholder = "Выберите правовую форму"
            ) {
                // Only legalForm changes, so values typed under another form stay in the profile;
                // for example, kpp kept after switching from "ООО" to "ИП" is ignored by both the
                // check and the validation for "ИП".
                profile = profile.copy(legalForm = it)
                legalDetailsVisible = true
            }
            SwitchRow(
                title = "Указать реквизиты",
                checked = legalDetailsVisible && profile.legalForm.isNotBlank(),
                enabled = profile.legalForm.isNotBlank(),
                subtitle = if (profile.legalForm.isBlank()) "Сначала выберите правовую форму" else "ИНН и регистрационные данные для документов"
            ) { legalDetailsVisible = it }
            if (legalDetailsVisible && profile.legalForm.isNotBlank()) {
                // The inn cap differs by branch, 10 for "ООО" and 12 otherwise. The cap only
                // applies to new input, so a 12-digit inn kept after switching to "ООО" stays
                // until edited, and validation then rejects it.
                when (profile.legalForm) {
                    "ИП" -> {
                        CompanyTextField("ФИО предпринимателя", profile.personName) { profile = profile.copy(personName = it) }
                        CompanyTextField("ИНН — 12 цифр", profile.inn,maxDigits = 12) { profile = profile.copy(inn = it) }
                        CompanyTextField("ОГРНИП — 15 цифр", profile.ogrnip,maxDigits = 15) { profile = profile.copy(ogrnip = it) }
                    }
                    "ООО" -> {
                        CompanyTextField("Наименование", profile.legalName) { profile = profile.copy(legalName = it) }
                        CompanyTextField("ИНН — 10 цифр", profile.inn,maxDigits = 10) { profile = profile.copy(inn = it) }
                        CompanyTextField("КПП — 9 цифр", profile.kpp,maxDigits = 9) { profile = profile.copy(kpp = it) }
                        CompanyTextField("ОГРН — 13 цифр", profile.ogrn,maxDigits = 13) { profile = profile.copy(ogrn = it) }
                    }
                    else -> {
                        CompanyTextField("ФИО", profile.personName) { profile = profile.copy(personName = it) }
                        CompanyTextField("ИНН — 12 цифр", profile.inn,maxDigits = 12) { profile = profile.copy(inn = it) }
                    }
                }
            }
        }

        SectionCard("Банк", AppIcons.finance) {
            SwitchRow("Указать банковские реквизиты", bankDetailsVisible,subtitle = "Для счетов клиентам") { bankDetailsVisible = it }
            if (bankDetailsVisible) {
                CompanyTextField("Расчётный счёт — 20 цифр", profile.bankAccount,maxDigits = 20) { profile = profile.copy(bankAccount = it) }
                CompanyTextField("Название банка", profile.bankName) { profile = profile.copy(bankName = it) }
                CompanyTextField("БИК — 9 цифр", profile.bik,maxDigits = 9) { profile = profile.copy(bik = it) }
                CompanyTextField("Корреспондентский счёт — 20 цифр", profile.correspondentAccount,maxDigits = 20) { profile = profile.copy(correspondentAccount = it) }
            }
        }

        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
        // Every message except one starting with "Сохранено", which is set only on a successful
        // save, is shown as an error.
        message?.let { NoticeBox(it, !it.startsWith("Сохранено")) }
        ActionButton(if (saving) "Сохранение…" else "Сохранить", {
            // A validation error is shown and the handler returns before saving is set, so the
            // store is not called.
            val validationError = validateCompanyProfile(profile)
            if (validationError != null) {
                message = validationError
                return@ActionButton
            }
            // Setting saving before the call disables the button, so a second tap cannot start
            // another save while this one is pending.
            saving = true
            message = null
            store.saveCompanyProfile(profile) { result ->
                saving = false
                result.onSuccess { message = "Сохранено" }
                    .onFailure { message = it.message ?: "Не удалось сохранить карточку компании" }
            }
        },Modifier.fillMaxWidth(),enabled = !saving)
        }
    }
}

/**
 * Wraps OutlinedTextField with digit filtering, a shared look and Tab navigation. When maxDigits
 * is set, every edit drops non-digits and cuts the result to that length, so pasting "12-34 56"
 * with maxDigits 4 passes "1234" up; it also forces the number keyboard and overrides
 * keyboardType.
 */
@Composable
private fun CompanyTextField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    maxDigits: Int? = null,
    onValueChange: (String) -> Unit
) {
    val focusManager = LocalFocusManager.current
    OutlinedTextField(
        value = value,
        onValueChange = { entered ->
            onValueChange(
                if (maxDigits == null) {
                    entered
                } else {
                    entered.filter { it.isDigit() }.take(maxDigits)
                }
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { event ->
                if (event.key == Key.Tab && event.type == KeyEventType.KeyDown) {
                    // Tab moves focus instead of putting a tab character in the field, and
                    // Shift+Tab moves back. Only KeyDown is handled, so one key press moves focus
                    // once.
                    focusManager.moveFocus(
                        if (event.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
                    )
                    // Returning true consumes the event, so the text field never receives the Tab
                    // key.
                    true
                } else {
                    false
                }
            },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (maxDigits == null) keyboardType else KeyboardType.Number,
            imeAction = ImeAction.Next
        ),
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors()
    )
}

/**
 * Checks only the fields that belong to the current legal form; a blank form or any form other
 * than "ООО" and "ИП" uses the person name and inn. It sets the starting state of the legal switch
 * and decides whether validation checks the legal fields.
 */
private fun profileHasLegalData(profile: CompanyProfile): Boolean = when (profile.legalForm) {
    "ООО" -> profile.legalName.isNotBlank() || profile.inn.isNotBlank() || profile.kpp.isNotBlank() || profile.ogrn.isNotBlank()
    "ИП" -> profile.personName.isNotBlank() || profile.inn.isNotBlank() || profile.ogrnip.isNotBlank()
    else -> profile.personName.isNotBlank() || profile.inn.isNotBlank()
}

/**
 * Any one non-blank bank field counts as bank data, so the bank section opens on load and all four
 * bank fields must then pass validation.
 */
private fun profileHasBankData(profile: CompanyProfile): Boolean =
    profile.bankAccount.isNotBlank() ||
        profile.bankName.isNotBlank() ||
        profile.bik.isNotBlank() ||
        profile.correspondentAccount.isNotBlank()

/**
 * Returns the first error message found, or null when the profile may be saved. Legal checks run
 * before bank checks, and each group is checked only when it holds some data. Only lengths are
 * compared, because the input fields already keep these values to digits.
 */
private fun validateCompanyProfile(profile: CompanyProfile): String? {
    if (profileHasLegalData(profile)) {
        val innLength = when (profile.legalForm) {
            "ИП" -> 12
            "ООО" -> 10
            else -> 12
        }
        // For example, "ООО" with a 10-digit inn, 9-digit kpp and 12-digit ogrn fails here and
        // returns the length message before the name check runs.
        val fieldsComplete = profile.inn.length == innLength && when (profile.legalForm) {
            "ИП" -> profile.ogrnip.length == 15
            "ООО" -> profile.kpp.length == 9 && profile.ogrn.length == 13
            else -> true
        }
        if (!fieldsComplete) {
            return "Проверьте длину ИНН и регистрационных данных для выбранной правовой формы."
        }
        if (profile.legalForm == "ООО" && profile.legalName.isBlank()) return "Укажите наименование ООО."
        // Every form other than "ООО", including a blank one, needs the person name.
        if (profile.legalForm != "ООО" && profile.personName.isBlank()) return "Укажите ФИО."
    }
    if (profileHasBankData(profile)) {
        // The bank checks stop at the first failure in this order: account, bank name, bik, then
        // correspondent account.
        if (profile.bankAccount.length != 20) return "Расчётный счёт должен содержать 20 цифр."
        if (profile.bankName.isBlank()) return "Укажите название банка."
        if (profile.bik.length != 9) return "БИК должен содержать 9 цифр."
        if (profile.correspondentAccount.length != 20) return "Корреспондентский счёт должен содержать 20 цифр."
    }
    return null
}
