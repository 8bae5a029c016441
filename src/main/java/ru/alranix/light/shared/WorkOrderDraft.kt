package ru.alranix.light.shared

/**
 * Fields from dueTime onward have defaults, so callers may omit them; draftKey stays null unless
 * given.
 */
public data class WorkOrderDraft(
    public val contactId: Long?,
    public val patientName: String,
    public val status: String,
    public val dueDate: String,
    public val shade: String,
    public val shadeNote: String,
    public val hasPatientPhoto: Boolean,
    public val teeth: String,
    public val toothMode: String,
    public val notes: String,
    public val items: List<WorkOrderItemDraft>,
    public val operations: List<WorkOrderOperationDraft>,
    public val dueTime: String = "",
    public val fittingPlanned: Boolean = false,
    public val fittingDate: String = "",
    public val fittingTime: String = "",
    public val files: List<OrderFileDraft> = emptyList(),
    public val removedFileIds: Set<String> = emptySet(),
    public val draftKey: String? = null
) {
    /**
     * Builds a one-item draft with empty dates, shade and teeth, toothMode "single", and no
     * operations, files or draftKey. The item receives priceItemId, itemName, quantity and
     * unitPriceMinor in that order.
     */
    public constructor(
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
