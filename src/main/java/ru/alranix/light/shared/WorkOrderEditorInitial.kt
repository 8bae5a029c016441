/*
 * Bundles the starting values for the work order editor: order fields, shade, photo flag, tooth
 * editor state, and item and operation drafts.
 */
package ru.alranix.light.shared

internal data class WorkOrderEditorInitial(
    val contactId: Long?,
    val patientName: String,
    val dueDate: String,
    val status: String,
    val notes: String,
    val shade: String,
    val shadeNote: String,
    val hasPatientPhoto: Boolean,
    val toothEditor: ToothEditorState,
    val items: List<WorkOrderItemDraft>,
    val operations: List<WorkOrderOperationDraft>
)
