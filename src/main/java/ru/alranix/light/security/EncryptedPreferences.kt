/*
 * Stores string values in a private SharedPreferences file, each value sealed with AES-GCM while
 * the keys stay readable. Writes pass through encrypt and reads through decrypt, and both take the
 * key from encryptionKey: the injected keyProvider if one is given, else one AES key created once
 * in the Android Keystore and reused afterwards.
 */
package ru.alranix.light.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class EncryptedPreferences(
    context: Context,
    name: String,
    private val keyProvider: (() -> SecretKey)? = null
) {
    private val preferences = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A missing entry, a malformed one, or one that fails the GCM tag check all give null, because
     * runCatching swallows the decrypt failure.
     */
    fun getString(key: String): String? =
        preferences.getString(key, null)?.let { runCatching { decrypt(it) }.getOrNull() }
    fun getLong(key: String): Long? = getString(key)?.toLongOrNull()

    fun putString(key: String, value: String) {
        preferences.edit { putString(key, encrypt(value)) }
    }

    /**
     * All values go into one editor; durable uses commit, which writes synchronously on the
     * caller's thread, otherwise apply writes in the background.
     */
    fun putAll(values: Map<String, String>, durable: Boolean = false) {
        val editor = preferences.edit()
        values.forEach { (key, value) -> editor.putString(key, encrypt(value)) }
        if (durable) editor.commit() else editor.apply()
    }

    fun remove(vararg keys: String) {
        preferences.edit { keys.forEach { remove(it) } }
    }

    fun clear() {
        preferences.edit { clear() }
    }

    // Stored as "<base64 IV>.<base64 ciphertext>".
    private fun encrypt(value: String): String {
        // Init without parameters lets the provider pick a fresh random IV, read back from
        // cipher.iv, so equal plaintexts give different stored text.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$iv.$payload"
    }

    private fun decrypt(value: String): String {
        // Base64 output never contains a dot, so splitting at the first dot yields exactly the IV
        // and the payload.
        val parts = value.split('.', limit = 2)
        require(parts.size == 2) { "Invalid encrypted preference" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    private fun encryptionKey(): SecretKey {
        // An injected provider bypasses the Keystore and is called on every encrypt and decrypt.
        keyProvider?.let { return it() }
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(STATE_KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                STATE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Every Keystore-backed instance uses this alias and so shares one key, whatever the file
         * name.
         */
        const val STATE_KEY_ALIAS = "alranix_light_license_state_v1"
    }
}
