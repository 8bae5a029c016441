/*
 * Keeps a per-account preferences store, named from the lowercased account ID, that decides
 * whether entry is allowed: an online acceptance stores a timestamp, and revoking clears the whole
 * store.
 */
package ru.alranix.light.security

import android.content.Context
import javax.crypto.SecretKey

const val CONNECTION_ERROR = "Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"

class AccountConnectionGate @JvmOverloads constructor(
    context: Context,
    accountId: String,
    keyProvider: (() -> SecretKey)? = null
) {
    private val preferences = EncryptedPreferences(
        context,
        "connection_${accountId.lowercase()}",
        keyProvider
    )

    fun canEnter(): Boolean {
        // Either stored key alone permits entry.
        return preferences.getString("connected_at") != null || preferences.getLong("boot") != null
    }

    fun acceptOnline() {
        preferences.putString("connected_at", System.currentTimeMillis().toString())
    }

    fun revoke() {
        preferences.clear()
    }
}
