/*
 * Summary of backup state; daysSinceLast and failure may be null.
 */
package ru.alranix.light.shared

data class BackupStatus(
    val today: String,
    val daysSinceLast: Int?,
    val lastText: String,
    val hasData: Boolean,
    val automaticEnabled: Boolean,
    val failure: BackupFailure?,
)
