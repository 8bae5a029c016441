/*
 * Holds the four user-entered technician fields, without id, working status or dismissal date.
 */
package ru.alranix.light.shared

data class TechnicianDraft(
    val name: String, val role: String,
    val phone: String, val hiredAt: String
)
