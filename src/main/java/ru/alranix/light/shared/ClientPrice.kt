/*
 * Pairs a price item's name with a client-specific Long price and an active flag.
 */
package ru.alranix.light.shared

data class ClientPrice(
    val priceItemId: Long,
    val name: String,
    val priceMinor: Long,
    val isActiveForClient: Boolean,
)
