package ru.alranix.light.backup

import java.time.LocalTime
import org.json.JSONObject

/**
 * Настройки автокопии аккаунта; [time] — «ЧЧ:ММ», [folder] — адрес папки телефона (SAF).
 * Умолчания те же, что у AutomaticBackupOptions: выключено, при входе, 21:00, Яндекс Диск.
 */
data class AutoBackupSettings(
    val enabled: Boolean = false,
    val mode: AutoBackupMode = AutoBackupMode.LOGIN,
    val time: String = "21:00",
    val destination: BackupDestination = BackupDestination.YANDEX,
    val folder: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("mode", mode.name)
        .put("time", time)
        .put("destination", destination.name)
        .put("folder", folder)

    companion object {
        /** Недостающее или негодное поле берёт умолчание; чужие ключи (из exportAutomatic) не мешают. */
        fun fromJson(json: JSONObject): AutoBackupSettings = AutoBackupSettings(
            enabled = json.optBoolean("enabled", false),
            mode = runCatching { AutoBackupMode.valueOf(json.getString("mode")) }.getOrDefault(AutoBackupMode.LOGIN),
            time = json.optString("time").takeIf { runCatching { LocalTime.parse(it) }.isSuccess } ?: "21:00",
            destination = runCatching { BackupDestination.valueOf(json.getString("destination")) }
                .getOrDefault(BackupDestination.YANDEX),
            folder = json.optString("folder", ""),
        )
    }
}
