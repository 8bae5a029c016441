/*
 * Carries an announcement's id, title, body and effective time, all as plain strings.
 */
package ru.alranix.light.shared

data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val effectiveAt: String,
)
