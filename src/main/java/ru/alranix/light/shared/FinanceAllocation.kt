/*
 * Assigns an amount in minor currency units to a labelled target id.
 */
package ru.alranix.light.shared

data class FinanceAllocation(
    val targetId: Long,
    val label: String,
    val amountMinor: Long,
)
