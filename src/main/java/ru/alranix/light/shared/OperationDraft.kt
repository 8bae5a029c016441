/*
 * Carries the same fields as Operation without the id; maxQuantity and sectionId default to null.
 */
package ru.alranix.light.shared

data class OperationDraft(
    val name: String,
    val priceMinor: Long,
    val serviceIds: List<Long>,
    val technicianIds: List<Long>,
    val defaultTechnicianId: Long?,
    val maxQuantity: Int? = null,
    val sectionId: Long? = null,
)
