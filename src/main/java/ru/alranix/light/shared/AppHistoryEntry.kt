/*
 * Holds one version label, its date text and its list of change lines.
 */
package ru.alranix.light.shared

internal data class AppHistoryEntry(
    val version: String,
    val date: String,
    val changes: List<String>,
)
