/*
 * Records one salary operation for a technician, with all money amounts kept in minor units.
 */
package ru.alranix.light.shared

data class SalaryEntry(
    val id: Long,
    val technicianId: Long,
    val date: String,
    val workOrderId: Long?,
    val orderNumber: String,
    val clientName: String,
    val operation: String,
    val quantity: Int,
    val unitPriceMinor: Long,
    val amountMinor: Long,
    val reversed: Boolean,
    val correction: Boolean,
    val paidMinor: Long
) {
    /**
     * Reversed or correction entries owe nothing; otherwise it is amount minus paid, floored at
     * zero, so 500 with 700 paid gives 0.
     */
    val remainingMinor: Long
        get() = if (reversed || correction) 0L else (amountMinor - paidMinor).coerceAtLeast(0L)
}
