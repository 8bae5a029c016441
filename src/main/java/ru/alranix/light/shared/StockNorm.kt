/*
 * Pairs a material's id, name and unit with a quantity.
 */
package ru.alranix.light.shared

data class StockNorm(
    val materialId: Long,
    val materialName: String,
    val unit: StockUnit,
    val quantity: Double,
)
