/*
 * Records a material shortfall; the work order id may be null.
 */
package ru.alranix.light.shared

data class StockShortage(
    val id: Long,
    val materialId: Long,
    val materialName: String,
    val unit: StockUnit,
    val quantity: Double,
    val workOrderId: Long?,
    val workOrderNumber: String,
)
