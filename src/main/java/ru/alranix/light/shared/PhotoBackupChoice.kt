package ru.alranix.light.shared

/**
 * Defaults: backup on, all years, cleanup off, cleanupDays 365.
 */
data class PhotoBackupChoice(
    val enabled: Boolean = true,
    val currentYearOnly: Boolean = false,
    val cleanupEnabled: Boolean = false,
    val cleanupDays: Int = 365
)
