/*
 * Immutable value holder for one finance transaction, whose optional link ids default to null and
 * whose text fields default to empty.
 */
package ru.alranix.light.shared

/**
 * As a data class, equality compares all eleven fields, and copy() builds edited variants.
 */
data class FinanceTransactionDraft(
    val id: Long? = null,
    val kind: FinanceKind,
    val date: String,
    val amountMinor: Long,
    val category: String = "",
    val notes: String = "",
    val clientId: Long? = null,
    val technicianId: Long? = null,
    val targetIds: Set<Long>? = null,
    val paymentOrderId: Long? = null,
    val supplierId: Long? = null,
)
