/*
 * Holds one money movement: kind, ISO date string, amount in minor units and optional links;
 * unallocated income counts as client advance.
 */
package ru.alranix.light.shared

data class FinanceTransaction(
    val id: Long,
    val kind: FinanceKind,
    val date: String,
    val amountMinor: Long,
    val category: String,
    val notes: String,
    val clientId: Long?,
    val technicianId: Long?,
    val partyName: String,
    val allocations: List<FinanceAllocation> = emptyList(),
    // Поставщик, если задан.
    val supplierId: Long? = null,
)
