/*
 * Records a backup's time and destination and round-trips it through JSON.
 */
package ru.alranix.light.backup

import java.time.Instant
import org.json.JSONObject

/** Время резервной копии и её направление. */
data class BackupHistory(val at: Instant, val destination: BackupDestination) {
    fun json() = JSONObject().put("at", at.toString()).put("destination", destination.name)

    companion object {
        // Any failure, including null input, a missing field or an unknown destination name,
        // yields null.
        fun fromJson(json: JSONObject?): BackupHistory? = runCatching {
            BackupHistory(Instant.parse(json!!.getString("at")), BackupDestination.valueOf(json.getString("destination")))
        }.getOrNull()
    }
}
