/*
 * Tracks whether the local lock is open and decides, when the app comes back to the foreground,
 * whether the user must authenticate again. State lives in plain "local_session_timeout"
 * preferences: an unlocked flag, the elapsedRealtime mark and boot count saved when going to the
 * background, and a one-shot reauthentication flag. onBackground and onScreenOff set that flag
 * when the account's lock options ask for it, onForeground consumes it or checks for a reboot, and
 * unlock clears both. The lock options come from AccountSettings preferences for the current
 * account.
 */
package ru.alranix.light.security

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.edit
import ru.alranix.light.AccountSettings
import ru.alranix.light.shared.SecuritySettings

class LocalSessionTimeout(
    context: Context,
    private val account: () -> String? = { null }
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "local_session_timeout",
        Context.MODE_PRIVATE
    )
    private val appContext = context.applicationContext

    fun canResumeWithoutAuthentication(): Boolean {
        if (!preferences.getBoolean(KEY_UNLOCKED, false)) return false
        val backgroundAt = preferences.getLong(KEY_BACKGROUND_AT, INVALID_TIME)
        if (backgroundAt == INVALID_TIME) return false
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts at boot, so a mark ahead of now, or another boot count, means
        // the device rebooted. No idle duration is checked.
        return now >= backgroundAt && !rebooted()
    }

    fun onForeground(): Boolean {
        // Removing the flag here reports a demanded reauthentication only once; the earlier lock
        // call already cleared the unlocked state.
        if (preferences.getBoolean(KEY_REAUTHENTICATION_REQUIRED, false)) {
            preferences.edit { remove(KEY_REAUTHENTICATION_REQUIRED) }
            return true
        }
        if (!preferences.getBoolean(KEY_UNLOCKED, false)) return false
        val backgroundAt = preferences.getLong(KEY_BACKGROUND_AT, INVALID_TIME)
        val now = SystemClock.elapsedRealtime()
        // An elapsed clock behind the stored mark, or another boot count, means the device was
        // rebooted.
        val requiresAuthentication = backgroundAt != INVALID_TIME && (now < backgroundAt || rebooted())
        // Example: with a mark of 50000 ms and now at 8000 ms after a reboot, now < mark, so the
        // session locks. With a mark of 50000, now at 90000 and the same boot count, the mark is
        // dropped and the session stays open. A missing mark never requires authentication.
        if (requiresAuthentication) lock() else {
            preferences.edit { remove(KEY_BACKGROUND_AT) }
        }
        return requiresAuthentication
    }

    fun unlock() {
        preferences.edit {
            putBoolean(KEY_UNLOCKED, true)
            remove(KEY_REAUTHENTICATION_REQUIRED)
            remove(KEY_BACKGROUND_AT)
        }
    }

    // When screenInteractive is false, lockOnBackground is ignored and only the mark is saved, and
    // only while unlocked.
    fun onBackground(screenInteractive: Boolean = true) {
        if (screenInteractive && settings().lockOnBackground) {
            requireAuthentication()
        } else if (preferences.getBoolean(KEY_UNLOCKED, false)) {
            // Mark and boot count are saved together so that rebooted compares against the boot in
            // which the mark was taken.
            preferences.edit { putLong(KEY_BACKGROUND_AT, SystemClock.elapsedRealtime()); putInt(KEY_BOOT_COUNT, bootCount()) }
        }
    }

    private fun bootCount(): Int = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, 0)

    // -1 is stored for no count, which the setting's value or its default 0 never equals, so a
    // missing count reads as rebooted.
    private fun rebooted(): Boolean = preferences.getInt(KEY_BOOT_COUNT, -1) != bootCount()

    fun onScreenOff() {
        if (settings().lockOnScreenOff) requireAuthentication()
    }

    private fun requireAuthentication() {
        lock()
        preferences.edit { putBoolean(KEY_REAUTHENTICATION_REQUIRED, true) }
    }

    fun settings(): SecuritySettings = optionPreferences().let { preferences ->
        SecuritySettings(
            lockOnBackground = preferences.getBoolean("lock_on_background", false),
            lockOnScreenOff = preferences.getBoolean("lock_on_screen_off", false),
            hideRecents = preferences.getBoolean("hide_recents", false)
        )
    }

    // If resolving the account or its preferences throws, the null-account preferences are read,
    // and saveSettings writes there too.
    private fun optionPreferences(): SharedPreferences = runCatching {
        AccountSettings.preferences(appContext, account())
    }.getOrElse {
        AccountSettings.preferences(appContext, null)
    }

    fun saveSettings(settings: SecuritySettings) {
        optionPreferences().edit {
            putBoolean("lock_on_background", settings.lockOnBackground)
            putBoolean("lock_on_screen_off", settings.lockOnScreenOff)
            putBoolean("hide_recents", settings.hideRecents)
        }
    }

    // Leaves the reauthentication flag alone; requireAuthentication sets it after calling this.
    fun lock() {
        preferences.edit {
            putBoolean(KEY_UNLOCKED, false)
            remove(KEY_BACKGROUND_AT)
        }
    }

    private companion object {
        const val KEY_UNLOCKED = "unlocked"
        const val KEY_BACKGROUND_AT = "background_elapsed"
        const val KEY_BOOT_COUNT = "background_boot_count"
        const val KEY_REAUTHENTICATION_REQUIRED = "reauthentication_required"
        const val INVALID_TIME = -1L
    }
}
