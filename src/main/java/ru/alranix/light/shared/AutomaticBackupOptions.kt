/*
 * Automatic backup settings, off by default, with the time kept as text defaulting to 21:00.
 */
package ru.alranix.light.shared

data class AutomaticBackupOptions(
    val enabled: Boolean = false,
    val daily: Boolean = false,
    val time: String = "21:00",
    val phone: Boolean = false,
    val folder: String = "",
    val yandex: Boolean = true,
)
