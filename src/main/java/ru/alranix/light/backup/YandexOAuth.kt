/*
 * Runs the Yandex OAuth sign-in with a PKCE verifier. authorize builds the browser URI carrying
 * state and an S256 challenge. validate checks the redirect that comes back. exchange builds the
 * form-encoded parameters that trade the returned code, sent with that same verifier, for a token.
 */
package ru.alranix.light.backup

import android.net.Uri
import java.security.MessageDigest
import java.util.Base64

object YandexOAuth {
    const val REDIRECT = "techno-uchet-light://yandex-auth"

    /**
     * A null uri gives false.
     */
    fun callback(uri: Uri?) =
        uri?.scheme == "techno-uchet-light" && uri.host == "yandex-auth"

    /**
     * SHA-256 of the verifier's ASCII bytes, in URL-safe Base64 without padding.
     */
    fun challenge(verifier: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun authorize(client: String, state: String, verifier: String): Uri =
        Uri.parse("https://oauth.yandex.ru/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", client)
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("state", state)
            .appendQueryParameter("scope", "cloud_api:disk.app_folder")
            .appendQueryParameter("code_challenge", challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build()

    /**
     * Checks run in order, and each failure throws IllegalArgumentException. The elapsed time now
     * - at must lie within 0 to 600000 ms, so a clock set back also fails.
     */
    fun validate(uri: Uri, owner: String, expectedOwner: String, state: String, at: Long, now: Long) {
        require(callback(uri)) {
            "Некорректный адрес подключения"
        }
        // The callback must arrive within ten minutes of starting the sign-in
        require(owner == expectedOwner && now - at in 0..10 * 60 * 1000) {
            "Начните подключение Яндекс Диска заново"
        }
        // MessageDigest.isEqual is used so the compare time does not depend on where the bytes
        // differ. A missing state parameter is compared as an empty value.
        require(
            MessageDigest.isEqual(
                state.toByteArray(Charsets.UTF_8),
                uri.getQueryParameter("state").orEmpty().toByteArray(Charsets.UTF_8),
            ),
        ) {
            "Не удалось подтвердить запрос подключения"
        }
    }

    /**
     * Uri.encode percent-encodes each key and value, and the pairs are joined with "&".
     */
    fun exchange(client: String, code: String, verifier: String): String =
        listOf(
            "grant_type" to "authorization_code",
            "client_id" to client,
            "code" to code,
            "code_verifier" to verifier,
        ).joinToString("&") { (key, value) -> "${Uri.encode(key)}=${Uri.encode(value)}" }
}
