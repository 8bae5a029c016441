/*
 * One stock movement of a material; price, work order and document links may be null, and
 * documentId defaults to null.
 */
package ru.alranix.light.shared

data class StockMovement(
    val id: Long,
    val materialId: Long,
    val type: StockMovementType,
    val quantity: Double,
    val priceMinor: Long?,
    val supplierName: String,
    val workOrderId: Long?,
    val workOrderNumber: String,
    val comment: String,
    val auto: Boolean,
    val createdAtUtc: String,
    val documentId: Long? = null,
)
