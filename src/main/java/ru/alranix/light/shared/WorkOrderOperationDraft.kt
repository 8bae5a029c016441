/*
 * An operation line without an id; operationId and technicianId may be null.
 */
package ru.alranix.light.shared

data class WorkOrderOperationDraft(
    val operationId: Long?,
    val name: String,
    val technicianId: Long?,
    val quantity: Int,
    val unitPriceMinor: Long
)
