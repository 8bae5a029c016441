/*
 * Holds one work order's values as plain data: dates and names as strings, tooth selections as
 * string sets, and priced lines as a WorkOrderPdfLine list.
 */
package ru.alranix.light.shared

/**
 * As a data class, equality and copy() cover all sixteen constructor properties; callers may omit
 * completedDate and bridges.
 */
data class WorkOrderPdfData(
    val company: CompanyProfile,
    val number: String,
    val createdDate: String,
    val clinicName: String,
    val patientName: String,
    val doctorName: String,
    val shade: String,
    val shadeNote: String,
    val hasPatientPhoto: Boolean,
    val notes: String,
    val selectedTeeth: Set<String>,
    val bridgeTeeth: Set<String>,
    val items: List<WorkOrderPdfLine>,
    val dueDate: String,
    val completedDate: String = "",
    val bridges: List<Pair<String, String>> = emptyList(),
)
