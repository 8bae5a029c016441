/*
 * Talks to the authorization server's JSON API and keeps the client's session state for login,
 * registration, email verification, password reset and change, and token refresh. Each network
 * call runs on one executor shared by all instances and posts its Result back through the
 * main-thread handler, with exceptions mapped to user-facing messages. Session state lives in
 * three places: the in-memory currentSession, a refresh token with its expiry in the
 * server_session store, and the active account id in the server_account store. acceptSession and
 * refresh keep these in step, and authenticatedSession reuses the in-memory session until it is
 * close to expiry, then falls back to refresh.
 */
package ru.alranix.light.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKey
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject
import ru.alranix.light.security.EncryptedPreferences
import ru.alranix.light.shared.MailingConsents

/**
 * Maps a server detail code to the Russian message shown to the user, and falls back on the HTTP
 * status for codes not listed. For example, an unknown or empty detail with status 503 gives the
 * server-unavailable text, while the same detail with 422 asks the user to check what they
 * entered.
 */
internal fun messageForServerError(detail: String, statusCode: Int): String = when (detail) {
    "invalid_credentials" -> "Неверный email или пароль."
    "authentication_unavailable" -> "Сервер авторизации временно недоступен. Повторите попытку позже."
    "too_many_login_attempts" -> "Слишком много попыток входа. Повторите через 15 минут."
    "account_unavailable" -> "Учётная запись недоступна. Обратитесь в поддержку."
    "email_not_verified" -> "Подтвердите email кодом из письма, затем войдите."
    "email_code_rate_limited" -> "Отправлено слишком много кодов. Повторите запрос через час."
    "email_code_cooldown" -> "Код можно отправлять не чаще раза в минуту. Повторите позже."
    "password_change_required" -> "Требуется сменить пароль."
    "password_change_same_password" -> "Новый пароль должен отличаться от прежнего."
    "password_change_not_required" -> "Пароль уже изменён. Войдите с новым паролем."
    "password_change_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    "password_change_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    "invalid_refresh_token" -> "Сессия завершена. Войдите в приложение снова."
    "invalid_email" -> "Укажите корректный email."
    "email_domain_not_allowed" -> "Используйте email на домене .ru, .рф, .рус, .su, .moscow или .москва."
    "email_already_registered" -> "Пользователь с таким email уже зарегистрирован. Войдите или восстановите пароль."
    "email_delivery_unavailable" -> "Не удалось отправить письмо. Повторите попытку позже."
    "email_verification_code_invalid_or_expired" -> "Код неверный, истёк или исчерпаны пять попыток. Запросите новый код."
    "password_reset_link_invalid" -> "Ссылка восстановления недействительна или её срок истёк."
    "email_verification_link_invalid" -> "Ссылка подтверждения недействительна или её срок истёк."
    "registration_conflict" -> "Не удалось завершить регистрацию. Повторите попытку позже."
    else -> if (statusCode >= 500) {
        "Сервер временно недоступен. Повторите попытку позже."
    } else {
        "Не удалось выполнить запрос. Проверьте введённые данные."
    }
}

/** Признак отсутствия сохранённой сессии. */
const val NO_SAVED_SESSION: String = "no_saved_session"

/**
 * The optional keyProvider is handed to both encrypted stores. When request is given, postJson
 * calls it instead of opening a connection, so every endpoint can run against a stub.
 */
internal class ServerAuthApi(
    context: Context,
    keyProvider: (() -> SecretKey)? = null,
    private val request: ((String, JSONObject) -> JSONObject)? = null,
) {
    /**
     * Holds the refresh token and its expiry, and is cleared whenever the saved session must end,
     * including on 401 rejections.
     */
    private val preferences = EncryptedPreferences(context.applicationContext, "server_session", keyProvider)
    /**
     * Kept in a separate store so that clearing the session does not forget which account is
     * active.
     */
    private val accountPreferences = EncryptedPreferences(context.applicationContext, "server_account", keyProvider)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written on the executor thread and read on the caller's thread, which is why it is volatile.
     */
    @Volatile private var currentSession: ServerAuthSession? = null

    fun authenticatedSession(onResult: (Result<ServerAuthSession>) -> Unit) {
        // The cached session is reused only while it belongs to the active account and has more
        // than 30 seconds left; one that expires in 20 seconds goes to refresh instead. On this
        // path onResult runs at once on the caller's thread, not through the main handler.
        val current = currentSession
        if (current != null && current.userId == activeAccountId() &&
            current.accessTokenExpiresAt.isAfter(Instant.now().plusSeconds(30))
        ) {
            onResult(Result.success(current))
            return
        }
        refresh(onResult)
    }

    fun login(
        email: String,
        password: String,
        rememberSession: Boolean,
        onResult: (Result<ServerAuthSession>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val response = try {
                    postJson(
                        "/auth/login",
                        JSONObject().put("email", email.trim()).put("password", password),
                    )
                } catch (error: ServerAuthRejectedException) {
                    // A password_change_required rejection is replaced by the exception built by
                    // passwordChangeRequired when the body carries a usable user_id; otherwise the
                    // original rejection is rethrown.
                    passwordChangeRequired(error)?.let { throw it } ?: throw error
                }
                // On success, the session and, if requested, the refresh token are stored before
                // the result is posted.
                Result.success(acceptSession(response = response, rememberSession = rememberSession))
            } catch (error: ServerAuthRejectedException) {
                Result.failure(error)
            } catch (_: IOException) {
                // Any IOException, including a timeout, is reported with the generic connection
                // message, while server rejections keep their own mapped message.
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                // Rejections must be caught before this clause, because
                // ServerAuthRejectedException is an IllegalStateException and would otherwise end
                // up here.
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Returns null unless the rejection is password_change_required and its body has a user_id of
     * 36 hex digits and hyphens. When it applies, the saved refresh token and the in-memory
     * session are dropped and the pending user becomes the active account.
     */
    private fun passwordChangeRequired(error: ServerAuthRejectedException): PasswordChangeRequiredException? {
        if (error.detail != "password_change_required") return null
        // A rejection without a JSON body is read as an empty object, so the absent user_id fails
        // the pattern check and the method returns null.
        val challenge = error.body ?: JSONObject()
        val pendingUser = challenge.optString("user_id").takeIf {
            it.matches(Regex("[0-9a-fA-F-]{36}"))
        } ?: return null
        preferences.clear()
        currentSession = null
        accountPreferences.putString(ACTIVE_USER_ID, pendingUser)
        return PasswordChangeRequiredException(
            userId = pendingUser,
            explanation = challenge.optString("message").trim(),
        )
    }

    /**
     * Asks the server to mail a code for a required password change, authenticating with the
     * current email and password; only status code_sent counts as success.
     */
    fun requestPasswordChangeCode(
        email: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val response = postJson(
                    "/auth/password-change/request-code",
                    JSONObject().put("email", email.trim()).put("password", password),
                )
                if (response.optString("status") != "code_sent") error(INVALID_RESPONSE)
                Result.success(Unit)
            } catch (error: ServerAuthRejectedException) {
                Result.failure(error)
            } catch (_: IOException) {
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Sends the old password, the mailed code and the new password; a successful reply is a full
     * session and is accepted the same way as a login.
     */
    fun completePasswordChange(
        email: String,
        password: String,
        code: String,
        newPassword: String,
        rememberSession: Boolean,
        onResult: (Result<ServerAuthSession>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val response = postJson(
                    "/auth/password-change/complete",
                    JSONObject()
                        .put("email", email.trim())
                        .put("password", password)
                        .put("code", code)
                        .put("new_password", newPassword),
                )
                Result.success(acceptSession(response = response, rememberSession = rememberSession))
            } catch (error: ServerAuthRejectedException) {
                Result.failure(error)
            } catch (_: IOException) {
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Parsing comes first, so a malformed token throws before any stored state changes. If the
     * session is not to be remembered, the store is cleared so that no refresh token from an
     * earlier login survives and only the in-memory session remains.
     */
    private fun acceptSession(response: JSONObject, rememberSession: Boolean): ServerAuthSession {
        val session = parseSession(response)
        accountPreferences.putString(ACTIVE_USER_ID, session.userId)
        if (rememberSession) {
            preferences.putAll(
                mapOf(
                    "refresh_token" to response.getString("refresh_token"),
                    "refresh_expires_at" to response.getString("refresh_token_expires_at"),
                ),
                durable = true,
            )
        } else {
            preferences.clear()
        }
        // Set last, so currentSession is replaced only after the stores have been updated.
        currentSession = session
        return session
    }

    /**
     * Registration asks for code verification and sends the three mailing consents; success
     * requires both status verification_required and verification_method code in the reply.
     */
    fun register(
        email: String,
        password: String,
        consents: MailingConsents,
        onResult: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val response = postJson(
                    "/auth/register",
                    JSONObject()
                        .put("verification_method", "code")
                        .put("email", email.trim())
                        .put("password", password)
                        .put("marketing_consent", consents.marketing)
                        .put("updates_consent", consents.updates)
                        .put("techno_consent", consents.techno),
                )
                if (response.optString("status") != "verification_required") {
                    throw IllegalStateException(INVALID_RESPONSE)
                }
                if (response.optString("verification_method") != "code") {
                    throw IllegalStateException(
                        "Подтверждение почты кодом ещё не включено на сервере. " +
                            "Требуется обновление сервера.",
                    )
                }
                Result.success(Unit)
            } catch (error: ServerAuthRejectedException) {
                Result.failure(error)
            } catch (_: IOException) {
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Applies the same two reply checks as register, and userFacingResult applies the shared error
     * mapping.
     */
    fun resendEmailVerification(email: String, onResult: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = userFacingResult {
                val response = postJson(
                    "/auth/resend-email-verification",
                    JSONObject()
                        .put("email", email.trim())
                        .put("verification_method", "code"),
                )
                if (response.optString("status") != "verification_required") {
                    error(INVALID_RESPONSE)
                }
                if (response.optString("verification_method") != "code") {
                    error(
                        "Подтверждение почты кодом ещё не включено на сервере. " +
                            "Требуется обновление сервера.",
                    )
                }
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Only the status password_reset_email_if_exists is accepted as success.
     */
    fun requestPasswordReset(email: String, onResult: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = try {
                val response = postJson(
                    "/auth/request-password-reset",
                    JSONObject().put("email", email.trim()),
                )
                if (response.optString("status") != "password_reset_email_if_exists") {
                    throw IllegalStateException(INVALID_RESPONSE)
                }
                Result.success(Unit)
            } catch (error: ServerAuthRejectedException) {
                Result.failure(error)
            } catch (_: IOException) {
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Confirms the email with a token rather than a code; success is status email_verified.
     */
    fun completeEmailVerification(token: String, onResult: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = userFacingResult {
                val response = postJson(
                    "/auth/complete-email-verification",
                    JSONObject().put("token", token),
                )
                if (response.optString("status") != "email_verified") error(INVALID_RESPONSE)
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Code-based confirmation sends the password along with the mailed code; success is status
     * email_verified.
     */
    fun completeEmailVerificationCode(
        email: String,
        code: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = userFacingResult {
                val response = postJson(
                    "/auth/complete-email-verification-code",
                    JSONObject()
                        .put("email", email.trim())
                        .put("code", code)
                        .put("password", password),
                )
                if (response.optString("status") != "email_verified") error(INVALID_RESPONSE)
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Sets a new password with a reset token; success is status password_reset_completed.
     */
    fun completePasswordReset(
        token: String,
        password: String,
        onResult: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = userFacingResult {
                val response = postJson(
                    "/auth/complete-password-reset",
                    JSONObject().put("token", token).put("password", password),
                )
                if (response.optString("status") != "password_reset_completed") {
                    error(INVALID_RESPONSE)
                }
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * With a stored refresh token, exchanges it at /auth/refresh and saves the token pair from the
     * reply. Without one, it can only hand back an in-memory session that is still valid for the
     * active account.
     */
    fun refresh(onResult: (Result<ServerAuthSession>) -> Unit) {
        executor.execute {
            val result = try {
                val refreshToken = preferences.getString("refresh_token")
                if (refreshToken == null) {
                    // Without a stored refresh token only a still valid in-memory session can be used
                    val current = currentSession
                    if (
                        current != null &&
                        current.userId == activeAccountId() &&
                        current.accessTokenExpiresAt.isAfter(Instant.now().plusSeconds(30))
                    ) {
                        Result.success(current)
                    } else {
                        // This self-made 401 rejection goes through the catch below like a server
                        // 401, so the store is cleared there too.
                        throw ServerAuthRejectedException(
                            status = 401,
                            detail = NO_SAVED_SESSION,
                            message = "Нет сохранённой сессии. Войдите по email и паролю и " +
                                "включите «Запомнить вход на этом телефоне», чтобы " +
                                "использовать PIN и биометрию после перезагрузки телефона.",
                        )
                    }
                } else {
                    val response = postJson(
                        "/auth/refresh",
                        JSONObject().put("refresh_token", refreshToken),
                    )
                    val session = parseSession(response)
                    // The new session is checked against the active account before anything is
                    // saved, so a token for another account leaves the stored token and
                    // currentSession unchanged.
                    val activeAccount = accountPreferences.getString(ACTIVE_USER_ID)
                    if (activeAccount != null && activeAccount != session.userId) {
                        throw IllegalStateException(
                            "Сессия сервера относится к другому аккаунту. " +
                                "Войдите по email и паролю.",
                        )
                    }
                    // The reply's refresh token replaces the stored one; the token just sent is
                    // not kept.
                    preferences.putAll(
                        mapOf(
                            "refresh_token" to response.getString("refresh_token"),
                            "refresh_expires_at" to response.getString("refresh_token_expires_at"),
                        ),
                        durable = true,
                    )
                    currentSession = session
                    Result.success(session)
                }
            } catch (error: ServerAuthRejectedException) {
                // Any 401 ends the saved session, while other rejection statuses leave the refresh
                // token in place for a later retry.
                if (error.endsSession) preferences.clear()
                Result.failure(error)
            } catch (_: IOException) {
                Result.failure(IllegalStateException(NETWORK_ERROR))
            } catch (_: Exception) {
                Result.failure(IllegalStateException(UNEXPECTED_ERROR))
            }
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Drops the in-memory session and the saved refresh token but keeps the active account id;
     * clearActiveAccount removes that separately.
     */
    fun clearSession() {
        currentSession = null
        preferences.clear()
    }

    fun activeAccountId(): String? = accountPreferences.getString(ACTIVE_USER_ID)

    /**
     * Returns true only when there is a stored refresh token and a stored expiry that parses and
     * lies in the future. A parse failure becomes null, and null == true is false.
     */
    fun hasSavedSession(): Boolean {
        preferences.getString("refresh_token") ?: return false
        val expiresAt = runCatching {
            parseServerInstant(preferences.getString("refresh_expires_at").orEmpty())
        }.getOrNull()
        return expiresAt?.isAfter(Instant.now()) == true
    }

    /**
     * Checks for presence alone, so it is true even for an expired token, unlike hasSavedSession.
     */
    fun hasStoredSession(): Boolean = preferences.getString("refresh_token") != null

    fun clearActiveAccount() {
        accountPreferences.remove(ACTIVE_USER_ID)
    }

    @Throws(JSONException::class)
    private fun parseSession(response: JSONObject): ServerAuthSession {
        // The access token is split on dots, and its second segment is decoded as URL-safe Base64
        // without padding into a JSON claim set; for a token a.b.c the payload is b. A token with
        // no dot has no such segment and is rejected.
        val accessToken = response.getString("access_token")
        val payload = accessToken.split('.').getOrNull(1)
            ?: throw IllegalStateException("Сервер вернул некорректный токен")
        val claims = JSONObject(
            String(
                Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                Charsets.UTF_8,
            ),
        )
        // The account id comes from the sub claim and must be 36 hex digits and hyphens.
        val userId = claims.optString("sub")
            .takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) }
            ?: throw IllegalStateException("В токене сервера отсутствует ID аккаунта")
        // server_time is optional: a blank or absent value gives null instead of being parsed.
        return ServerAuthSession(
            userId = userId,
            accessToken = accessToken,
            accessTokenExpiresAt = parseServerInstant(response.getString("access_token_expires_at")),
            serverTime = response.optString("server_time")
                .takeIf(String::isNotBlank)
                ?.let(::parseServerInstant),
        )
    }

    /**
     * Gives several endpoints the same error mapping. Server rejections pass through with their
     * own message, IOException becomes the connection message, and everything else becomes
     * UNEXPECTED_ERROR, including error() calls and JSON parse failures. Rejections are caught
     * before Exception because they are IllegalStateExceptions.
     */
    private inline fun <T> userFacingResult(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: ServerAuthRejectedException) {
        Result.failure(error)
    } catch (_: IOException) {
        Result.failure(IllegalStateException(NETWORK_ERROR))
    } catch (_: Exception) {
        Result.failure(IllegalStateException(UNEXPECTED_ERROR))
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        // When a request hook is present it answers instead, and no connection is opened.
        if (request != null) return request.invoke(path, body)
        // Paths are appended to API_BASE_URL, so /auth/login is sent under the api/v1 prefix on
        // SERVER_HOST.
        val connection = URL("$API_BASE_URL$path").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-App-Version", "0.4.0")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            // Error statuses are read from errorStream, and a null stream gives empty text.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A non-2xx body is parsed as JSON if possible, and its detail picks the message. For
            // a 500 with an HTML body the parse fails, detail is empty, and the status-based
            // server-unavailable text is used.
            if (connection.responseCode !in 200..299) {
                val responseBody = runCatching { JSONObject(text) }.getOrNull()
                val detail = responseBody?.optString("detail").orEmpty()
                throw ServerAuthRejectedException(
                    status = connection.responseCode,
                    detail = detail,
                    message = messageForServerError(detail, connection.responseCode),
                    body = responseBody,
                )
            }
            // A 2xx reply that is empty or not a JSON object throws here, and callers report that
            // as UNEXPECTED_ERROR.
            return JSONObject(text)
        } finally {
            // Runs in finally, so the connection is released whether the request succeeded, was
            // rejected or failed.
            connection.disconnect()
        }
    }

    private companion object {
        private const val ACTIVE_USER_ID = "active_user_id"
        private const val NETWORK_ERROR =
            "Ошибка подключения к серверу\n" +
                "Проверьте ваше соединение с интернетом и повторите попытку"
        private const val UNEXPECTED_ERROR =
            "Не удалось выполнить запрос. Повторите попытку позже."
        private const val INVALID_RESPONSE = "Неожиданный ответ сервера"
        /**
         * Shared by every ServerAuthApi instance, so queued auth requests run one at a time in
         * submission order and their updates to stored state do not overlap one another.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
