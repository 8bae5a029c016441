/*
 * Pairs a counterparty's id and name with its client-or-supplier type.
 */
package ru.alranix.light.shared

data class Counterparty(
    val id: Long,
    val name: String,
    val type: CounterpartyType,
)
