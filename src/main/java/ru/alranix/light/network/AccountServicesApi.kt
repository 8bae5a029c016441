/*
 * Talks to the account service over HTTPS for deletion and local-wipe codes, support tickets and
 * attachments, the license plan, announcements, mailing consents and promo codes, and formats some
 * results for display. Nearly every call goes through request, which pins the account active at
 * call time and gets a session from ServerAuthApi. It then runs the blocking connection on one
 * background thread and posts the Result back to the main looper. Server error details become
 * Russian messages there, with promoRejection tried first. file does the same for raw bytes, and
 * loadPlan keeps a per-account encrypted copy of the last plan for offline use.
 */
package ru.alranix.light.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.math.ceil
import org.json.JSONObject
import ru.alranix.light.push.boundedBytes
import ru.alranix.light.security.EncryptedPreferences
import ru.alranix.light.security.ServerTrustedClock
import ru.alranix.light.shared.AccountPlan
import ru.alranix.light.shared.Announcement
import ru.alranix.light.shared.ChatAttachment
import ru.alranix.light.shared.ChatMessage
import ru.alranix.light.shared.LockedTariff
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.shared.SupportMessage
import ru.alranix.light.shared.SupportThread

/** Переводит серверную причину отказа промокода в русский текст; для неизвестной причины — null. */
fun promoRejection(detail: String): String? = when (detail) {
    "verified_account_required" -> "Подтвердите email аккаунта, затем повторите."
    "promo_limit_reached" -> "Этот промокод уже использован."
    "too_many_promo_attempts" -> "Слишком много неверных промокодов. Попробуйте через час."
    "promo_unavailable" -> "Промокод не найден или больше не действует. Проверьте, как он написан."
    "active_license_required" -> "Промокод продлевает действующую лицензию, а её сейчас нет."
    "promo_payment_required" -> "Это промокод на скидку. Введите его при оплате на сайте shop.example/pay/ — скидка учтётся в сумме."
    else -> null
}

/** Цена в копейках → «1 234,50 ₽»; копейки показываем только когда есть ненулевые. */
fun rubles(minor: Long): String {
    // Example: 123450 kopecks gives 1234 whole rubles, which ROOT grouping writes as "1,234"
    // before the comma is turned into a no-break space.
    val whole = java.lang.String.format(Locale.ROOT, "%,d", minor / 100).replace(',', '\u00A0')
    // 123450 % 100 is 50, so the result is "1 234,50 ₽". For 500 the remainder is 0, so the result
    // is "5 ₽".
    val kopecks = if (minor % 100 == 0L) "" else java.lang.String.format(",%02d", minor % 100)
    return "$whole$kopecks\u00A0₽"
}

/**
 * Each instance owns one background thread and a main-thread handler. Results of calls that reach
 * the network are delivered through that handler.
 */
internal class AccountServicesApi(
    private val context: Context,
    private val auth: ServerAuthApi,
) {
    /**
     * With a single thread, queued calls run one at a time in submission order, so a slow upload
     * delays every later call of this instance.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Renders a server timestamp in the device time zone as dd.MM.yyyy HH:mm. If parsing or
     * formatting fails, the raw string is returned unchanged. Callers that want only the date cut
     * at the first space.
     */
    private fun localDate(value: String): String =
        runCatching {
            parseServerInstant(value)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        }.getOrDefault(value)

    /**
     * A null body sends GET, and any body sends POST, even an empty JSONObject. That is why
     * several callers pass JSONObject() with nothing in it.
     */
    private fun request(
        path: String,
        body: JSONObject? = null,
        done: (Result<JSONObject>) -> Unit,
    ) {
        // The account is captured before the asynchronous session lookup, so an account switch
        // during that lookup is caught by the comparison below.
        val owner = auth.activeAccountId()
        auth.authenticatedSession { sessionResult ->
            val session = sessionResult.getOrNull()
            if (session == null) {
                done(
                    Result.failure(
                        sessionResult.exceptionOrNull()
                            ?: IllegalStateException("Войдите в аккаунт")
                    )
                )
                return@authenticatedSession
            }
            if (session.userId != owner) {
                done(Result.failure(IllegalStateException("Аккаунт изменился")))
                return@authenticatedSession
            }
            executor.execute {
                val result = runCatching {
                    // Checked again on the worker, because the account may change while the task
                    // waits in the queue. A failing check becomes a failed Result.
                    check(auth.activeAccountId() == owner) { "Аккаунт изменился" }
                    val connection = (URL("https://api.example/api/v1$path")
                        .openConnection() as HttpsURLConnection)
                    try {
                        connection.requestMethod = if (body == null) "GET" else "POST"
                        connection.connectTimeout = 15_000
                        connection.readTimeout = 15_000
                        // Redirects are not followed, so any 3xx lands in the non-2xx branch. For
                        // example, a 302 becomes the generic server error with its code.
                        connection.instanceFollowRedirects = false
                        connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                        connection.setRequestProperty("X-App-Version", "0.4.0")
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        if (body != null) {
                            connection.doOutput = true
                            connection.outputStream.bufferedWriter().use { it.write(body.toString()) }
                        }
                        val code = connection.responseCode
                        // The JSON detail field is read only from error responses. A missing
                        // stream, an unparseable body or no detail all give an empty string, which
                        // matches none of the cases below.
                        val errorCode = if (code !in 200..299) {
                            runCatching {
                                JSONObject(
                                    connection.errorStream
                                        ?.bufferedReader()
                                        ?.use { it.readText() }
                                        .orEmpty()
                                ).optString("detail")
                            }.getOrDefault("")
                        } else {
                            ""
                        }
                        // Promo details win over status handling. A 404 whose detail is
                        // promo_unavailable yields the promo text, not the feature-not-enabled
                        // text.
                        promoRejection(errorCode)?.let { throw IllegalStateException(it) }
                        // Any other 404 is reported as a missing server feature, whatever its
                        // detail.
                        if (code == 404) {
                            throw IllegalStateException("Эта функция ещё не включена на сервере. Требуется обновление сервера.")
                        }
                        if (code == 429) {
                            throw IllegalStateException("Слишком много обращений. Повторите позже.")
                        }
                        if (code !in 200..299) {
                            throw IllegalStateException(
                                when (errorCode) {
                                    "deletion_code_invalid" -> "Неверный код удаления"
                                    "deletion_code_expired" -> "Код истёк или исчерпаны попытки. Запросите новый код."
                                    "wipe_code_invalid" -> "Неверный код"
                                    "wipe_code_expired" -> "Код истёк или исчерпаны попытки. Запросите новый код."
                                    "account_unavailable" -> "Подтвердите email аккаунта, затем повторите."
                                    "email_delivery_unavailable" -> "Не удалось отправить код на почту. Повторите позже."
                                    "admin_account_deletion_unavailable" -> "Удаление административного аккаунта недоступно"
                                    else -> when (code) {
                                        // Reached only when the detail is unknown. A 403 carrying
                                        // account_unavailable shows that text instead.
                                        401, 403 -> "Сессия отклонена. Войдите в аккаунт заново."
                                        else -> "Ошибка сервера ($code). Повторите позже."
                                    }
                                }
                            )
                        }
                        // A 2xx body that is not a JSON object throws a JSONException, which
                        // passes through unchanged.
                        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    } finally {
                        connection.disconnect()
                    }
                }.recoverCatching { error ->
                    throw if (error is IOException) {
                        IllegalStateException(
                            "Ошибка подключения к серверу\nПроверьте ваше соединение с интернетом и повторите попытку"
                        )
                    } else {
                        error
                    }
                }
                // Checked a third time on the main thread just before delivery, so a result
                // fetched for one account never reaches callers after a switch.
                main.post {
                    if (owner == auth.activeAccountId()) done(result) else done(Result.failure(IllegalStateException("Аккаунт изменился")))
                }
            }
        }
    }

    /**
     * The empty JSONObject makes this a POST. The returned challenge_id is the value
     * confirmAccountDeletion takes together with the code.
     */
    fun requestAccountDeletion(done: (Result<String>) -> Unit) {
        request("/account/deletion/request", JSONObject()) { result ->
            done(result.mapCatching { it.getString("challenge_id") })
        }
    }

    /**
     * Succeeds only if the reply's first_work_order_at is non-null. A null value fails with
     * IllegalArgumentException from require.
     */
    fun reportFirstWorkOrder(createdAt: String, done: (Result<Unit>) -> Unit) {
        request("/account/first-work-order", JSONObject().put("created_at", createdAt)) { result ->
            done(result.mapCatching { require(!it.isNull("first_work_order_at")) })
        }
    }

    /**
     * A 2xx reply whose status is anything other than "deleted" becomes a failure.
     */
    fun confirmAccountDeletion(challenge: String, code: String, done: (Result<Unit>) -> Unit) {
        request(
            "/account/deletion/confirm",
            JSONObject().put("challenge_id", challenge).put("code", code)
        ) { result ->
            done(result.mapCatching { require(it.getString("status") == "deleted") })
        }
    }

    fun requestLocalDataWipe(done: (Result<String>) -> Unit) {
        request("/account/local-data-wipe/request", JSONObject()) { result ->
            done(result.mapCatching { it.getString("challenge_id") })
        }
    }

    /**
     * Same flow as account deletion, but success requires status "confirmed".
     */
    fun confirmLocalDataWipe(challenge: String, code: String, done: (Result<Unit>) -> Unit) {
        request(
            "/account/local-data-wipe/confirm",
            JSONObject().put("challenge_id", challenge).put("code", code)
        ) { result ->
            done(result.mapCatching { require(it.getString("status") == "confirmed") })
        }
    }

    fun loadSupport(done: (Result<List<SupportMessage>>) -> Unit) = request("/support") { result ->
        done(result.mapCatching { response ->
            val items = response.getJSONArray("messages")
            (0 until items.length()).map { index ->
                items.getJSONObject(index).run {
                    // A null replied_at gives an empty date. A missing status defaults to "new",
                    // and a missing reply or number becomes an empty string.
                    SupportMessage(
                        getString("id"), getString("topic"), getString("body"),
                        localDate(getString("created_at")), optString("reply"),
                        if (isNull("replied_at")) "" else localDate(getString("replied_at")),
                        optString("number"),
                        optString("status", "new")
                    )
                }
            }
        })
    }

    fun supportUpdates(after: String?, done: (Result<SupportUpdates>) -> Unit) {
        // A null after sends no query parameter. Otherwise the value is URL-encoded into ?after=.
        val suffix = after?.let {
            "?after=" + URLEncoder.encode(it, "UTF-8")
        } ?: ""
        request("/support/updates$suffix") { result ->
            done(result.mapCatching { response ->
                val replies = response.getJSONArray("replies")
                SupportUpdates(
                    response.getString("cursor"),
                    (0 until replies.length()).map { index ->
                        replies.getJSONObject(index).run {
                            SupportReplyNotice(
                                getString("id"),
                                getString("ticket_id"),
                                optString("number")
                            )
                        }
                    }
                )
            })
        }
    }

    /**
     * The reply body is discarded, so only success or failure reaches done.
     */
    fun sendSupport(key: String, topic: String, body: String, done: (Result<Unit>) -> Unit) = request(
        "/support",
        JSONObject().put("request_key", key).put("topic", topic).put("body", body)
    ) { done(it.map { }) }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id on the calling thread,
     * before request runs, so done is not invoked in that case. For a valid id it also puts the id
     * in canonical form in the path.
     */
    fun loadThread(id: String, offset: Int, done: (Result<SupportThread>) -> Unit) = request(
        "/support/${UUID.fromString(id)}/messages?offset=$offset"
    ) { result ->
        done(result.mapCatching { response ->
            val messages = response.getJSONArray("messages")
            val attachments = response.getJSONArray("attachments")
            // The messages and attachments arrays are required. has_more defaults to false when
            // absent.
            SupportThread(
                response.getJSONObject("ticket").getString("status"),
                (0 until messages.length()).map { messages.getJSONObject(it).run {
                    ChatMessage(getString("id"), getString("body"), localDate(getString("created_at")), getBoolean("is_admin"))
                } },
                (0 until attachments.length()).map { attachments.getJSONObject(it).run {
                    ChatAttachment(getString("id"), getString("message_id"), getString("filename"), getString("content_type"))
                } },
                response.optBoolean("has_more")
            )
        })
    }

    fun sendThread(id: String, key: String, body: String, done: (Result<Unit>) -> Unit) = request(
        "/support/${UUID.fromString(id)}/messages",
        JSONObject().put("request_key", key).put("body", body)
    ) { done(it.map { }) }

    /**
     * Skips the JSON handling of request. A null bytes sends a GET download; otherwise it sends a
     * POST upload with the given content type. Either way the raw response body is returned, and
     * IOExceptions are not rewritten into the connection message.
     */
    fun file(
        path: String,
        bytes: ByteArray? = null,
        type: String = "application/pdf",
        done: (Result<ByteArray>) -> Unit,
    ) {
        val owner = auth.activeAccountId()
        auth.authenticatedSession { sessionResult ->
            val session = sessionResult.getOrNull()
            // A missing session and an account mismatch both report as a sign-in failure here.
            if (session == null || session.userId != owner) {
                done(Result.failure(IllegalStateException("Войдите в аккаунт")))
                return@authenticatedSession
            }
            executor.execute {
                val result = runCatching {
                    check(auth.activeAccountId() == owner)
                    (URL("https://api.example/api/v1" + path)
                        .openConnection() as HttpsURLConnection).run {
                        try {
                            instanceFollowRedirects = false
                            connectTimeout = 15_000; readTimeout = 20_000
                            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                            if (bytes != null) {
                                // Uploads over 5 MiB (5 242 880 bytes) fail with
                                // IllegalStateException before anything is written. runCatching
                                // turns it into a failed Result.
                                check(bytes.size <= 5 * 1024 * 1024); requestMethod = "POST"; doOutput = true
                                setRequestProperty("Content-Type", type); getOutputStream().use { it.write(bytes) }
                            }
                            val status = responseCode
                            if (status !in 200..299) throw IllegalStateException("Не удалось передать вложение ($status)")
                            // The response is read through boundedBytes with the same 5 MiB
                            // figure.
                            inputStream.use { it.boundedBytes(5 * 1024 * 1024) }
                        } finally {
                            disconnect()
                        }
                    }
                }
                main.post { if (owner == auth.activeAccountId()) done(result) else done(Result.failure(IllegalStateException("Аккаунт изменился"))) }
            }
        }
    }

    /**
     * Fails synchronously when no account is active. The cache name includes the account id, so
     * one account never reads another's copy.
     */
    fun loadPlan(done: (Result<AccountPlan>) -> Unit) {
        val owner = auth.activeAccountId() ?: return done(Result.failure(IllegalStateException("Войдите в аккаунт")))
        val cache = EncryptedPreferences(context, "account_plan_$owner")
        request("/account/plan") { remote ->
            if (auth.activeAccountId() != owner) return@request done(Result.failure(IllegalStateException("Аккаунт изменился")))
            // Every successful reply overwrites the cache before parsing, even one that later
            // fails to parse.
            remote.getOrNull()?.let { cache.putString("plan", it.toString()) }
            // Offline: fall back to the cached plan and the trusted clock
            val cached = if (remote.getOrNull() == null) {
                // A missing or corrupt cached copy yields null. In that case the remote error is
                // returned, or the no-data message if there is none.
                runCatching { JSONObject(cache.getString("plan") ?: error("Нет данных")) }.getOrNull()
            } else null
            val response = remote.getOrNull() ?: cached
                ?: return@request done(Result.failure(remote.exceptionOrNull() ?: IllegalStateException("Нет данных о тарифе")))
            done(runCatching {
                val ends = if (response.isNull("ends_at")) null else parseServerInstant(response.getString("ends_at"))
                // Offline, the current time comes from ServerTrustedClock instead of the device
                // clock. With no trusted time, the whole result fails.
                val now = if (remote.getOrNull() == null) {
                    parseServerInstant(
                        ServerTrustedClock(context).nowUtcOrNull()
                            ?: error("Для расчёта остатка дней подключитесь к серверу")
                    )
                } else {
                    parseServerInstant(response.getString("server_time"))
                }
                val days = ends?.let {
                    // Partial days round up and past end dates clamp to zero. For example, 216 000
                    // s left (2.5 days) gives 3, an end one hour ago gives 0, and a null ends_at
                    // gives 0.
                    ceil(Duration.between(now, it).seconds / 86_400.0).toLong().coerceAtLeast(0)
                } ?: 0L
                // The locked object is optional, and its dates keep only the day part.
                val arriving = response.optJSONObject("locked")?.let { next ->
                    LockedTariff(
                        next.getString("name"),
                        rubles(next.getLong("price_minor")),
                        localDate(next.getString("until")).substringBefore(' '),
                        localDate(next.getString("renew_from")).substringBefore(' '),
                        next.optBoolean("renewable")
                    )
                }
                // The fourth argument is true when the figures came from the cache rather than the
                // server.
                AccountPlan(
                    response.getString("name"), ends?.let { localDate(it.toString()).substringBefore(' ') } ?: "—",
                    days, remote.getOrNull() == null, arriving, response.optBoolean("waiting_first_order")
                )
            })
        }
    }

    fun loadAnnouncements(done: (Result<List<Announcement>>) -> Unit) = request("/account/announcements") {
        done(it.mapCatching { response ->
            val items = response.getJSONArray("items")
            (0 until items.length()).map { items.getJSONObject(it).run {
                Announcement(getString("id"), getString("title"), getString("body"), localDate(getString("effective_at")).substringBefore(' '))
            } }
        })
    }

    fun loadConsents(done: (Result<MailingConsents>) -> Unit) = request("/account/consents") {
        done(it.mapCatching { response -> mailingConsents(response) })
    }

    fun saveConsents(consents: MailingConsents, done: (Result<MailingConsents>) -> Unit) = request(
        "/account/consents",
        JSONObject()
            .put("marketing", consents.marketing)
            .put("updates", consents.updates)
            .put("techno", consents.techno)
    ) { done(it.mapCatching { response -> mailingConsents(response) }) }

    /**
     * marketing and updates are required objects. techno may be absent, and then it counts as not
     * granted.
     */
    private fun mailingConsents(response: JSONObject): MailingConsents =
        MailingConsents(
            response.getJSONObject("marketing").getBoolean("granted"),
            response.getJSONObject("updates").getBoolean("granted"),
            response.optJSONObject("techno")?.optBoolean("granted") == true
        )

    /**
     * A null ends_at yields the short confirmation. Otherwise the license end date is appended.
     */
    fun redeemPromo(code: String, key: String, done: (Result<String>) -> Unit) = request(
        "/account/promos", JSONObject().put("request_key", key).put("code", code)
    ) { done(it.mapCatching { response ->
        if (response.isNull("ends_at")) "Промокод применён."
        else "Промокод применён. Лицензия действует до ${localDate(response.getString("ends_at")).substringBefore(' ')}."
    }) }

    /**
     * The empty body makes this a POST. As in loadThread, a malformed id throws before any
     * request.
     */
    fun markAnnouncementRead(id: String, done: (Result<Unit>) -> Unit) = request(
        "/account/announcements/${UUID.fromString(id)}/read", JSONObject()
    ) { done(it.map { Unit }) }

}
