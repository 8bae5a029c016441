/*
 * Turns a backup status and notification settings into at most one reminder event. A failure
 * reminder fires an hour after the failure; otherwise a missing-backup reminder fires at the daily
 * summary time. Event keys start with "backup-" and encode kind and day, which lets isBackupKey
 * and notificationId recognise them later.
 */
package ru.alranix.light.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import ru.alranix.light.shared.BackupStatus
import ru.alranix.light.shared.OrderNotificationSettings
import ru.alranix.light.shared.backupReminder

object BackupReminderPlanner {
    const val MISSING_ID = 91001
    const val FAILED_ID = 91002

    fun isBackupKey(key: String): Boolean = key.startsWith("backup-")

    /**
     * Any key lacking the backup-failed prefix, even a non-backup key, yields MISSING_ID.
     */
    fun notificationId(key: String): Int =
        if (key.startsWith("backup-failed")) FAILED_ID else MISSING_ID

    fun plan(
        status: BackupStatus,
        settings: OrderNotificationSettings,
        zone: ZoneId
    ): List<OrderEvent> {
        // A null reminder means nothing to schedule, so the list is empty.
        val reminder = backupReminder(status, settings) ?: return emptyList()
        // status.today must be ISO yyyy-MM-dd text or parsing throws.
        val today = LocalDate.parse(status.today)
        if (reminder.failed) {
            // A failed reminder without failure details produces no event.
            val failure = status.failure ?: return emptyList()
            // The key uses the failure's local date in zone, so one failure day maps to one key.
            val failureDay = Instant.ofEpochMilli(failure.atMillis).atZone(zone).toLocalDate()
            // Fires one hour after the failure and stays valid for 24 hours: a failure at 1,000 ms
            // gives at 3,601,000 and expires 90,001,000.
            val reminderAt = failure.atMillis + 3_600_000L
            return listOf(
                OrderEvent(
                    key = "backup-failed:$failureDay",
                    at = reminderAt,
                    expires = reminderAt + 86_400_000L,
                    title = reminder.title,
                    text = reminder.notificationText
                )
            )
        }
        // Fires at summaryTime, such as 21:00, on today in zone and expires at the next local
        // midnight.
        val reminderAt = today.atTime(LocalTime.parse(settings.summaryTime))
            .atZone(zone)
            .toInstant()
            .toEpochMilli()
        return listOf(
            OrderEvent(
                key = "backup-missing:$today",
                at = reminderAt,
                expires = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
                title = reminder.title,
                text = reminder.notificationText
            )
        )
    }
}
