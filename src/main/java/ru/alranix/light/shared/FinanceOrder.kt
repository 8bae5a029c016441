/*
 * Holds one finance order with amounts in minor units and derives its unpaid remainder and payment
 * status.
 */
package ru.alranix.light.shared

data class FinanceOrder(
    val id: Long,
    val number: String,
    val clientId: Long,
    val clientName: String,
    val patientName: String,
    val createdDate: String,
    val completedDate: String,
    val completed: Boolean,
    val totalMinor: Long,
    val paidMinor: Long,
) {
    /**
     * Overpayment gives zero, not a negative: total 1000 with paid 1500 yields 0.
     */
    val remainingMinor: Long get() = (totalMinor - paidMinor).coerceAtLeast(0)
    val paymentStatus: String get() = financeOrderPaymentStatus(totalMinor, paidMinor)
}
