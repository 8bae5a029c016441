/*
 * One line of a stock document: a material quantity in its unit, with an optional price in minor
 * units.
 */
package ru.alranix.light.shared

data class StockDocumentItem(
    val id: Long,
    val materialId: Long,
    val materialName: String,
    val unit: StockUnit,
    val quantity: Double,
    val priceMinor: Long?,
    /** true для строк, созданных автоматически. */
    val auto: Boolean,
    val movementId: Long?,
)
