/*
 * Holds a client's editable text fields together with the active and favorite flags.
 */
package ru.alranix.light.shared

data class ClientDraft(
    val name: String,
    val legalName: String,
    val inn: String,
    val phone: String,
    val email: String,
    val notes: String,
    val isActive: Boolean,
    val isFavorite: Boolean,
)
