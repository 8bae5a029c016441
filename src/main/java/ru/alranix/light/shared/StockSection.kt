/*
 * Identifies a stock section by a numeric id and a display name.
 */
package ru.alranix.light.shared

data class StockSection(
    val id: Long,
    val name: String,
)
