/*
 * An operation line with its id; the operation and technician links may both be null.
 */
package ru.alranix.light.shared

data class WorkOrderOperation(
    val id: Long,
    val operationId: Long?,
    val name: String,
    val technicianId: Long?,
    val quantity: Int,
    val unitPriceMinor: Long
)
