/*
 * Holds the editable text fields of one client contact, all as plain strings.
 */
package ru.alranix.light.shared

data class ClientContactDraft(
    val fullName: String,
    val phone: String,
    val email: String,
    val position: String,
    val notes: String,
)
