/*
 * One failed backup: its time as millis and as text, destination title, and reason.
 */
package ru.alranix.light.shared

data class BackupFailure(
    val atMillis: Long,
    val atText: String,
    val destinationTitle: String,
    val reason: String,
)
