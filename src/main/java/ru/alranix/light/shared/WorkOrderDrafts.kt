/*
 * Generates keys for unsaved drafts and tests whether a draft holds any input.
 */
package ru.alranix.light.shared

import kotlin.random.Random

/**
 * Joins two random longs in hex; negative values keep their minus sign, as in "new:-1a-ff".
 */
fun newWorkOrderDraftKey(): String =
    "new:${Random.nextLong().toString(16)}-${Random.nextLong().toString(16)}"

/**
 * A status other than "В работе" counts as content, and teeth count only when decoding yields
 * singles or bridges.
 */
fun WorkOrderDraft.hasContent(): Boolean =
    patientName.isNotBlank() ||
        contactId != null ||
        dueDate.isNotBlank() ||
        dueTime.isNotBlank() ||
        fittingPlanned ||
        fittingDate.isNotBlank() ||
        fittingTime.isNotBlank() ||
        notes.isNotBlank() ||
        shade.isNotBlank() ||
        shadeNote.isNotBlank() ||
        hasPatientPhoto ||
        status != "В работе" ||
        decodeToothSelection(teeth, toothMode).let { it.singles.isNotEmpty() || it.bridges.isNotEmpty() } ||
        items.isNotEmpty() ||
        operations.isNotEmpty() ||
        files.isNotEmpty() ||
        removedFileIds.isNotEmpty()
