/*
 * One item line with its own id; priceItemId may be null, and the price is a whole Long.
 */
package ru.alranix.light.shared

data class WorkOrderItem(
    val id: Long,
    val priceItemId: Long?,
    val name: String,
    val quantity: Int,
    val unitPriceMinor: Long
)
