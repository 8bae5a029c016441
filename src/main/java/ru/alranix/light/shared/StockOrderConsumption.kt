/*
 * Holds a quantity of one material consumed by one work order, with an optional total.
 */
package ru.alranix.light.shared

data class StockOrderConsumption(
    val workOrderId: Long,
    val workOrderNumber: String,
    val materialId: Long,
    val materialName: String,
    val unit: StockUnit,
    val quantity: Double,
    val totalMinor: Long?,
)
