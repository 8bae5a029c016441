/*
 * Saves the advanced work-order editor's unsaved edits as a draft when its DisposableEffect is
 * torn down. The instance captures the store, the nullable order key, two guard flags, the latest
 * client id and every editable form holder. On dispose it reads all of them as they stand at that
 * moment and builds a draft with currentEditableDraft. It then hands that draft to the store with
 * a callback that discards the outcome.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

/**
 * latestDraftClientIdDelegate is read-only State, so this class can read the client id but never
 * change it.
 */
class AdvancedWorkOrderEditorDisposeEffect(
    private val store: ClientStore,
    private val orderKey: Long?,
    private val committedDelegate: MutableState<Boolean>,
    private val restoringClientDelegate: MutableState<Boolean>,
    private val latestDraftClientIdDelegate: State<Long?>,
    private val activeDraftKey: String,
    private val contactIdDelegate: MutableState<Long>,
    private val patientNameDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val dueDateDelegate: MutableState<TextFieldValue>,
    private val shadeDelegate: MutableState<String>,
    private val shadeNoteDelegate: MutableState<String>,
    private val hasPatientPhotoDelegate: MutableState<Boolean>,
    private val toothEditorDelegate: MutableState<ToothEditorState>,
    private val notesDelegate: MutableState<String>,
    private val selectedItemsDelegate: MutableState<List<WorkOrderItemDraft>>,
    private val selectedOperationsDelegate: MutableState<List<WorkOrderOperationDraft>>,
    private val dueTimeEnabledDelegate: MutableState<Boolean>,
    private val dueTimeDelegate: MutableState<String>,
    private val fittingPlannedDelegate: MutableState<Boolean>,
    private val fittingDateDelegate: MutableState<TextFieldValue>,
    private val fittingTimeEnabledDelegate: MutableState<Boolean>,
    private val fittingTimeDelegate: MutableState<String>,
    private val newFilesDelegate: MutableState<List<OrderFileDraft>>,
    private val removedFilesDelegate: MutableState<Set<String>>
) : DisposableEffectResult {
    // Keeps unsaved edits as a draft unless the order was committed or a client is being restored.
    override fun dispose() {
        // Both flags are read at dispose rather than at creation, so a commit made just before
        // leaving still prevents the save.
        if (!committedDelegate.value && !restoringClientDelegate.value) {
            // A failed save goes unreported here because the callback ignores its Result.
            store.saveWorkOrderDraft(orderKey, latestDraftClientIdDelegate.value, currentEditableDraft(activeDraftKey, contactIdDelegate, patientNameDelegate, statusDelegate, dueDateDelegate, shadeDelegate, shadeNoteDelegate, hasPatientPhotoDelegate, toothEditorDelegate, notesDelegate, selectedItemsDelegate, selectedOperationsDelegate, dueTimeEnabledDelegate, dueTimeDelegate, fittingPlannedDelegate, fittingDateDelegate, fittingTimeEnabledDelegate, fittingTimeDelegate, newFilesDelegate, removedFilesDelegate), AdvancedWorkOrderEditorDraftSavedCallback)
        }
    }
}
