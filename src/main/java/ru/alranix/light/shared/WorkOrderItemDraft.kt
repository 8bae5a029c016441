/*
 * An item line without an id, compared by value as a data class.
 */
package ru.alranix.light.shared

data class WorkOrderItemDraft(
    val priceItemId: Long?,
    val name: String,
    val quantity: Int,
    val unitPriceMinor: Long
)
