/*
 * Keeps a server-supplied time anchored to the monotonic elapsedRealtime clock in encrypted
 * preferences, so current trusted time can be derived without the adjustable wall clock.
 * acceptServerTime stores the server instant, the elapsed reading, wall time, source and boot id.
 * nowUtcOrNull adds the time elapsed since then, and gives null when nothing is stored, the boot
 * session changed, or elapsed went backwards. debugInfo and markTimeRequest feed a diagnostics
 * screen.
 */
package ru.alranix.light.security

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.time.ZoneId
import javax.crypto.SecretKey

class ServerTrustedClock internal constructor(
    context: Context,
    keyProvider: (() -> SecretKey)?,
) {
    private val appContext = context.applicationContext
    private val preferences = EncryptedPreferences(appContext, "server_trusted_clock", keyProvider)

    constructor(context: Context) : this(context, null)

    fun acceptServerTime(
        serverTime: Instant,
        source: String = "Сервер лицензий",
    ) {
        // Removed first because putAll adds no boot id when BootSession.id returns null, and an
        // older id must not survive with the new anchor.
        preferences.remove(KEY_BOOT_ID)
        val values = mutableMapOf<String, String>()
        BootSession.id(appContext)?.let { values[KEY_BOOT_ID] = it }
        values[KEY_EPOCH_MILLIS] = serverTime.toEpochMilli().toString()
        // elapsedRealtime counts from boot and ignores user clock changes, which is why it drives
        // extrapolation.
        values[KEY_RECEIVED_ELAPSED_MILLIS] = SystemClock.elapsedRealtime().toString()
        values[KEY_RECEIVED_WALL_MILLIS] = System.currentTimeMillis().toString()
        values[KEY_SOURCE] = source
        preferences.putAll(values)
    }

    fun nowUtcOrNull(): String? {
        val trustedEpochMillis = preferences.getLong(KEY_EPOCH_MILLIS) ?: return null
        val receivedElapsedMillis = preferences.getLong(KEY_RECEIVED_ELAPSED_MILLIS) ?: return null
        // elapsedRealtime restarts on reboot, so an anchor stored under a different boot id cannot
        // be extended.
        if (
            BootSession.changed(
                appContext,
                preferences.getString(KEY_BOOT_ID),
            )
        ) {
            return null
        }
        val elapsed = SystemClock.elapsedRealtime() - receivedElapsedMillis
        if (elapsed < 0) return null
        // Example: server time 12:00:00 stored at elapsed 5,000 ms, now elapsed 65,000 ms, gives
        // 12:01:00.
        return Instant.ofEpochMilli(trustedEpochMillis + elapsed)
            .atZone(ZoneId.systemDefault())
            .toOffsetDateTime()
            .toString()
    }

    /** Данные для экрана диагностики. */
    fun debugInfo(): Map<String, String> = buildMap {
        put("Время сервера (текущее) ", nowUtcOrNull() ?: "Нет доверенного времени")
        put(
            "Время последнего ответа",
            preferences.getLong(KEY_RECEIVED_WALL_MILLIS)
                ?.let {
                    Instant.ofEpochMilli(it)
                        .atZone(ZoneId.systemDefault())
                        .toOffsetDateTime()
                        .toString()
                }
                ?: "Ещё не получено",
        )
        put("Источник времени", preferences.getString(KEY_SOURCE) ?: "Неизвестно")
        put("Время запроса", preferences.getString(KEY_LAST_REQUEST_AT) ?: "Нет данных")
    }

    /**
     * Records the request moment from the device clock, not from trusted time.
     */
    fun markTimeRequest() {
        preferences.putString(
            KEY_LAST_REQUEST_AT,
            Instant.now().atZone(ZoneId.systemDefault()).toOffsetDateTime().toString(),
        )
    }

    private companion object {
        const val KEY_BOOT_ID = "received_boot_id"
        const val KEY_EPOCH_MILLIS = "epoch_millis"
        const val KEY_RECEIVED_ELAPSED_MILLIS = "received_elapsed_millis"
        const val KEY_RECEIVED_WALL_MILLIS = "received_wall_millis"
        const val KEY_LAST_REQUEST_AT = "last_request_at"
        const val KEY_SOURCE = "source"
    }
}
