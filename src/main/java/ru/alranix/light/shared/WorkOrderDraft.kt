/*
 * Holds everything a work order editor collects as plain strings, flags and lists, and adds a
 * shortcut constructor for a draft with a single item.
 */
package ru.alranix.light.shared

/**
 * Parameters after operations fall back to blanks, false or empty collections, with draftKey null,
 * so callers passing only the first twelve arguments get no due time, fitting, files or removals.
 */
data class WorkOrderDraft(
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
    val items: List<WorkOrderItemDraft>,
    val operations: List<WorkOrderOperationDraft>,
    val dueTime: String = "",
    val fittingPlanned: Boolean = false,
    val fittingDate: String = "",
    val fittingTime: String = "",
    val files: List<OrderFileDraft> = emptyList(),
    val removedFileIds: Set<String> = emptySet(),
    val draftKey: String? = null
) {
    /**
     * Fills dueDate, shade, shadeNote and teeth with blanks, sets toothMode to "single", leaves
     * operations empty, and wraps the four item arguments into one WorkOrderItemDraft.
     */
    constructor(
        contactId: Long?,
        patientName: String,
        status: String,
        notes: String,
        itemName: String,
        quantity: Int,
        unitPriceMinor: Long,
        priceItemId: Long?
    ) : this(
        contactId = contactId,
        patientName = patientName,
        status = status,
        dueDate = "",
        shade = "",
        shadeNote = "",
        hasPatientPhoto = false,
        teeth = "",
        toothMode = "single",
        notes = notes,
        items = listOf(WorkOrderItemDraft(priceItemId, itemName, quantity, unitPriceMinor)),
        operations = emptyList()
    )
}
