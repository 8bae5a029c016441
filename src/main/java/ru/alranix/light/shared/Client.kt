/*
 * Holds a client's name, legal and contact details, notes, and active and favorite flags.
 */
package ru.alranix.light.shared

data class Client(
    val id: Long,
    val name: String,
    val legalName: String,
    val inn: String,
    val phone: String,
    val email: String,
    val notes: String,
    val isActive: Boolean,
    val isFavorite: Boolean,
)
