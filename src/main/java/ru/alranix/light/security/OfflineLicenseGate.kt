/*
 * Decides whether local data may be created or changed offline, based on a server-issued license
 * token kept in an encrypted store per account. acceptOnlineGrant checks the token's claims, its
 * device binding and its signature, then saves it with the elapsed-realtime moment and boot id of
 * acceptance. currentWriteAccess reads those values back and blocks writes after a reboot, once
 * the offline window has run out, or once the token's exp has passed. When stored values are
 * missing or malformed it also wipes the store. debugInfo reads the stored claims back without
 * checking them.
 */
package ru.alranix.light.security

import android.content.Context
import android.os.SystemClock
import java.security.Signature
import java.time.Instant
import java.util.UUID
import javax.crypto.SecretKey
import org.json.JSONObject

internal class OfflineLicenseGate(
    context: Context,
    accountId: String?,
    keyProvider: (() -> SecretKey)?,
) {
    private val applicationContext = context.applicationContext
    /**
     * Lowercased only for the subject comparison in verifyGrant; null means a token for any
     * subject is accepted.
     */
    private val normalizedAccountId = accountId?.lowercase()
    /**
     * The store name uses the raw accountId, not the lowercased one, so ids differing only in case
     * get separate stores.
     */
    private val preferences =
        EncryptedPreferences(
            applicationContext,
            if (accountId != null) "offline_license_$accountId" else "offline_license",
            keyProvider,
        )

    constructor(context: Context, accountId: String? = null) : this(context, accountId, null)

    /**
     * Checks run in order, and the first failing one decides the result. A missing grant blocks
     * without clearing, while a missing or invalid timing field clears the whole store.
     */
    fun currentWriteAccess(): LocalWriteAccess {
        val token =
            preferences.getString(KEY_GRANT)
                ?: return LocalWriteAccess.Blocked(
                    "Для создания и изменения данных требуется подключение к серверу.",
                )
        val verifiedAtElapsed =
            preferences.getLong(KEY_VERIFIED_AT_ELAPSED) ?: return clearAndBlock()
        val maxOfflineMillis =
            preferences.getLong(KEY_MAX_OFFLINE_MILLIS) ?: return clearAndBlock()

        // The upper bound is MAX_GRANT_WINDOW_MILLIS, 604,800,000 ms; zero or negative windows are
        // treated as corruption.
        if (token.isBlank() || maxOfflineMillis !in 1..MAX_GRANT_WINDOW_MILLIS) {
            return clearAndBlock()
        }

        // Elapsed realtime restarts after a reboot, so the stored grant cannot be trusted then.
        val nowElapsed = SystemClock.elapsedRealtime()
        // A counter lower than the stored value also means the clock restarted, even when no boot
        // id was recorded. The grant is kept, not cleared, in this case.
        if (BootSession.changed(applicationContext, preferences.getString(KEY_VERIFIED_BOOT_ID)) ||
            nowElapsed < verifiedAtElapsed
        ) {
            return LocalWriteAccess.Blocked(
                "После перезагрузки телефона для создания и изменения данных нужен интернет.",
            )
        }

        // Example: accepted at elapsed 10,000 with a window of 3,600,000, writes are blocked from
        // elapsed 3,610,000 on.
        if (nowElapsed - verifiedAtElapsed >= maxOfflineMillis) {
            return LocalWriteAccess.Blocked(
                "Срок офлайн-работы закончился. Подключитесь к интернету для проверки лицензии.",
            )
        }

        // exp is read unverified from the payload segment; any split, decode or JSON failure
        // counts as corruption.
        val expiresAt = runCatching {
            JSONObject(String(decodeBase64Url(token.split(*charArrayOf())[1]))).getLong("exp")
        }.getOrNull() ?: return clearAndBlock()

        // exp is in seconds, so it is scaled to milliseconds before the wall-clock comparison.
        return if (System.currentTimeMillis() < expiresAt * 1_000) {
            LocalWriteAccess.Allowed
        } else {
            LocalWriteAccess.Blocked(
                "Срок офлайн-работы закончился. Подключитесь к интернету для проверки лицензии.",
            )
        }
    }

    /**
     * Every failure, including verification and storage errors, is returned as a failed Result.
     * Nothing is written unless all checks pass.
     */
    fun acceptOnlineGrant(grant: OnlineLicenseGrant, identity: DeviceIdentity): Result<Unit> =
        runCatching {
            val verified = verifyGrant(grant.grant, identity, grant.deviceId)

            // The separately sent expiry must match the signed one to the second.
            require(verified.expiresAt.epochSecond == grant.grantExpiresAt.epochSecond) {
                "Срок разрешения не совпадает с подписью сервера"
            }
            require(verified.maxOfflineMillis in 1..MAX_GRANT_WINDOW_MILLIS) {
                "Недопустимый срок офлайн-разрешения"
            }
            // A license ending exactly at serverTime is still accepted.
            require(!grant.licenseEndsAt.isBefore(grant.serverTime)) { "Лицензия уже закончилась" }

            // Removed first so that, when BootSession.id yields null, no boot id from an earlier
            // grant survives next to the new token.
            preferences.remove(KEY_VERIFIED_BOOT_ID)
            preferences.putAll(
                buildMap {
                    BootSession.id(applicationContext)?.let {
                        put(KEY_VERIFIED_BOOT_ID, it)
                    }
                    put(KEY_GRANT, grant.grant)
                    // The window is measured from acceptance on this device, not from the token's
                    // issue time.
                    put(KEY_VERIFIED_AT_ELAPSED, SystemClock.elapsedRealtime().toString())
                } +
                    mapOf(
                        KEY_MAX_OFFLINE_MILLIS to
                            verified.maxOfflineMillis.toString(),
                        KEY_DEVICE_ID to grant.deviceId.toString(),
                        KEY_LICENSE_ENDS_AT to grant.licenseEndsAt.toString(),
                    ),
            )
        }

    /**
     * Performs no signature or device check. present is true even when the claims cannot be
     * parsed, and blank string claims become null.
     */
    fun debugInfo(): OfflineGrantDebugInfo {
        val token = preferences.getString(KEY_GRANT) ?: return OfflineGrantDebugInfo()
        val claims =
            runCatching {
                val parts = token.split(*charArrayOf())
                require(parts.size == 3)
                JSONObject(String(decodeBase64Url(parts[1])))
            }.getOrNull() ?: return OfflineGrantDebugInfo(present = true)

        return OfflineGrantDebugInfo(
            present = true,
            accountId = claims.optString("sub").takeIf { it.isNotBlank() },
            deviceId = claims.optString("device_id").takeIf { it.isNotBlank() },
            clientDeviceId = claims.optString("client_device_id").takeIf { it.isNotBlank() },
            licenseId = claims.optString("license_id").takeIf { it.isNotBlank() },
            canWrite = claims.optBoolean("can_write", false),
            issuedAt = claims.optLong("", 0L).takeIf { it > 0L }?.let { formatLocalDateTime(it) },
            expiresAt = claims.optLong("exp", 0L).takeIf { it > 0L }?.let { formatLocalDateTime(it) },
            licenseEndsAt = preferences.getString(KEY_LICENSE_ENDS_AT)?.let {
                // Falls back to the raw stored text when it is not a parsable Instant.
                runCatching { formatLocalDateTime(Instant.parse(it)) }
                    .getOrDefault(it)
            },
            verifiedAtElapsedMillis = preferences.getLong(KEY_VERIFIED_AT_ELAPSED),
            maxOfflineMillis = preferences.getLong(KEY_MAX_OFFLINE_MILLIS),
        )
    }

    fun clear() {
        preferences.clear()
    }

    /**
     * Wipes every key, including the boot id and the license end, so the next call sees no grant
     * at all.
     */
    private fun clearAndBlock(): LocalWriteAccess {
        clear()
        return LocalWriteAccess.Blocked(
            "Разрешение на офлайн-работу повреждено. Подключитесь к серверу.",
        )
    }

    /**
     * Claim and device checks run before the signature check. Any require failure throws
     * IllegalArgumentException, which acceptOnlineGrant turns into a failed Result.
     */
    private fun verifyGrant(
        token: String,
        identity: DeviceIdentity,
        expectedDeviceId: UUID,
    ): VerifiedGrant {
        val parts = token.split(*charArrayOf())
        require(parts.size == 3 && parts.all { it.isNotBlank() }) {
            "Некорректное разрешение сервера"
        }

        val header = JSONObject(String(decodeBase64Url(parts[0])))
        val payload = JSONObject(String(decodeBase64Url(parts[1])))
        require(header.optString("") == "") { "Неизвестный алгоритм подписи" }
        // The subject comparison ignores case and is skipped entirely when no account was given.
        require(
            normalizedAccountId == null ||
                payload.optString("sub").equals(normalizedAccountId, ignoreCase = true),
        )
        require(payload.optString("") == "offline_license") {
            "Неверный тип разрешения"
        }
        require(payload.optString("") == "") {
            "Неверный издатель разрешения"
        }
        require(
            payload.optString("") == "techno-uchet-light-offline-license",
        ) { "Неверная аудитория разрешения" }
        require(payload.optBoolean("can_write", false)) { "Разрешение не даёт права записи" }
        require(payload.optString("client_device_id") == identity.clientDeviceId.toString()) {
            "Разрешение выдано другому телефону"
        }
        require(payload.optString("device_key_fingerprint") == identity.publicKeyFingerprint) {
            "Разрешение не соответствует ключу телефона"
        }
        require(payload.optString("device_id") == expectedDeviceId.toString()) {
            "Разрешение не соответствует устройству"
        }

        val issuedAt = payload.getLong("")
        val expiresAt = payload.getLong("exp")
        // The window is derived from the token's own times. Example: issued at 1,000 with exp
        // 4,600 gives 3,600 s, or 3,600,000 ms.
        val maxOfflineMillis = (expiresAt - issuedAt) * 1_000
        require(maxOfflineMillis in 1..MAX_GRANT_WINDOW_MILLIS) { "Неверный срок разрешения" }

        // The signed content is the first two segments joined by a dot, as ASCII bytes.
        verifyEs256Signature(
            signedContent = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII),
            joseSignature = decodeBase64Url(parts[2]),
        )

        return VerifiedGrant(
            deviceId = UUID.fromString(payload.getString("device_id")),
            expiresAt = Instant.ofEpochSecond(expiresAt),
            maxOfflineMillis = maxOfflineMillis,
        )
    }

    /**
     * The JOSE-form signature is converted with joseEs256ToDer before verifying, and a mismatch
     * throws through require.
     */
    private fun verifyEs256Signature(signedContent: ByteArray, joseSignature: ByteArray) {
        val verifier = Signature.getInstance("")
        verifier.initVerify(loadServerPublicKey(applicationContext))
        verifier.update(signedContent)
        require(verifier.verify(joseEs256ToDer(joseSignature))) {
            "Подпись разрешения недействительна"
        }
    }

    private companion object {
        /**
         * Seven days in milliseconds, 604,800,000; it bounds both stored and newly accepted
         * windows.
         */
        const val MAX_GRANT_WINDOW_MILLIS = 7L * 24 * 60 * 60 * 1000

        const val KEY_GRANT = "grant"
        const val KEY_VERIFIED_AT_ELAPSED = "verified_at_elapsed"
        const val KEY_VERIFIED_BOOT_ID = "verified_boot_id"
        const val KEY_MAX_OFFLINE_MILLIS = "max_offline_millis"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_LICENSE_ENDS_AT = "license_ends_at"
    }
}
