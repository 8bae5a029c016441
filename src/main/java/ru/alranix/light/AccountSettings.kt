/*
 * Keeps user settings in a per-account SharedPreferences file, falling back to a device-wide file
 * when no account is given. The first time an account's file is opened, the listed KEYS are copied
 * from the device file and a marker is set so the copy happens once. reset and clear differ on
 * that marker: reset keeps it, so device values are not copied back, while clear wipes it, so the
 * next preferences call copies them again.
 */
package ru.alranix.light

import android.content.Context
import android.content.SharedPreferences
import ru.alranix.light.db.LightDatabase

object AccountSettings {
    const val DEVICE_PREFERENCES = "settings"
    private const val COPIED_FROM_DEVICE = "copied_from_device_settings"
    val KEYS = setOf(
        "phone_country_code", "phone_country_name", "currency_code", "currency_title", "currency_symbol",
        "use_price_sections", "use_operation_sections", "doctor_selection_enabled", "doctor_required",
        "dark_theme", "theme_mode", "work_order_sort", "lock_on_background", "lock_on_screen_off",
        "hide_recents", "ui_style", "nav_menu",
    )

    /**
     * Builds the file name with hyphens removed after lowercasing, e.g. "Ab-C1" gives
     * settings_account_abc1.
     */
    fun name(account: String): String {
        LightDatabase.accountDatabaseName(account)
        return "settings_account_${account.lowercase().replace("-", "")}"
    }

    fun preferences(context: Context, account: String?): SharedPreferences {
        val app = context.applicationContext
        if (account == null) return app.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE)
        val accountPreferences = app.getSharedPreferences(name(account), Context.MODE_PRIVATE)
        // Double-checked: the cheap read skips the lock once copied, and the re-read under the
        // lock stops two threads copying at once.
        if (!accountPreferences.getBoolean(COPIED_FROM_DEVICE, false)) synchronized(this) {
            if (!accountPreferences.getBoolean(COPIED_FROM_DEVICE, false)) {
                val device = app.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE).all
                accountPreferences.edit().apply {
                    KEYS.forEach { key -> device[key]?.let { put(key, it) } }
                    putBoolean(COPIED_FROM_DEVICE, true)
                    check(commit()) { "Не удалось сохранить настройки аккаунта" }
                }
            }
        }
        return accountPreferences
    }

    fun reset(context: Context, account: String) {
        preferences(context, account).edit().apply {
            KEYS.forEach { remove(it) }
            // Keeping the marker stops the next preferences call from refilling these keys from
            // device settings.
            putBoolean(COPIED_FROM_DEVICE, true)
            check(commit()) { "Не удалось сбросить настройки аккаунта" }
        }
    }

    /**
     * Filtering by KEYS keeps the marker out of the exported map.
     */
    fun export(context: Context, account: String): Map<String, Any?> =
        preferences(context, account).all.filterKeys { it in KEYS }

    fun clear(context: Context, account: String) {
        context.applicationContext.getSharedPreferences(name(account), Context.MODE_PRIVATE).edit().apply {
            clear()
            check(commit()) { "Не удалось удалить настройки аккаунта" }
        }
    }

    /**
     * Values of any other type are silently skipped, and only the String elements of a set are
     * kept.
     */
    internal fun SharedPreferences.Editor.put(key: String, value: Any) {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is String -> putString(key, value)
            is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
        }
    }
}
