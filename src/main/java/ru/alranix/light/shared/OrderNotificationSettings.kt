/*
 * Holds order notification preferences and their defaults: the daily summary time, reminder lead
 * hours, quiet hours, the default reminder time, and backup reminder and failure toggles.
 */
package ru.alranix.light.shared

data class OrderNotificationSettings(
    val enabled: Boolean = false,
    val summaryEnabled: Boolean = true,
    val summaryTime: String = "08:00",
    val reminderHours: Int = 24,
    val quietEnabled: Boolean = true,
    val quietStart: String = "22:00",
    val quietEnd: String = "08:00",
    val remindersEnabled: Boolean = true,
    val defaultTime: String = "09:00",
    val backupReminderEnabled: Boolean = true,
    val backupReminderDays: Int = 3,
    val backupFailureEnabled: Boolean = true,
)
