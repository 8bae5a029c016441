/*
 * Stores a work order draft with its save time; draftKey is "edit:<orderId>" for an existing
 * order, otherwise "new".
 */
package ru.alranix.light.shared

data class SavedWorkOrderDraft(
    val orderId: Long?,
    val clientId: Long?,
    val draft: WorkOrderDraft,
    val savedAt: String,
    val draftKey: String = if (orderId != null) "edit:$orderId" else "new"
)
