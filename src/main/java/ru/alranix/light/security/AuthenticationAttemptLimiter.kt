/*
 * Tracks failed sign-in attempts for each method in encrypted preferences and turns them into
 * lockouts whose length doubles each time. recordFailure counts failures. The fifth failure in a
 * row resets the counter, raises the lockout count and stores a deadline on both the wall and
 * elapsed clocks, together with the boot id. check reads the deadline back through
 * remainingMillis, removes it once it has passed, and returns a message, or null when sign-in may
 * go ahead. PIN also keeps a lifetime failure count that blocks PIN at 15 until clear resets it.
 */
package ru.alranix.light.security

import android.content.Context
import android.os.SystemClock
import javax.crypto.SecretKey
import kotlin.math.ceil

class AuthenticationAttemptLimiter(
    context: Context,
    private val wallClock: () -> Long,
    private val elapsedClock: () -> Long,
    keyProvider: (() -> SecretKey)? = null
) {
    constructor(context: Context) : this(
        context,
        System::currentTimeMillis,
        SystemClock::elapsedRealtime
    )

    private val appContext = context.applicationContext
    private val preferences =
        EncryptedPreferences(appContext, "authentication_attempts", keyProvider)

    /**
     * Returns null when sign-in may go ahead, and otherwise a message to show the user. The PIN
     * lifetime cap is tested first and has no expiry, so it takes priority over any timed block.
     */
    fun check(method: Method): String? {
        if (method == Method.Pin) {
            val total = preferences.getLong("pin_total_failures") ?: 0L
            if (total >= MAX_PIN_TOTAL_FAILURES) {
                return "Слишком много неверных попыток PIN-кода. Войдите по email и паролю при подключении к интернету."
            }
        }

        val until = remainingMillis(method) ?: return null
        // A passed deadline is removed so later calls return null at once. The lockout count
        // stays, so the next block still doubles.
        if (until <= 0L) {
            preferences.remove(*blockKeys(method))
            return null
        }
        // Rounds up, so 1500 ms left reads as 2 seconds.
        val seconds = ceil(until / 1_000.0).toInt().coerceAtLeast(1)
        return "${method.title} временно заблокирован. " +
            "Повторите попытку через $seconds сек."
    }

    /**
     * Counts one failure and returns the message to show. It does not itself look for an active
     * block.
     */
    fun recordFailure(method: Method): String {
        if (method == Method.Pin) {
            val total = (preferences.getLong("pin_total_failures") ?: 0L) + 1L
            preferences.putString("pin_total_failures", total.toString())
            if (total >= MAX_PIN_TOTAL_FAILURES) {
                return check(method)!!
            }
        }

        val failures = (preferences.getLong("${method.key}_failures") ?: 0L) + 1L
        // Failures 1 to 4 are stored and answered with the attempts left, so the third failure
        // reports 2. The fifth falls through to a lockout.
        if (failures < MAX_FAILURES) {
            preferences.putString("${method.key}_failures", failures.toString())
            return when (method) {
                Method.Pin ->
                    "Неверный PIN-код. Осталось попыток: ${MAX_FAILURES - failures}."
                Method.Password ->
                    "Неверный email или пароль. Осталось попыток: ${MAX_FAILURES - failures}."
                Method.Biometric ->
                    "Биометрические данные не распознаны. Осталось попыток: ${MAX_FAILURES - failures}."
            }
        }
        val lockouts = (preferences.getLong("${method.key}_lockouts") ?: 0L) + 1L
        val duration = blockMillis(lockouts)
        // Removed first so that, when the boot id cannot be read, the new elapsed deadline is not
        // paired with an older boot id.
        preferences.remove("${method.key}_blocked_boot_id")
        preferences.putAll(
            buildMap {
                put("${method.key}_failures", "0")
                put("${method.key}_lockouts", lockouts.toString())
                // The elapsed deadline is not affected by changes to the system clock but only
                // holds within one boot. The wall deadline survives reboots.
                put("${method.key}_blocked_until", (wallClock() + duration).toString())
                put(
                    "${method.key}_blocked_elapsed_until",
                    (elapsedClock() + duration).toString()
                )
                BootSession.id(appContext)?.let {
                    put("${method.key}_blocked_boot_id", it)
                }
            }
        )
        return "${method.title} временно заблокирован на ${durationText(duration)}."
    }

    /**
     * For Pin the total_failures key becomes pin_total_failures, so this also lifts the lifetime
     * PIN cap.
     */
    fun clear(method: Method) {
        preferences.remove(
            "${method.key}_failures",
            "${method.key}_lockouts",
            "${method.key}_total_failures",
            *blockKeys(method)
        )
    }

    /**
     * Biometric counters are left untouched.
     */
    fun clearAfterServerSignIn() {
        clear(Method.Password)
        clear(Method.Pin)
    }

    private fun remainingMillis(method: Method): Long? {
        val wallUntil = preferences.getLong("${method.key}_blocked_until") ?: return null
        val elapsedUntil = preferences.getLong("${method.key}_blocked_elapsed_until")
        val savedBoot = preferences.getString("${method.key}_blocked_boot_id")
        // A null current boot id never matches, so the wall-clock deadline is used when the boot
        // count cannot be read.
        val sameBoot = savedBoot != null && savedBoot == BootSession.id(appContext)
        return if (sameBoot && elapsedUntil != null) {
            elapsedUntil - elapsedClock()
        } else {
            wallUntil - wallClock()
        }
    }

    private fun blockKeys(method: Method): Array<String> = arrayOf(
        "${method.key}_blocked_until",
        "${method.key}_blocked_elapsed_until",
        "${method.key}_blocked_boot_id"
    )

    enum class Method(val key: String, val title: String) {
        Pin("pin", "Вход по PIN-коду"),
        Biometric("biometric", "Вход по биометрии"),
        Password("password", "Вход по email и паролю")
    }

    companion object {
        const val MAX_FAILURES = 5L
        const val MAX_PIN_TOTAL_FAILURES = 15L
        const val BASE_BLOCK_MILLIS = 60_000L
        const val MAX_BLOCK_MILLIS = 24L * 60L * 60L * 1_000L

        // Block time doubles with each lockout, capped at MAX_BLOCK_MILLIS.
        fun blockMillis(lockouts: Long): Long {
            // Lockouts 1, 2 and 3 give 1, 2 and 4 minutes. The 11th gives 1024 minutes, and the
            // 12th reaches the 24-hour cap.
            val multiplier = 1L shl (lockouts - 1L).coerceIn(0L, 20L).toInt()
            return (BASE_BLOCK_MILLIS * multiplier).coerceAtMost(MAX_BLOCK_MILLIS)
        }

        /**
         * Counts whole minutes and drops the remainder: 61_440_000 ms gives "17 ч 4 мин" and
         * 86_400_000 gives "24 ч".
         */
        fun durationText(millis: Long): String {
            val totalMinutes = millis / 60_000L
            return when {
                totalMinutes >= 60L && totalMinutes % 60L == 0L ->
                    "${totalMinutes / 60L} ч"
                totalMinutes >= 60L ->
                    "${totalMinutes / 60L} ч ${totalMinutes % 60L} мин"
                else -> "$totalMinutes мин"
            }
        }
    }
}
