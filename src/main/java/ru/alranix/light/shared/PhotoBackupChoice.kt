/*
 * Photo backup settings with defaults: backup on, every year kept, cleanup off, cleanup days from
 * the repository default.
 */
package ru.alranix.light.shared

import ru.alranix.light.data.OrderExtrasRepository

data class PhotoBackupChoice(
    val enabled: Boolean = true,
    val currentYearOnly: Boolean = false,
    val cleanupEnabled: Boolean = false,
    val cleanupDays: Int = OrderExtrasRepository.DEFAULT_CLEANUP_DAYS
)
