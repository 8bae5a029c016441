/*
 * Holds one technician record, with hire and dismissal dates kept as strings.
 */
package ru.alranix.light.shared

data class Technician(
    val id: Long,
    val name: String,
    val role: String,
    val phone: String,
    val hiredAt: String,
    val isWorking: Boolean,
    val dismissedAt: String
)
