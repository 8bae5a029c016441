/*
 * Holds the photo backup settings and turns them into JSON and back under fixed keys, where
 * fromJson gives any missing flag the same default the constructor uses.
 */
package ru.alranix.light.backup

import org.json.JSONObject
import ru.alranix.light.data.OrderExtrasRepository

data class PhotoBackupOptions(
    val enabled: Boolean = true,
    val currentYearOnly: Boolean = false,
    val cleanupEnabled: Boolean = false,
    val cleanupDays: Int = OrderExtrasRepository.DEFAULT_CLEANUP_DAYS,
) {
    fun json(): JSONObject =
        JSONObject()
            .put("enabled", enabled)
            .put("currentYearOnly", currentYearOnly)
            .put("cleanupEnabled", cleanupEnabled)
            .put("cleanupDays", cleanupDays)

    companion object {
        fun fromJson(json: JSONObject?): PhotoBackupOptions {
            if (json == null) return PhotoBackupOptions()
            // A missing key reads as 0. Any value that OrderExtrasRepository.CLEANUP_DAYS does not
            // contain becomes DEFAULT_CLEANUP_DAYS.
            val days = json.optInt("cleanupDays", 0)
            return PhotoBackupOptions(
                enabled = json.optBoolean("enabled", true),
                currentYearOnly = json.optBoolean("currentYearOnly", false),
                cleanupEnabled = json.optBoolean("cleanupEnabled", false),
                cleanupDays = days.takeIf { it in OrderExtrasRepository.CLEANUP_DAYS } ?: OrderExtrasRepository.DEFAULT_CLEANUP_DAYS,
            )
        }
    }
}
