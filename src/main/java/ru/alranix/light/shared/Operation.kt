/*
 * Holds one operation's id, name, price and linked service and technician ids; maxQuantity and
 * sectionId default to null.
 */
package ru.alranix.light.shared

data class Operation(
    val id: Long,
    val name: String,
    val priceMinor: Long,
    val serviceIds: List<Long>,
    val technicianIds: List<Long>,
    val defaultTechnicianId: Long?,
    val maxQuantity: Int? = null,
    val sectionId: Long? = null,
)
