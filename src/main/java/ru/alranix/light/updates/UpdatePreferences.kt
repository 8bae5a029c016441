/*
 * Stores each account's "remind me later" version for the login prompt and the update banner as
 * longs under "login:<account>" and "banner:<account>", where 0 means none. later and restore only
 * raise stored values, while replace overwrites them and clear removes them. export, restore and
 * replace share a JSON shape with loginLaterVersion and bannerLaterVersion. Every write uses
 * commit, and a failed commit throws IllegalStateException.
 */
package ru.alranix.light.updates

import android.content.Context
import org.json.JSONObject

internal class UpdatePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("update_dismissals", Context.MODE_PRIVATE)

    fun loginVersion(account: String) = prefs.getLong("login:$account", 0)
    fun bannerVersion(account: String) = prefs.getLong("banner:$account", 0)

    fun later(account: String, version: Long, banner: Boolean) {
        // A version of 0 or anything above Int.MAX_VALUE throws IllegalArgumentException.
        require(version in 1..Int.MAX_VALUE.toLong())
        val key = "${if (banner) "banner" else "login"}:$account"
        // Keeps the larger value. Calling later with 12 after 15 was stored leaves 15.
        check(prefs.edit().apply { putLong(key, maxOf(prefs.getLong(key, 0), version)) }.commit()) { "Не удалось сохранить выбор обновления" }
    }

    fun export(account: String) = JSONObject()
        .put("loginLaterVersion", loginVersion(account))
        .put("bannerLaterVersion", bannerVersion(account))

    fun restore(account: String, value: JSONObject) {
        // Validating first means a bad object throws before any key is written.
        validate(value)
        check(prefs.edit().apply {
            putLong("login:$account", maxOf(loginVersion(account), value.getLong("loginLaterVersion")))
            putLong("banner:$account", maxOf(bannerVersion(account), value.getLong("bannerLaterVersion")))
        }.commit()) { "Не удалось восстановить настройки обновлений" }
    }

    /**
     * Unlike restore, this takes the given values even when lower, so it can return a stored
     * version to 0.
     */
    fun replace(account: String, value: JSONObject) {
        validate(value)
        check(prefs.edit().apply {
            putLong("login:$account", value.getLong("loginLaterVersion"))
            putLong("banner:$account", value.getLong("bannerLaterVersion"))
        }.commit()) { "Не удалось вернуть настройки обновлений" }
    }

    fun clear(account: String) {
        check(prefs.edit().remove("login:$account").remove("banner:$account").commit()) { "Не удалось очистить настройки обновлений" }
    }

    companion object {
        fun validate(value: JSONObject) {
            listOf("loginLaterVersion", "bannerLaterVersion").forEach {
                // A missing key makes get throw JSONException. Strings or doubles that getLong
                // would coerce, such as "5", fail this type check.
                require(value.get(it) is Int || value.get(it) is Long)
                require(value.getLong(it) in 0..Int.MAX_VALUE.toLong()) { "Некорректные настройки обновлений" }
            }
        }
    }
}
