/*
 * Holds one service name and its Long price for a printed section.
 */
package ru.alranix.light.shared

data class PriceListPdfLine(
    val name: String,
    val priceMinor: Long,
)
