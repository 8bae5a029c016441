/*
 * Records one client payment with a Long amount and its time as a string.
 */
package ru.alranix.light.shared

data class ClientPayment(
    val id: Long,
    val amountMinor: Long,
    val occurredAtUtc: String,
)
