/*
 * Keeps per-account backup state in three SharedPreferences files (history, automatic settings,
 * attempts) and passwords in an encrypted store, and turns that state into status text. A
 * successful completion writes the history entry and wipes the account's failure, next-attempt and
 * delivered records. A failure writes a failure record, with a retry time only for automatic
 * attempts. The restore methods merge imported data only when its timestamp is newer than what is
 * stored. Settings writes use commit and throw when it fails, while most attempt bookkeeping uses
 * the asynchronous edit.
 */
package ru.alranix.light.backup

import android.content.Context
import androidx.core.content.edit
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.crypto.SecretKey
import org.json.JSONObject
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.security.EncryptedPreferences
import ru.alranix.light.shared.BackupFailure
import ru.alranix.light.shared.BackupStatus

class BackupPreferences(
    private val context: Context,
    private val keyProvider: (() -> SecretKey)? = null,
) {
    companion object {
        /**
         * Used by retention whenever the stored value is missing or is not one of
         * RETENTION_OPTIONS.
         */
        const val DEFAULT_RETENTION = 30
        val RETENTION_OPTIONS = listOf(7, 14, 30)
    }

    /**
     * Holds one BackupHistory JSON per account, keyed by the bare account string.
     */
    private val history = context.applicationContext.getSharedPreferences("backup_history", Context.MODE_PRIVATE)
    /**
     * Holds AutoBackupSettings under the bare account key and other settings under prefixed keys
     * such as "login:", "retention:" and "photos:".
     */
    private val automatic = context.applicationContext.getSharedPreferences("automatic_backup", Context.MODE_PRIVATE)
    /**
     * Holds the "failure:", "next:" and "delivered:" records for each account.
     */
    private val attempts = context.applicationContext.getSharedPreferences("backup_attempts", Context.MODE_PRIVATE)
    /**
     * Builds a new EncryptedPreferences on each call and passes keyProvider through.
     */
    private fun secrets() = EncryptedPreferences(context, "backup_passwords", keyProvider)
    /**
     * Returns null when no record exists or the stored text is not valid JSON; the inner return
     * exits the whole function.
     */
    fun failure(account: String): JSONObject? = runCatching {
        JSONObject(attempts.getString("failure:$account", null) ?: return null)
    }.getOrNull()

    fun nextAttempt(account: String): Instant? =
        runCatching { Instant.parse(attempts.getString("next:$account", null) ?: return null) }.getOrNull()

    /**
     * The record stores one day and a comma-joined list of destination names, so a record from an
     * earlier day counts as empty. An unknown name makes valueOf throw, and then the whole result
     * becomes empty.
     */
    fun deliveredToday(account: String, today: LocalDate = LocalDate.now()): Set<BackupDestination> =
        runCatching {
            val value = JSONObject(attempts.getString("delivered:$account", null) ?: return emptySet())
            if (value.getString("day") != today.toString()) emptySet()
            else value.getString("places").split(',').filter(String::isNotBlank).map(BackupDestination::valueOf).toSet()
        }.getOrDefault(emptySet())

    /**
     * A record from an earlier day reads as empty, so the first delivery of a new day replaces it
     * and does not extend it.
     */
    fun markDelivered(account: String, place: BackupDestination, today: LocalDate = LocalDate.now()) {
        val items = deliveredToday(account, today) + place
        attempts.edit {
            putString(
                "delivered:$account",
                JSONObject()
                    .put("day", today.toString())
                    .put("places", items.joinToString(",") { it.name })
                    .toString()
            )
        }
    }

    /**
     * Passing null deletes the stored time, and nextAttempt then returns null.
     */
    fun scheduleNext(account: String, at: Instant?) {
        attempts.edit {
            if (at == null) remove("next:$account") else putString("next:$account", at.toString())
        }
    }

    /**
     * The incoming failure is kept only if its "at" parses and is strictly newer than both the
     * stored failure and the last successful copy. For example, with a stored failure at 10:00, an
     * incoming one at 09:00 is dropped.
     */
    fun restoreFailure(account: String, value: JSONObject?) {
        val failure = value ?: return
        val failedAt = runCatching { Instant.parse(failure.getString("at")) }.getOrNull() ?: return
        val existing = failure(account)?.let { runCatching { Instant.parse(it.getString("at")) }.getOrNull() }
        if (existing != null && existing >= failedAt) return
        if (last(account)?.at?.let { it >= failedAt } == true) return
        attempts.edit { putString("failure:$account", failure.toString()) }
    }

    /**
     * A missing or corrupt entry is read as an empty JSONObject, so AutoBackupSettings.fromJson
     * receives "{}".
     */
    fun automatic(account: String): AutoBackupSettings =
        AutoBackupSettings.fromJson(
            runCatching { JSONObject(automatic.getString(account, "{}")!!) }.getOrDefault(JSONObject())
        )

    fun saveAutomatic(account: String, value: AutoBackupSettings) {
        // commit is synchronous, so check throws IllegalStateException if the settings could not
        // be written.
        require(account.isNotBlank())
        check(
            automatic.edit().apply {
                putString(account, value.json().toString())
            }.commit()
        ) { "Не удалось сохранить настройки копирования" }
    }

    /**
     * Only keys that are exactly 36 hex digits or hyphens are kept, so prefixed keys like
     * "login:…" and "legacy_password_owner" are excluded.
     */
    fun accounts(): Set<String> = automatic.all
        .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
        .map { it.first }
        .filter { it.matches(Regex("[0-9a-fA-F-]{36}")) }
        .toSet()

    /**
     * The first read for an account seeds its flag. If another account already owns the legacy
     * setting, the flag defaults to true. Otherwise the old global "backup_use_password" is
     * copied, and this account becomes the legacy owner. The lock stops two accounts from claiming
     * ownership at once.
     */
    fun usePassword(account: String): Boolean = synchronized(LocalDataLock.monitor) {
        val key = "usePassword:$account"
        if (!automatic.contains(key)) {
            val legacyOwner = automatic.getString("legacy_password_owner", null)
            val value = if (legacyOwner != null && legacyOwner != account) true
                else context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getBoolean("backup_use_password", true)
            check(
                automatic.edit().apply {
                    putBoolean(key, value)
                    if (legacyOwner == null) putString("legacy_password_owner", account)
                }.commit()
            ) { "Не удалось сохранить настройки защиты копии" }
        }
        automatic.getBoolean(key, true)
    }

    /**
     * This also claims legacy ownership if it is unclaimed, so later first reads by other accounts
     * default to true instead of copying the global setting.
     */
    fun setUsePassword(account: String, value: Boolean) = synchronized(LocalDataLock.monitor) {
        check(
            automatic.edit().apply {
                putBoolean("usePassword:$account", value)
                if (!automatic.contains("legacy_password_owner")) putString("legacy_password_owner", account)
            }.commit()
        ) { "Не удалось сохранить настройки защиты копии" }
    }

    fun loginDay(account: String): String? =
        automatic.getString("login:$account", null)

    fun markLogin(account: String, day: String) {
        check(
            automatic.edit().apply {
                putString("login:$account", day)
            }.commit()
        ) { "Не удалось сохранить день входа" }
    }

    /**
     * A stored value such as 10 is not in RETENTION_OPTIONS, so it falls back to 30.
     */
    fun retention(account: String): Int =
        automatic.getInt("retention:$account", DEFAULT_RETENTION)
            .takeIf { it in RETENTION_OPTIONS }
            ?: DEFAULT_RETENTION

    fun setRetention(account: String, value: Int) {
        require(account.isNotBlank()) { "Войдите в аккаунт" }
        require(value in RETENTION_OPTIONS) { "Выберите количество копий" }
        check(
            automatic.edit().apply {
                putInt("retention:$account", value)
            }.commit()
        ) { "Не удалось сохранить количество копий" }
    }

    fun photos(account: String): PhotoBackupOptions =
        PhotoBackupOptions.fromJson(
            runCatching { JSONObject(automatic.getString("photos:$account", null) ?: return PhotoBackupOptions()) }
                .getOrNull()
        )

    fun savePhotos(account: String, value: PhotoBackupOptions) {
        require(account.isNotBlank()) { "Войдите в аккаунт" }
        check(
            automatic.edit().apply {
                putString("photos:$account", value.json().toString())
            }.commit()
        ) { "Не удалось сохранить настройки фото" }
    }

    /**
     * Calling usePassword here can seed and commit the flag as a side effect of exporting.
     */
    fun exportAutomatic(account: String) = automatic(account).json()
        .put("usePassword", usePassword(account))
        .put("retention", retention(account))
        .put("photos", photos(account).json())

    /**
     * Each setter commits on its own, so if a later write throws, the earlier ones stay saved. A
     * missing or unsupported "retention" is skipped and leaves the current value in place. A
     * missing "usePassword" restores true.
     */
    fun restoreAutomatic(account: String, json: JSONObject) {
        saveAutomatic(account, AutoBackupSettings.fromJson(json))
        setUsePassword(account, json.optBoolean("usePassword", true))
        json.optJSONObject("photos")?.let { savePhotos(account, PhotoBackupOptions.fromJson(it)) }
        json.optInt("retention", 0).takeIf { it in RETENTION_OPTIONS }?.let { setRetention(account, it) }
    }

    fun password(account: String): String? =
        secrets().getString("password:$account")

    fun savePassword(account: String, value: String) {
        require(account.isNotBlank()) { "Войдите в аккаунт" }
        // Length is counted in UTF-16 chars, so the minimum is 8 chars.
        require(value.length >= 8) { "Пароль резервной копии должен содержать не меньше 8 символов" }
        secrets().putString("password:$account", value)
    }

    fun clearPassword(account: String) = secrets().remove("password:$account")

    fun last(account: String): BackupHistory? = runCatching {
        BackupHistory.fromJson(
            JSONObject(history.getString(account, null) ?: return null)
        )
    }.getOrNull()

    fun recordCompletion(
        account: String,
        destination: BackupDestination,
        result: Result<Unit>,
        now: Instant = Instant.now(),
        automaticAttempt: Boolean = false,
    ) {
        // History is committed synchronously and throws on failure. Clearing the attempt records
        // afterwards uses an asynchronous apply.
        if (result.isSuccess) {
            check(
                history.edit().apply {
                    putString(account, BackupHistory(now, destination).json().toString())
                }.commit()
            ) { "Не удалось сохранить историю копирования" }
            attempts.edit {
                remove("failure:$account")
                remove("next:$account")
                remove("delivered:$account")
            }
            return
        }
        val cause = result.exceptionOrNull()
        // An IOException gets a fixed hint. Any other message is cut to 300 chars and its line
        // breaks collapsed into one space, so the status stays on one line. A null cause or
        // message gives the generic text.
        val reason = when (cause) {
            is IOException -> "Не удалось прочитать или записать файл. Проверьте интернет и доступ к папке."
            else -> cause?.message?.take(300)?.replace("[\\r\\n]+".toRegex(), " ") ?: "Не удалось создать копию"
        }
        val payload = JSONObject()
            .put("at", now.toString())
            .put("destination", destination.name)
            .put("reason", reason)
        // The retry time is 900 seconds, or 15 minutes, after the failure. Its presence is what
        // reminderStatus uses to tell automatic failures apart.
        if (automaticAttempt) payload.put("retryAt", now.plusSeconds(900).toString())
        check(
            attempts.edit().apply {
                putString("failure:$account", payload.toString())
            }.commit()
        ) { "Не удалось сохранить результат копирования" }
    }

    fun statusDescription(
        account: String,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault()
    ): String = buildString {
        // If the failure's "at" does not parse, the message is still shown with an empty time.
        val failure = failure(account)
        if (failure != null) {
            val at = runCatching {
                Instant.parse(failure.getString("at")).atZone(zone)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            }.getOrDefault("")
            append("Последняя ошибка копирования $at: ${failure.optString("reason")}")
        }
        // The second line appears only when automatic copying is on. It shows the scheduled time
        // if one is stored, otherwise a hint chosen by the mode.
        if (automatic(account).enabled) {
            if (isNotEmpty()) append('\n')
            nextAttempt(account)?.let {
                append("Следующая попытка: ${it.atZone(zone).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))}. " +
                    "Android может задержать задачу.")
            } ?: append(
                if (automatic(account).mode == AutoBackupMode.LOGIN)
                    "Следующая копия — после успешного входа."
                else
                    "Следующая копия — в выбранное время."
            )
        }
    }

    fun reminderStatus(
        account: String,
        hasData: Boolean,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): BackupStatus {
        // Days are counted between calendar dates in the given zone, not in 24-hour spans.
        val today = now.atZone(zone).toLocalDate()
        val last = last(account)
        val formatter = DateTimeFormatter.ofPattern("dd.MM 'в' HH:mm")
        // A failure of an automatic attempt (only those carry retryAt) is reported only while
        // automatic copying is on, and only if no successful copy happened at or after it.
        val failedAt = failure(account)?.takeIf { automatic(account).enabled && it.has("retryAt") }?.let { value ->
            val instant = runCatching { Instant.parse(value.getString("at")) }.getOrNull()
            // A failure whose "at" does not parse is dropped. An unknown destination name falls
            // back to the title of the currently configured destination.
            if (instant == null || (last?.at?.let { it >= instant } == true)) null else
                BackupFailure(
                    atMillis = instant.toEpochMilli(),
                    atText = instant.atZone(zone).format(formatter),
                    destinationTitle = runCatching { BackupDestination.valueOf(value.getString("destination")) }
                        .getOrElse { automatic(account).destination }.title,
                    reason = value.optString("reason"),
                )
        }
        // For example, a copy at 23:50 yesterday checked at 00:10 gives 1 day. A copy dated in the
        // future is clamped to 0.
        return BackupStatus(
            today = today.toString(),
            daysSinceLast = last?.let { ChronoUnit.DAYS.between(it.at.atZone(zone).toLocalDate(), today).toInt().coerceAtLeast(0) },
            lastText = last?.at?.atZone(zone)?.format(formatter).orEmpty(),
            hasData = hasData,
            automaticEnabled = automatic(account).enabled,
            failure = failedAt,
        )
    }

    fun restoreHistory(account: String, restored: BackupHistory?) {
        if (restored == null) return
        val current = last(account)
        // The restored entry replaces the current one only if there is none or the current one is
        // strictly older; on equal times the current entry stays.
        if (current?.at?.let { it >= restored.at } != true) {
            history.edit { putString(account, restored.json().toString()) }
        }
    }

    fun description(
        account: String,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val value = last(account) ?: return "Последняя резервная копия: нет сведений"
        val copyDate = value.at.atZone(zone).toLocalDate()
        val days = ChronoUnit.DAYS.between(copyDate, now.atZone(zone).toLocalDate())
            .coerceAtLeast(0)
        // Counts 0–4 get word labels. From 5 on, the number appears with a plural word: 21 gives
        // "день", 23 gives "дня", and 112 gives "дней" because 112 % 100 = 12.
        val label = when (days) {
            0L -> "Сегодня"
            1L -> "Вчера"
            2L -> "Два дня назад"
            3L -> "Три дня назад"
            4L -> "Четыре дня назад"
            else -> {
                // Russian plural form of "day" for the count
                val word = if (days % 100 in 11L..14L) "дней" else when (days % 10) {
                    1L -> "день"
                    2L, 3L, 4L -> "дня"
                    else -> "дней"
                }
                "$days $word назад"
            }
        }
        val time = value.at.atZone(zone)
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        // The destination title follows the formatted time after a space, with no separator.
        return "Последняя резервная копия: $label — $time ${value.destination.title}"
    }
}
