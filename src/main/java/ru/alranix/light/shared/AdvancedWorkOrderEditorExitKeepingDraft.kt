/*
 * Holds the editor's keep-draft exit action as a no-argument function object. Invoking it passes
 * the store, the nullable order key, the client, the draft key, every editable form holder and the
 * exit-related state to advancedWorkOrderEditorExitKeepingDraft. It carries the same editable
 * holders as the dispose effect. It adds onDismiss, onNavigate, the pending navigation target and
 * the holders for exit confirmation and the draft-save message, so the delegated function has both
 * the form contents and the navigation callbacks at hand.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * pendingNavigationDelegate and draftSaveMessageDelegate are nullable holders, so a Section or
 * message may be absent when the action runs.
 */
internal class AdvancedWorkOrderEditorExitKeepingDraft(
    private val store: ClientStore,
    private val orderKey: Long?,
    private val client: Client,
    private val pendingNavigationDelegate: MutableState<Section?>,
    private val exitingDraftDelegate: MutableState<Boolean>,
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
    private val removedFilesDelegate: MutableState<Set<String>>,
    private val onDismiss: () -> Unit,
    private val onNavigate: ( Section ) -> Unit,
    private val exitConfirmationVisibleDelegate: MutableState<Boolean>,
    private val draftSaveMessageDelegate: MutableState<String?>
) : () -> Unit {
    // Argument order must match advancedWorkOrderEditorExitKeepingDraft's parameters exactly,
    // since many adjacent holders share a type.
    override fun invoke() = advancedWorkOrderEditorExitKeepingDraft(store, orderKey, client, pendingNavigationDelegate, exitingDraftDelegate, activeDraftKey, contactIdDelegate, patientNameDelegate, statusDelegate, dueDateDelegate, shadeDelegate, shadeNoteDelegate, hasPatientPhotoDelegate, toothEditorDelegate, notesDelegate, selectedItemsDelegate, selectedOperationsDelegate, dueTimeEnabledDelegate, dueTimeDelegate, fittingPlannedDelegate, fittingDateDelegate, fittingTimeEnabledDelegate, fittingTimeDelegate, newFilesDelegate, removedFilesDelegate, onDismiss, onNavigate, exitConfirmationVisibleDelegate, draftSaveMessageDelegate)
}
