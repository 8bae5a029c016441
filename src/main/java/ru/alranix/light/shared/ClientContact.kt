/*
 * Holds one contact person's name, phone, email, position and notes, keyed by id.
 */
package ru.alranix.light.shared

data class ClientContact(
    val id: Long,
    val fullName: String,
    val phone: String,
    val email: String,
    val position: String,
    val notes: String,
)
