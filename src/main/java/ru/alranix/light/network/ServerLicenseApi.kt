/*
 * Talks to a license server over HTTPS to obtain, release and restore a stored offline permission
 * to write documents, then turns the outcomes into status text for the UI. Every network call runs
 * on one single-thread executor, so requests never overlap and run in the order they were
 * submitted; callbacks are posted back to the main looper. Each license check is recorded per
 * lowercased account ID, and accessStatus, writeAccessWarning and canRecoverInstallation combine
 * that record with the shared gate's current write access. useAccount selects the account those
 * readers consult. The top-level functions turn server status and detail codes into Russian user
 * messages.
 */
package ru.alranix.light.network

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import org.json.JSONObject
import ru.alranix.light.security.AndroidDeviceIdentity
import ru.alranix.light.security.DeviceIdentity
import ru.alranix.light.security.LocalWriteAccess
import ru.alranix.light.security.OfflineLicenseGate
import ru.alranix.light.security.OnlineLicenseGrant
import ru.alranix.light.security.ServerTrustedClock
import ru.alranix.light.shared.AccessStatus
import ru.alranix.light.shared.ServerLink

class ServerLicenseApi(context: Context) {
    private val appContext = context.applicationContext
    private val identityProvider = AndroidDeviceIdentity(appContext)
    /**
     * Replaced by useAccount and read from other methods, so it is volatile so that readers see
     * the latest gate. Until useAccount runs, it is a gate built without a user ID.
     */
    @Volatile private var gate: OfflineLicenseGate = OfflineLicenseGate(appContext)
    /**
     * Lowercased and null until useAccount runs. While it is null, the status-based methods fall
     * back to the gate alone.
     */
    @Volatile private var activeAccountId: String? = null
    /**
     * Keyed by lowercased user ID. Entries are written on the executor thread and read from the
     * caller's thread, which is why a concurrent map is used.
     */
    private val accountCheckStatuses = ConcurrentHashMap<String, LicenseCheckStatus>()
    private val trustedClock = ServerTrustedClock(appContext)
    /**
     * With one worker, a follow-up request always waits behind earlier ones. For example, the
     * activation started by confirmInstallationRecovery queues after anything already submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun deviceIdentity(userId: String): DeviceIdentity = identityProvider.getOrCreate(userId)

    fun currentWriteAccess(): LocalWriteAccess = gate.currentWriteAccess()

    /**
     * Returns null while writes are allowed. When writes are blocked, it prefers the reason stored
     * by the active account's last check. It falls back to the gate's own message if no account is
     * selected, no check is recorded, or the record has no reason.
     */
    fun writeAccessWarning(): String? {
        val access = currentWriteAccess()
        if (access !is LocalWriteAccess.Blocked) return null
        return activeAccountId
            ?.let { accountCheckStatuses[it]?.writeBlockReason }
            ?: access.message
    }

    /**
     * The server link is derived from the last recorded check, not a live probe. A succeeded or
     * refused check gives Online. A blocked gate with no such check gives NeedsInternet, unless a
     * check is running. Everything else gives Offline, whose text depends on checking. For
     * example: writes allowed and no check yet gives Offline with the "working offline" text;
     * writes blocked while checking=true gives Offline with the "checking" text.
     */
    fun accessStatus(checking: Boolean): AccessStatus {
        val writeAccess = currentWriteAccess()
        val accountStatus = activeAccountId?.let { accountCheckStatuses[it] }
        val writeBlocked = writeAccess as? LocalWriteAccess.Blocked
        val serverLink = when {
            // This depends on the exact label that activateOrRefresh stores on success. Changing
            // either string turns every account into Offline. A refusal is an answer too: the link
            // works, and the write hint gives the server's reason.
            accountStatus?.result == "Успешно" || accountStatus?.refused == true -> ServerLink.Online
            // Reached only when the last check neither succeeded nor was refused, for instance
            // after a network failure, or when no check has been recorded.
            writeBlocked != null && !checking -> ServerLink.NeedsInternet
            else -> ServerLink.Offline
        }
        val connectionDetail = when (serverLink) {
            // finishedAt comes from the same record that made the link Online, so it shows the
            // time of that check.
            ServerLink.Online -> "Связь с сервером есть: при последнем входе (${accountStatus?.finishedAt}) лицензия проверена."
            ServerLink.Offline -> if (checking) {
                "Идёт проверка связи с сервером…"
            } else {
                "Работа офлайн: сервер сейчас недоступен. Данные сохраняются на телефоне, лицензия проверена ранее и ещё действует."
            }
            ServerLink.NeedsInternet -> "Включите интернет: нужна проверка лицензии на сервере. До проверки доступен только просмотр."
        }
        // The third AccessStatus argument is the same writeBlocked == null test, so the flag and
        // this text always agree.
        val writeDetail = if (writeBlocked == null) {
            "Работа полностью разрешена: лицензия действует, можно создавать и изменять документы."
        } else {
            // writeAccessWarning reads the gate again. The fallback covers a null from that second
            // read.
            val reason = writeAccessWarning() ?: writeBlocked.message
            "Только просмотр: создавать и изменять документы сейчас нельзя. $reason"
        }
        return AccessStatus(serverLink, connectionDetail, writeBlocked == null, writeDetail)
    }

    /**
     * True only when writes are blocked and the active account's last check was refused with
     * detail write_device_limit_reached. That is the one case activateOrRefresh flags as
     * recoverable.
     */
    fun canRecoverInstallation(): Boolean {
        return currentWriteAccess() is LocalWriteAccess.Blocked &&
            (activeAccountId?.let { accountCheckStatuses[it]?.recoveryAvailable } == true)
    }

    /**
     * First step of a two-step release. It sends the device's key to get a challenge, signs the
     * nonce, and asks the server to start the release. The returned challenge_id must be passed,
     * together with the user's code, to confirmLicenseRelease.
     */
    fun requestLicenseRelease(
        accessToken: String,
        userId: String,
        done: (Result<String>) -> Unit,
    ) {
        executor.execute {
            val result = releaseResult {
                val identity = identityProvider.getOrCreate(userId)
                // Same challenge request as activateOnce. The server's nonce must be signed with
                // the key whose public PEM is sent here.
                val challenge = postJson(
                    "/devices/challenge", accessToken,
                    JSONObject()
                        .put("client_device_id", identity.clientDeviceId.toString())
                        .put("public_key_pem", identity.publicKeyPem)
                        .put("device_info", deviceInfo())
                )
                val proof = JSONObject()
                    .put("challenge_id", challenge.getString("challenge_id"))
                    .put("signature", identityProvider.sign(identity, challenge.getString("nonce")))
                postJson("/account/device-release/request", accessToken, proof).getString("challenge_id")
            }
            // done always runs on the main thread, whatever thread called this method.
            mainHandler.post { done(result) }
        }
    }

    /**
     * Second step of the release. It clears this user's stored grant only after the server reports
     * status released.
     */
    fun confirmLicenseRelease(
        accessToken: String,
        userId: String,
        challenge: String,
        code: String,
        done: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = releaseResult {
                val response = postJson(
                    "/account/device-release/confirm", accessToken,
                    JSONObject().put("challenge_id", challenge).put("code", code),
                )
                // A missing status reads as an empty string here, so it also fails. error() throws
                // an IllegalStateException, and releaseResult then shows its message through the
                // else branch.
                if (response.optString("status") != "released") error("Неожиданный ответ сервера")
                // Uses a new gate for this user rather than the shared field, so it clears this
                // account's grant even if another account is currently selected.
                OfflineLicenseGate(appContext, userId).clear()
                // The result text is not the success label and refused stays false. If the gate
                // then reports Blocked, accessStatus shows NeedsInternet with this
                // writeBlockReason, or Offline while checking.
                accountCheckStatuses[userId.lowercase()] = LicenseCheckStatus(
                    requestedAt = localNow(),
                    finishedAt = localNow(),
                    result = "Лицензия освобождена",
                    writeBlockReason = "Лицензия освобождена для другого устройства. Здесь доступен просмотр данных. Войдите в тот же аккаунт на новом телефоне и восстановите данные из резервной копии.",
                )
            }
            mainHandler.post { done(result) }
        }
    }

    /**
     * Wraps any failure in an IllegalStateException carrying only a user-facing message; the
     * original exception is not attached as the cause. Server refusals go through
     * licenseReleaseMessage, and I/O errors get the connection text.
     */
    private fun <T> releaseResult(block: () -> T): Result<T> = runCatching(block)
        .recoverCatching { error ->
            throw IllegalStateException(
                when (error) {
                    is LicenseRejected -> licenseReleaseMessage(error.status, error.detail)
                    is IOException -> "Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"
                    else -> error.message ?: "Не удалось перенести лицензию"
                },
            )
        }

    /**
     * Same challenge-and-signature handshake as the release request, but against the recovery
     * endpoint. Failures are mapped through installationRecoveryMessage.
     */
    fun requestInstallationRecovery(
        accessToken: String,
        userId: String,
        done: (Result<String>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val identity = identityProvider.getOrCreate(userId)
                val challenge = postJson(
                    path = "/devices/challenge",
                    accessToken = accessToken,
                    body = JSONObject()
                        .put("client_device_id", identity.clientDeviceId.toString())
                        .put("public_key_pem", identity.publicKeyPem)
                        .put("device_info", deviceInfo()),
                )
                val proof = JSONObject()
                    .put("challenge_id", challenge.getString("challenge_id"))
                    .put("signature", identityProvider.sign(identity, challenge.getString("nonce")))
                val response = postJson("/account/device-recovery/request", accessToken, proof)
                Result.success(response.getString("challenge_id"))
            } catch (error: LicenseRejected) {
                Result.failure(IllegalStateException(installationRecoveryMessage(error.status, error.detail)))
            } catch (error: IOException) {
                Result.failure(IllegalStateException("Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"))
            } catch (error: Exception) {
                Result.failure(IllegalStateException("Не удалось восстановить разрешение. Повторите попытку позже.", error))
            }
            mainHandler.post { done(result) }
        }
    }

    /**
     * Confirms recovery with the code. It reports success only after a fresh activation has stored
     * a new grant.
     */
    fun confirmInstallationRecovery(
        accessToken: String,
        userId: String,
        challenge: String,
        code: String,
        done: (Result<Unit>) -> Unit,
    ) {
        executor.execute {
            val result = try {
                val response = postJson(
                    path = "/account/device-recovery/confirm",
                    accessToken = accessToken,
                    body = JSONObject().put("challenge_id", challenge).put("code", code),
                )
                // getString throws if status is absent. The generic catch below then turns that
                // into the retry message.
                if (response.getString("status") != "recovered") error("Неожиданный ответ сервера")
                Result.success(Unit)
            } catch (error: LicenseRejected) {
                Result.failure(IllegalStateException(installationRecoveryMessage(error.status, error.detail)))
            } catch (error: IOException) {
                Result.failure(IllegalStateException("Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"))
            } catch (error: Exception) {
                Result.failure(IllegalStateException("Не удалось восстановить разрешение. Повторите попытку позже.", error))
            }
            // Runs on the main thread. The follow-up activateOrRefresh queues another task on the
            // executor, and its callback also arrives on the main thread, so done is called
            // exactly once.
            mainHandler.post {
                if (result.isFailure) {
                    done(result)
                    return@post
                }
                // Перенос на сервере выполнен; успех сообщается только после получения нового разрешения.
                activateOrRefresh(accessToken, userId) { activation ->
                    done(
                        if (activation.isSuccess) Result.success(Unit)
                        else Result.failure(IllegalStateException(
                            "Перенос выполнен, но разрешение ещё не проверено. Повторите подтверждение или вход при подключённом интернете.",
                            activation.exceptionOrNull(),
                        )),
                    )
                }
            }
        }
    }

    /**
     * Applies the same failure mapping as the inline catch blocks in the two recovery methods.
     */
    private fun <T> recoveryResult(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: LicenseRejected) {
        Result.failure(IllegalStateException(installationRecoveryMessage(error.status, error.detail)))
    } catch (error: IOException) {
        Result.failure(IllegalStateException("Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"))
    } catch (error: Exception) {
        Result.failure(IllegalStateException("Не удалось восстановить разрешение. Повторите попытку позже.", error))
    }

    /**
     * The pattern accepts any 36-character mix of hex digits and hyphens, such as a standard UUID
     * string. Anything else throws IllegalArgumentException and leaves the current account and
     * gate unchanged.
     */
    fun useAccount(userId: String) {
        require(userId.matches(Regex("[0-9a-fA-F-]{36}"))) { "Некорректный ID аккаунта" }
        activeAccountId = userId.lowercase()
        // The gate gets the ID exactly as passed, while status lookups use the lowercased form.
        gate = OfflineLicenseGate(appContext, userId)
    }

    /**
     * Runs one license check on the executor and records its start, end and outcome under the
     * lowercased ID. A definitive refusal deletes the stored grant. onResult receives the raw
     * result on the main thread.
     */
    fun activateOrRefresh(accessToken: String, userId: String, onResult: (Result<Unit>) -> Unit) {
        executor.execute {
            val targetGate = OfflineLicenseGate(appContext, userId)
            val normalizedUserId = userId.lowercase()
            // Stores the request time before any network work. The final record reads requestedAt
            // back from this entry.
            accountCheckStatuses[normalizedUserId] = LicenseCheckStatus(localNow())
            // Called before the challenge request; activateOnce later passes the server's time to
            // acceptServerTime.
            trustedClock.markTimeRequest()
            val result = runCatching {
                // At most two attempts. The retry happens only when the current identity is legacy
                // and the failure message mentions a key conflict. For example, a legacy identity
                // rejected with device_key_changed is abandoned, getOrCreate supplies a new
                // identity, and activation runs again. A non-legacy identity rethrows the first
                // error unchanged.
                runCatching {
                    activateOnce(accessToken, userId, targetGate, identityProvider.getOrCreate(userId))
                }.recoverCatching { error ->
                    val identity = identityProvider.getOrCreate(userId)
                    val registrationConflict = error.message.orEmpty().let {
                        it.contains("device_key_already_registered") ||
                            it.contains("device_key_changed")
                    }
                    if (!identity.isLegacyIdentity || !registrationConflict) throw error
                    identityProvider.abandonLegacyIdentityFor(userId)
                    activateOnce(accessToken, userId, targetGate, identityProvider.getOrCreate(userId))
                }.getOrThrow()
            }.onFailure { error ->
                // При окончательном отказе сервера сохранённое офлайн-разрешение удаляется.
                val rejection = error as? LicenseRejected
                // Only status and detail pairs accepted by definitiveLicenseRejection delete the
                // grant. A 500, a timeout or any other failure keeps it, so earlier offline
                // permission keeps working.
                if (rejection != null && definitiveLicenseRejection(rejection.status, rejection.detail)) {
                    targetGate.clear()
                }
            }
            result.onFailure { error ->
                Log.w(LOG_TAG, "Offline license activation failed: ${error.message}", error)
            }
            // On success, result is the label that accessStatus compares against and
            // writeBlockReason is null. On failure, result is the error message cut to 160
            // characters. refused is set for any non-2xx answer, so even a 500 makes accessStatus
            // report Online.
            accountCheckStatuses[normalizedUserId] = LicenseCheckStatus(
                requestedAt = accountCheckStatuses[normalizedUserId]?.requestedAt ?: "Нет данных",
                finishedAt = localNow(),
                result = result.fold(
                    onSuccess = { "Успешно" },
                    onFailure = { error -> error.message?.take(160) ?: "Ошибка" },
                ),
                writeBlockReason = result.exceptionOrNull()?.let { error ->
                    when (error) {
                        is LicenseRejected -> licenseRejectionMessage(error.detail)
                        is IOException -> "Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"
                        else -> "Не удалось проверить разрешение на создание и изменение документов. ${error.message?.take(160) ?: ""}"
                    }
                },
                recoveryAvailable = (result.exceptionOrNull() as? LicenseRejected)?.detail ==
                    "write_device_limit_reached",
                refused = result.exceptionOrNull() is LicenseRejected,
            )
            // Posted after the record is written, so code in onResult sees the new status.
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Returns label and value pairs for a diagnostics screen, built from the gate's stored grant,
     * the device identity, the last check record and the trusted clock.
     */
    fun debugInfo(): List<Pair<String, String>> {
        // The shared field's gate: it opens the account's store under the ID as given, which
        // activeAccountId (lowercased) would miss.
        val currentGate = gate
        val grant = currentGate.debugInfo()
        val currentWriteAccess = currentGate.currentWriteAccess()
        // Any failure to load the identity is shown as missing data rather than thrown.
        val identity = activeAccountId?.let { runCatching { identityProvider.getOrCreate(it) }.getOrNull() }
        val accountStatus = activeAccountId?.lowercase()?.let { accountCheckStatuses[it] }
        return buildList {
            add("Аккаунт для лицензии" to (activeAccountId ?: "Не выбран"))
            // Falls back to the client ID stored in the grant when no identity could be loaded.
            add("ID клиента устройства" to (identity?.clientDeviceId?.toString() ?: grant.clientDeviceId ?: "Нет данных"))
            // Shows only the last 8 characters of the fingerprint, prefixed with an ellipsis.
            add("Отпечаток ключа" to (identity?.publicKeyFingerprint?.takeLast(8)?.let { "…$it" } ?: "Нет данных"))
            add("Локальное разрешение на запись" to when (currentWriteAccess) {
                is LocalWriteAccess.Allowed -> "Разрешена"
                is LocalWriteAccess.Blocked -> "Только чтение: ${currentWriteAccess.message}"
            })
            add("Разрешение сохранено" to if (grant.present) "Да" else "Нет")
            add("ID устройства сервера" to (grant.deviceId ?: "Нет данных"))
            add("ID лицензии" to (grant.licenseId ?: "Нет данных"))
            add("Аккаунт в разрешении" to (grant.accountId ?: "Нет данных"))
            add("Запись разрешена сервером" to when (grant.canWrite) {
                true -> "Да"
                false -> "Нет"
                null -> "Нет данных"
            })
            add("Разрешение выдано" to (grant.issuedAt ?: "Нет данных"))
            add("Разрешение действует до" to (grant.expiresAt ?: "Нет данных"))
            add("Лицензия действует до" to (grant.licenseEndsAt ?: "Нет данных"))
            add("Последняя проверка лицензии: запрос" to (accountStatus?.requestedAt ?: "Нет данных"))
            add("Последняя проверка лицензии: ответ" to (accountStatus?.finishedAt ?: "Не выполнялась"))
            add("Последняя проверка лицензии: результат" to (accountStatus?.result ?: "Не выполнялась"))
            // The clock's own entries are appended after the license rows, in the order the clock
            // returns them.
            trustedClock.debugInfo().forEach { (key, value) -> add(key to value) }
        }
    }

    /**
     * Does one challenge, sign and activate round trip and stores the result. Any missing response
     * field throws a JSONException, and a malformed device_id throws from UUID.fromString. Either
     * way the gate and the clock are left untouched.
     */
    private fun activateOnce(
        accessToken: String,
        userId: String,
        targetGate: OfflineLicenseGate,
        identity: DeviceIdentity,
    ) {
        val challenge = postJson(
            path = "/devices/challenge",
            accessToken = accessToken,
            body = JSONObject()
                .put("client_device_id", identity.clientDeviceId.toString())
                .put("public_key_pem", identity.publicKeyPem)
                .put("device_info", deviceInfo()),
        )
        val proof = JSONObject()
            .put("challenge_id", challenge.getString("challenge_id"))
            .put("signature", identityProvider.sign(identity, challenge.getString("nonce")))
        val activated = postJson("/devices/activate", accessToken, proof)

        val onlineGrant = OnlineLicenseGrant(
            deviceId = UUID.fromString(activated.getString("device_id")),
            grant = activated.getString("offline_license_grant"),
            grantExpiresAt = parseServerInstant(activated.getString("grant_expires_at")),
            licenseEndsAt = parseServerInstant(activated.getString("license_ends_at")),
            serverTime = parseServerInstant(activated.getString("server_time")),
        )
        // If the gate rejects the grant, getOrThrow throws here, so the clock below never receives
        // this server time.
        targetGate.acceptOnlineGrant(onlineGrant, identity).getOrThrow()
        trustedClock.acceptServerTime(parseServerInstant(activated.getString("server_time")), "Активация лицензии ($userId)")
    }

    /**
     * Local wall-clock time as an ISO offset date-time string, used only for display in check
     * records.
     */
    private fun localNow(): String =
        Instant.now().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

    /**
     * Each Build field goes through orUnknown, so blank or null values are sent as "unknown". The
     * API level is sent as a string.
     */
    private fun deviceInfo(): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER.orUnknown())
        .put("brand", Build.BRAND.orUnknown())
        .put("model", Build.MODEL.orUnknown())
        .put("device", Build.DEVICE.orUnknown())
        .put("product", Build.PRODUCT.orUnknown())
        .put("api_level", Build.VERSION.SDK_INT.toString())

    /**
     * Posts the body as JSON with a bearer token. Non-2xx answers throw LicenseRejected, and a 2xx
     * body is parsed as a JSONObject. Redirects are not followed, so a 3xx also ends up as
     * LicenseRejected with that status.
     */
    private fun postJson(path: String, accessToken: String, body: JSONObject): JSONObject {
        val url = URL("$SERVER_BASE_URL$path")
        val connection = url.openConnection() as HttpsURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("X-App-Version", "0.4.0")
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            // Reading responseCode sends the request. Connection failures and the 15-second
            // timeouts surface as IOExceptions, which callers map to the connection message.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // An error body that is missing or not JSON gives an empty detail. Callers then
                // fall through to their generic messages.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrDefault("")
                throw LicenseRejected(status, detail)
            }
            // A 2xx body that is not valid JSON throws JSONException, which callers handle in
            // their generic branch.
            JSONObject(text)
        } finally {
            // Runs on both success and failure, after the body has been read.
            connection.disconnect()
        }
    }

    private companion object {
        const val LOG_TAG = "TechnoUchetLicense"
    }
}

private const val SERVER_BASE_URL = "https://license-server.example/api/v1"

/**
 * Both conditions must hold. For example, 403 with license_not_active is true; 400 with
 * license_not_active is false; 409 with device_key_changed is false.
 */
fun definitiveLicenseRejection(status: Int, detail: String): Boolean =
    status in setOf(401, 403, 409) && detail in setOf(
        "account_unavailable", "device_unavailable", "session_inactive",
        "write_device_limit_reached", "license_not_active",
    )

/**
 * The first matching branch wins, so order matters. 404 beats any detail; 429 is checked only
 * after the code-specific details; 401 applies only when no detail matched. For example, 401 with
 * recovery_code_invalid gives the wrong-code text.
 */
fun installationRecoveryMessage(status: Int, detail: String): String = when {
    status == 404 -> "Восстановление после переустановки ещё не включено на сервере. Требуется обновление сервера."
    detail == "recovery_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    detail == "recovery_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    status == 429 || detail == "recovery_code_rate_limited" -> "Код можно отправлять не чаще раза в минуту и пяти раз в час. Повторите позже."
    detail == "email_delivery_unavailable" -> "Не удалось отправить код на почту. Повторите позже."
    detail == "reset_limit_60_days" -> "Восстановление после переустановки уже выполнялось за последние 60 дней. Обратитесь к администратору."
    detail == "recovery_source_ambiguous" -> "Найдено несколько старых установок. Для выбора нужной обратитесь к администратору."
    detail == "recovery_source_unavailable" -> "Не найдена старая установка с действующим разрешением на этом телефоне. Обратитесь к администратору."
    detail == "recovery_device_unavailable" -> "Устройство заблокировано или включён административный режим «Только чтение». Восстановление не снимает эти ограничения. Обратитесь к администратору."
    detail == "recovery_device_mismatch" -> "Старая и новая установки не прошли проверку соответствия. Обратитесь к администратору."
    detail == "recovery_already_writes" -> "У этой установки уже есть право записи. Повторите вход для проверки разрешения."
    detail in setOf("invalid_device_signature", "invalid_or_expired_challenge") -> "Не удалось подтвердить ключ этой установки. Повторите отправку кода."
    status == 401 -> "Сессия завершена. Войдите по email и паролю."
    else -> "Не удалось восстановить право записи. Повторите позже или обратитесь к администратору."
}

/**
 * Release-specific codes are checked first. For example, 401 with an unknown detail falls through
 * to the recovery function and gets the "session ended" text.
 */
fun licenseReleaseMessage(status: Int, detail: String): String = when {
    status == 404 -> "Перенос лицензии ещё не включён на сервере. Требуется обновление сервера."
    detail == "release_code_invalid" -> "Неверный код. Проверьте шесть цифр из письма."
    detail == "release_code_expired" -> "Код истёк или исчерпаны пять попыток. Запросите новый код."
    status == 429 || detail == "release_code_rate_limited" -> "Код можно отправлять раз в минуту, не более пяти раз в час. Повторите позже."
    detail == "free_transfer_limit_30_days" -> "Обычный перенос уже выполнялся за последние 30 дней. Повторите позже или обратитесь к администратору."
    detail == "transfer_cooldown_24_hours" -> "После предыдущего переноса ещё не прошло 24 часа. Повторите позже."
    detail in setOf("release_device_unavailable", "release_slot_unavailable") -> "У текущей установки нет действующего места для переноса или её разрешение изменилось. Обратитесь к администратору."
    // Remaining codes are shared with the reinstall recovery flow
    else -> installationRecoveryMessage(status, detail)
}

/**
 * Depends only on detail; the HTTP status is ignored.
 */
fun licenseRejectionMessage(detail: String): String = when (detail) {
    "invalid_access_token",
    "session_inactive" -> "Сессия завершена. Войдите по email и паролю, затем повторите проверку разрешения."
    "account_unavailable" -> "Аккаунт недоступен. Обратитесь к администратору."
    "license_not_active" -> "Нет действующей лицензии для создания и изменения документов. Обратитесь к администратору для проверки лицензии."
    "device_key_changed",
    "device_key_already_registered" -> "Не удалось подтвердить регистрацию устройства. После переустановки может потребоваться повторная привязка через администратора."
    "device_unavailable" -> "Это устройство заблокировано или его разрешение отозвано. Обратитесь к администратору."
    "write_device_limit_reached" -> "Сервер не разрешил запись: достигнут лимит устройств или включён режим «Только чтение». После переустановки старая установка может занимать место в лицензии — восстановите доступ кнопкой ниже. Если приложение не переустанавливали или установлена административная блокировка, обратитесь к администратору."
    else -> "Сервер не выдал разрешение на создание и изменение документов. Повторите вход; если ошибка сохраняется, обратитесь к администратору."
}

/**
 * Null, empty or whitespace-only values become "unknown"; anything else is returned trimmed.
 */
internal fun (String?).orUnknown(): String = this?.trim()?.ifEmpty { null } ?: "unknown"
