/*
 * Reminder wording for the screen and for a notification, marked as failed or not.
 */
package ru.alranix.light.shared

data class BackupReminder(
    val failed: Boolean,
    val title: String,
    val text: String,
    val notificationText: String,
) {
    /**
     * true gives "failed" and false gives "missing".
     */
    val kind: String get() = if (failed) "failed" else "missing"
}
