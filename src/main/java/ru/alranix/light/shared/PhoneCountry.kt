package ru.alranix.light.shared

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Private to this file; digits defaults to 10 unless given.
 */
private data class PhoneCountry(
    val title: String,
    val code: String,
    val digits: Int = 10,
)

private val phoneCountries = listOf(
    PhoneCountry("Россия", "+7"),
    PhoneCountry("Беларусь", "+375", 9),
    PhoneCountry("Узбекистан", "+998", 9),
    PhoneCountry("Кыргызстан", "+996", 9),
    PhoneCountry("Таджикистан", "+992", 9),
    PhoneCountry("Армения", "+374", 8),
    PhoneCountry("Грузия", "+995", 9),
    PhoneCountry("Азербайджан", "+994", 9),
)

/**
 * Code, then the number in groups: "+7 999 123-45-67" (10 digits), "+375 29 123-45-67" (9).
 * Digits past the country's count are dropped.
 */
private fun formatPhone(country: PhoneCountry, digits: String): String {
    var rest = digits.take(country.digits)
    val parts = listOf(country.digits - 7, 3, 2, 2).filter { it > 0 }.mapNotNull { size ->
        rest.take(size).ifEmpty { null }.also { rest = rest.drop(size) }
    }
    return country.code + " " + parts.take(2).joinToString(" ") + parts.drop(2).joinToString("") { "-$it" }
}

/** A phone as [CompanyPhoneField] passes it on: a known country code and exactly that country's count of digits. */
fun validSupportPhone(raw: String): Boolean {
    val value = raw.trim()
    val country = phoneCountries.sortedByDescending { it.code.length }.firstOrNull { value.startsWith(it.code) } ?: return false
    val rest = value.removePrefix(country.code)
    return rest.all { it.isDigit() || it == ' ' || it == '-' } && rest.count { it.isDigit() } == country.digits
}

/**
 * Phone with a country code chooser. The field takes the national digits; the value passed on is
 * formatted with the code, or empty when no digit is typed.
 */
@Composable
fun CompanyPhoneField(value: String, enabled: Boolean = true, onValueChange: (String) -> Unit) {
    // The longest matching code wins, so "+375…" is not read as "+3…"; no match (an empty field) falls back to the
    // account's phone country.
    var country by remember {
        mutableStateOf(phoneCountries.sortedByDescending { it.code.length }.firstOrNull { value.startsWith(it.code) } ?: savedPhoneCountry(activeAccountPreferences))
    }
    var menu by remember { mutableStateOf(false) }
    val digits = value.removePrefix(country.code).filter { it.isDigit() }
    fun emit(target: PhoneCountry, typed: String) = onValueChange(if (typed.isEmpty()) "" else formatPhone(target, typed))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box {
            OutlinedButton({ menu = true }, enabled = enabled, shape = RoundedCornerShape(12.dp)) { Text(country.code) }
            DropdownMenu(menu, { menu = false }) {
                phoneCountries.forEach { option ->
                    DropdownMenuItem({ Text("${option.title} ${option.code}") }, {
                        menu = false
                        country = option
                        emit(option, digits)
                    })
                }
            }
        }
        OutlinedTextField(
            digits,
            { emit(country, it.filter { c -> c.isDigit() }) },
            Modifier.weight(1f),
            enabled = enabled,
            label = { Text("Телефон") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors(),
        )
    }
}

/** Страна телефонов аккаунта (`phone_country_code`); без неё или с неизвестным кодом — первая в списке. */
private fun savedPhoneCountry(settings: SharedPreferences?): PhoneCountry =
    phoneCountries.firstOrNull { it.code == settings?.getString("phone_country_code", null) } ?: phoneCountries.first()

/** Выбор страны телефонов аккаунта (`phone_country_code`, `phone_country_name`): с неё начинаются пустые поля телефона. */
@Composable
internal fun PhoneCountryField(settings: SharedPreferences) {
    var code by remember(settings) { mutableStateOf(savedPhoneCountry(settings).code) }
    ChoiceField("Страна телефонов", code, phoneCountries.map { it.code }, optionTitle = { option ->
        phoneCountries.firstOrNull { it.code == option }?.let { "${it.title} ${it.code}" } ?: option
    }) { option ->
        val country = phoneCountries.first { it.code == option }
        settings.edit().putString("phone_country_code", country.code).putString("phone_country_name", country.title).apply()
        code = option
    }
}
