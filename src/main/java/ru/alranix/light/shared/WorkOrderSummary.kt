/*
 * Carries one work order's fields and item list as a value with read-only properties and generated
 * equality, hashing and copy.
 */
package ru.alranix.light.shared

/**
 * The last six parameters have defaults, so callers may omit them: omitted times and dates become
 * empty strings, flags become false and fileCount becomes zero.
 */
data class WorkOrderSummary(
    val id: Long,
    val number: String,
    val clientId: Long,
    val clientName: String,
    val patientName: String,
    val dueDate: String,
    val status: String,
    val totalMinor: Long,
    val shade: String,
    val shadeNote: String,
    val hasPatientPhoto: Boolean,
    val teeth: String,
    val toothMode: String,
    val notes: String,
    val completedAtUtc: String,
    val items: List<WorkOrderItem>,
    val dueTime: String = "",
    val fittingPlanned: Boolean = false,
    val fittingDate: String = "",
    val fittingTime: String = "",
    val fileCount: Int = 0,
    val fittingReturned: Boolean = false
)
