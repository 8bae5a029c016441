/*
 * Holds one work order as an immutable value, with its nested item, operation and file data, plus
 * optional completion, fitting and file fields that fall back to empty defaults.
 */
package ru.alranix.light.shared

/**
 * As a data class it compares by all fields and offers copy for edits; only contactId may be null,
 * and callers may omit the defaulted parameters from completedAtUtc onward.
 */
data class WorkOrder(
    val id: Long,
    val number: String,
    val clientId: Long,
    val contactId: Long?,
    val patientName: String,
    val status: String,
    val dueDate: String,
    val shade: String,
    val shadeNote: String,
    val hasPatientPhoto: Boolean,
    val teeth: String,
    val toothMode: String,
    val notes: String,
    val createdAtUtc: String,
    val items: List<WorkOrderItem>,
    val operations: List<WorkOrderOperation>,
    val completedAtUtc: String = "",
    val dueTime: String = "",
    val fittingPlanned: Boolean = false,
    val fittingDate: String = "",
    val fittingTime: String = "",
    val files: List<OrderFile> = emptyList(),
    val filesAway: OrderFilesAway = OrderFilesAway(),
)
