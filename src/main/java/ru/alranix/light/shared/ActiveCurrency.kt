package ru.alranix.light.shared

import android.content.SharedPreferences

/** Настройки активного аккаунта (AccountSettings.preferences); задаются при входе в аккаунт. */
@Volatile
var activeAccountPreferences: SharedPreferences? = null

/** Символ валюты из настройки "currency_symbol" активного аккаунта; пока он не выбран — рубль. */
fun activeCurrencySymbol(): String = activeAccountPreferences?.getString("currency_symbol", null) ?: "₽"
