/*
 * Keeps a 4-digit local PIN as a salted PBKDF2-HMAC-SHA256 hash, plus a biometric flag, in the
 * encrypted "local_access" preferences. setPin writes the salt and the hash in a single edit.
 * verifyPin recomputes the hash with the stored salt and compares it. The biometric flag can be
 * turned on only while a PIN exists, and disablePin removes all three entries.
 */
package ru.alranix.light.security

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LocalAccessSecurity(context: Context) {
    private val preferences = EncryptedPreferences(context.applicationContext, "local_access")

    /**
     * Both entries must exist and decrypt; if either is missing or unreadable, there is no PIN.
     */
    fun hasPin(): Boolean =
        preferences.getString(PIN_SALT) != null && preferences.getString(PIN_HASH) != null

    fun isBiometricEnabled(): Boolean =
        preferences.getString(BIOMETRIC_ENABLED) == "true"

    fun setPin(pin: String) {
        require(pin.length == PIN_LENGTH && pin.all(Char::isDigit)) {
            "PIN-код должен состоять из 4 цифр."
        }
        // A new random 16-byte salt on every call, so setting the same PIN again stores a
        // different hash.
        val salt = ByteArray(SALT_BYTES).also(SecureRandom()::nextBytes)
        val hash = derivePinHash(pin, salt)
        preferences.putAll(
            mapOf(
                PIN_SALT to Base64.encodeToString(salt, Base64.NO_WRAP),
                PIN_HASH to Base64.encodeToString(hash, Base64.NO_WRAP)
            )
        )
    }

    fun verifyPin(pin: String): Boolean {
        val salt = preferences.getString(PIN_SALT)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        val expected = preferences.getString(PIN_HASH)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return false
        // MessageDigest.isEqual does not stop at the first differing byte; an exception while
        // deriving the hash counts as a mismatch.
        return runCatching { MessageDigest.isEqual(expected, derivePinHash(pin, salt)) }.getOrDefault(false)
    }

    fun disablePin() {
        preferences.remove(PIN_SALT, PIN_HASH, BIOMETRIC_ENABLED)
    }

    fun setBiometricEnabled(enabled: Boolean) {
        if (enabled) {
            require(hasPin()) { "Сначала установите PIN-код." }
            preferences.putString(BIOMETRIC_ENABLED, "true")
        } else {
            preferences.remove(BIOMETRIC_ENABLED)
        }
    }

    fun removeBiometricWithoutPin() {
        // Drops a biometric flag left behind once the PIN entries are gone or can no longer be
        // read.
        if (!hasPin()) preferences.remove(BIOMETRIC_ENABLED)
    }

    private fun derivePinHash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Wipes the PIN characters held by the spec even when key derivation throws.
            spec.clearPassword()
        }
    }

    private companion object {
        const val PIN_LENGTH = 4
        const val SALT_BYTES = 16
        const val HASH_BITS = 256
        const val PBKDF2_ITERATIONS = 150_000
        const val PIN_SALT = "pin_salt"
        const val PIN_HASH = "pin_hash"
        const val BIOMETRIC_ENABLED = "biometric_enabled"
    }
}
