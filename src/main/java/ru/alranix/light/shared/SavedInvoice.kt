/*
 * Wraps stored invoice data with its client, paid flag and payable amount in minor units.
 */
package ru.alranix.light.shared

data class SavedInvoice(
    val id: Long,
    val clientId: Long,
    val data: InvoiceData,
    val paid: Boolean,
    val payableMinor: Long
) {
    /**
     * Sums remainingMinor over the invoice's orders, computed separately from the stored
     * payableMinor.
     */
    val amountMinor: Long
        get() = data.orders.sumOf { it.remainingMinor }

    /**
     * Shows the invoice number when it is not blank, otherwise falls back to the invoice date.
     */
    val label: String
        get() = data.number.takeIf { it.isNotBlank() }?.let { "Счёт № $it" } ?: "Счёт от ${data.date}"
}
