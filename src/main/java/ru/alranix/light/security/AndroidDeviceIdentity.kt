/*
 * Gives each account a device identity: a UUID kept in preferences plus an EC signing key pair
 * held in the Android keystore, which also signs server nonces. A routing store records which
 * account, if any, owns the single legacy identity and which accounts are marked as scoped.
 * getOrCreate reads those markers to choose the preferences store and key alias.
 * abandonLegacyIdentityFor forces an account onto its own scoped identity, and eraseAccount
 * deletes an account's data and keys. The three routing methods are synchronized, so their reads
 * and writes of the markers do not interleave.
 */
package ru.alranix.light.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class AndroidDeviceIdentity(private val context: Context) {
    private val appContext = context.applicationContext
    private val legacyPreferences = EncryptedPreferences(appContext, "license_device")
    private val routingPreferences = EncryptedPreferences(appContext, "license_device_routing")

    @Synchronized
    fun getOrCreate(accountId: String): DeviceIdentity {
        // Accepts any 36 characters drawn from hex digits and hyphens, such as the 8-4-4-4-12 UUID
        // form; anything else throws IllegalArgumentException.
        require(Regex("[0-9a-fA-F-]{36}").matches(accountId)) { "Некорректный ID аккаунта" }
        // Lowercasing makes markers, store names and aliases the same whatever case the caller
        // passes.
        val normalizedAccountId = accountId.lowercase()
        val marker = scopedMarker(normalizedAccountId)
        val scoped = routingPreferences.getString(marker) == "true"
        val legacyOwner = routingPreferences.getString(LEGACY_IDENTITY_OWNER_KEY)
        val existingLegacyId = legacyPreferences.getString("client_device_id")?.let {
            runCatching {
                UUID.fromString(it)
            }.getOrNull()
        }
        // Legacy is used only if the account is not marked scoped, the stored legacy ID parses as
        // a UUID, no other account owns it, and the legacy key pair exists; for example, the first
        // account claims an unowned legacy identity, and a second account then sees that owner and
        // falls through to its own scoped store.
        val useLegacyIdentity = !scoped && existingLegacyId != null &&
            (legacyOwner == null || legacyOwner == normalizedAccountId) &&
            keyPairExists(LEGACY_DEVICE_KEY_ALIAS)
        val preferences = if (useLegacyIdentity) {
            if (legacyOwner == null) {
                routingPreferences.putString(LEGACY_IDENTITY_OWNER_KEY, normalizedAccountId)
            }
            legacyPreferences
        } else {
            EncryptedPreferences(appContext, scopedPreferencesName(normalizedAccountId))
        }
        val alias = if (useLegacyIdentity) {
            LEGACY_DEVICE_KEY_ALIAS
        } else {
            scopedKeyAlias(normalizedAccountId)
        }
        // A missing or unparsable ID is replaced by a new random UUID, which is written back so
        // later calls return the same value.
        val clientDeviceId = preferences.getString("client_device_id")
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: UUID.randomUUID().also { preferences.putString("client_device_id", it.toString()) }
        // Creates the key pair under the chosen alias if the keystore does not hold it yet.
        val keyPair = getOrCreateKeyPair(alias)
        val publicKeyBytes = keyPair.public.encoded
        return DeviceIdentity(
            clientDeviceId = clientDeviceId,
            publicKeyPem = pem(publicKeyBytes),
            publicKeyFingerprint = sha256Hex(publicKeyBytes),
            signingKeyAlias = alias,
            isLegacyIdentity = useLegacyIdentity
        )
    }

    /**
     * Marks the account as scoped so getOrCreate skips the legacy identity from now on, and frees
     * legacy ownership if this account held it; the legacy ID and key themselves are left in
     * place.
     */
    @Synchronized
    fun abandonLegacyIdentityFor(accountId: String) {
        val normalizedAccountId = accountId.lowercase()
        routingPreferences.putString(scopedMarker(normalizedAccountId), "true")
        if (routingPreferences.getString(LEGACY_IDENTITY_OWNER_KEY) == normalizedAccountId) {
            routingPreferences.remove(LEGACY_IDENTITY_OWNER_KEY)
        }
    }

    @Synchronized
    fun eraseAccount(accountId: String) {
        val normalizedAccountId = accountId.lowercase()
        // Ownership has to be read before anything is cleared, because it decides whether legacy
        // data and the legacy key are removed too.
        val ownsLegacyIdentity = routingPreferences.getString(LEGACY_IDENTITY_OWNER_KEY) == normalizedAccountId
        EncryptedPreferences(appContext, scopedPreferencesName(normalizedAccountId)).clear()
        if (ownsLegacyIdentity) legacyPreferences.clear()
        // Keystore failures are logged rather than thrown, so preference cleanup still completes.
        val keyDeletion = runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.deleteEntry(scopedKeyAlias(normalizedAccountId))
            if (ownsLegacyIdentity) keyStore.deleteEntry(LEGACY_DEVICE_KEY_ALIAS)
        }
        keyDeletion.onFailure {
            Log.w("AccountDeletion", "Cannot remove obsolete device key yet", it)
        }
        val keyDeleted = keyDeletion.isSuccess
        routingPreferences.remove(scopedMarker(normalizedAccountId))
        // The legacy owner is only released once its key is actually gone.
        if (ownsLegacyIdentity && keyDeleted) routingPreferences.remove(LEGACY_IDENTITY_OWNER_KEY)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun sign(identity: DeviceIdentity, nonceBase64Url: String): String {
        // The nonce arrives as base64url; the SHA256withECDSA signature made with the identity's
        // alias is returned base64url-encoded without padding or line breaks.
        val nonce = decodeBase64Url(nonceBase64Url)
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(getOrCreateKeyPair(identity.signingKeyAlias).private)
            update(nonce)
        }.sign()
        return Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private fun getOrCreateKeyPair(alias: String): KeyPair {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val privateKey: Key? = keyStore.getKey(alias, null)
        val certificate = keyStore.getCertificate(alias)
        // An existing entry is reused only when both the private key and its certificate are
        // present; otherwise a new P-256 pair is generated for signing with SHA-256 and no user
        // authentication.
        if (privateKey != null && certificate != null) {
            return KeyPair(certificate.publicKey, privateKey as PrivateKey)
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        val specification = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        generator.initialize(specification)
        return generator.generateKeyPair()
    }

    private fun keyPairExists(alias: String): Boolean {
        return runCatching {
            // Any keystore exception counts as the key pair being absent.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.getKey(alias, null) != null && keyStore.getCertificate(alias) != null
        }.getOrDefault(false)
    }

    /**
     * Hyphens are stripped, so a 36-character account ID becomes 32 hex characters after the
     * prefix.
     */
    private fun scopedPreferencesName(accountId: String): String =
        "license_device_account_${accountId.replace("-", "")}"

    private fun scopedKeyAlias(accountId: String): String =
        "${DEVICE_KEY_ALIAS_PREFIX}_${accountId.replace("-", "")}"

    private fun scopedMarker(accountId: String): String = "scoped_$accountId"

    /**
     * Scoped aliases end in an underscore plus 32 hex characters, so they cannot coincide with the
     * legacy alias, which ends in "_v1".
     */
    private companion object {
        const val DEVICE_KEY_ALIAS_PREFIX = "alranix_light_device_signing"
        const val LEGACY_DEVICE_KEY_ALIAS = "${DEVICE_KEY_ALIAS_PREFIX}_v1"
        const val LEGACY_IDENTITY_OWNER_KEY = "legacy_identity_owner"
    }
}
