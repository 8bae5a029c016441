/*
 * Defines a fixed currency list and a Compose field that picks a currency by code. The field
 * stores the code, title and symbol together in SharedPreferences. The chosen code is kept in
 * remembered state keyed on the preferences object, so a new settings instance rereads the stored
 * value.
 */
package ru.alranix.light.shared

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

private data class Currency(
    val title: String,
    val code: String,
    val symbol: String,
)

private val currencies = listOf(
    Currency("Российский рубль", "RUB", "₽"),
    Currency("Белорусский рубль", "BYN", "Br"),
    Currency("Казахстанский тенге", "KZT", "₸"),
    Currency("Узбекский сум", "UZS", "сум"),
    Currency("Киргизский сом", "KGS", "сом"),
    Currency("Таджикский сомони", "TJS", "смн"),
    Currency("Армянский драм", "AMD", "֏"),
    Currency("Грузинский лари", "GEL", "₾"),
    Currency("Азербайджанский манат", "AZN", "₼"),
)

/** Валюта аккаунта (`currency_code`, `currency_title`, `currency_symbol`); её символ ставят суммы и документы. */
@Composable
internal fun CurrencyField(settings: SharedPreferences) {
    /**
     * With no stored code, the field falls back to the first list entry, RUB.
     */
    var code by remember(settings) { mutableStateOf(settings.getString("currency_code", null) ?: currencies.first().code) }
    /**
     * Options are codes shown as "title · code · symbol". A code missing from the list is shown as
     * is.
     */
    ChoiceField("Валюта", code, currencies.map { it.code }, optionTitle = { option ->
        currencies.firstOrNull { it.code == option }?.let { "${it.title} · ${it.code} · ${it.symbol}" } ?: option
    }) { option ->
        val currency = currencies.first { it.code == option }
        // All three keys are written in one edit, so they stay consistent.
        settings.edit().putString("currency_code", currency.code).putString("currency_title", currency.title)
            .putString("currency_symbol", currency.symbol).apply()
        code = option
    }
}
