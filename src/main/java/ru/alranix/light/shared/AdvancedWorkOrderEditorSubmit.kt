/*
 * Holds the advanced work-order editor's submit action as a no-argument function object. Invoking
 * it forwards the client, the doctor-selection flags, the onSave and onSuccess callbacks, the
 * store, the draft key and every form state holder to advancedWorkOrderEditorSubmit. The
 * MutableState holders themselves are passed, not their values. So whatever the delegated function
 * reads is the form state at the moment of invocation, and whatever it writes is seen by the
 * composition that owns those holders.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Nothing is copied or validated here; the instance only fixes which holders the submit logic
 * works on.
 */
internal class AdvancedWorkOrderEditorSubmit(
    private val client: Client,
    private val doctorSelectionEnabled: Boolean,
    private val doctorRequired: Boolean,
    private val onSave: ( WorkOrderDraft, ( Result<Unit> ) -> Unit ) -> Unit,
    private val activeDraftKey: String,
    private val formErrorDelegate: MutableState<String>,
    private val contactIdDelegate: MutableState<Long>,
    private val dueDateDelegate: MutableState<TextFieldValue>,
    private val dueTimeEnabledDelegate: MutableState<Boolean>,
    private val dueTimeDelegate: MutableState<String>,
    private val fittingPlannedDelegate: MutableState<Boolean>,
    private val fittingDateDelegate: MutableState<TextFieldValue>,
    private val fittingTimeEnabledDelegate: MutableState<Boolean>,
    private val fittingTimeDelegate: MutableState<String>,
    private val selectedItemsDelegate: MutableState<List<WorkOrderItemDraft>>,
    private val savingDelegate: MutableState<Boolean>,
    private val patientNameDelegate: MutableState<String>,
    private val statusDelegate: MutableState<String>,
    private val shadeDelegate: MutableState<String>,
    private val shadeNoteDelegate: MutableState<String>,
    private val hasPatientPhotoDelegate: MutableState<Boolean>,
    private val newFilesDelegate: MutableState<List<OrderFileDraft>>,
    private val toothEditorDelegate: MutableState<ToothEditorState>,
    private val notesDelegate: MutableState<String>,
    private val selectedOperationsDelegate: MutableState<List<WorkOrderOperationDraft>>,
    private val removedFilesDelegate: MutableState<Set<String>>,
    private val store: ClientStore,
    private val committedDelegate: MutableState<Boolean>,
    private val onSuccess: () -> Unit,
    private val saveErrorDelegate: MutableState<String>
) : () -> Unit {
    // Arguments follow advancedWorkOrderEditorSubmit's parameter order exactly. Many neighbours
    // share a type, such as the MutableState<String> and MutableState<Boolean> holders, so a swap
    // still compiles but sends values to the wrong field.
    override fun invoke() = advancedWorkOrderEditorSubmit(client, doctorSelectionEnabled, doctorRequired, onSave, activeDraftKey, formErrorDelegate, contactIdDelegate, dueDateDelegate, dueTimeEnabledDelegate, dueTimeDelegate, fittingPlannedDelegate, fittingDateDelegate, fittingTimeEnabledDelegate, fittingTimeDelegate, selectedItemsDelegate, savingDelegate, patientNameDelegate, statusDelegate, shadeDelegate, shadeNoteDelegate, hasPatientPhotoDelegate, newFilesDelegate, toothEditorDelegate, notesDelegate, selectedOperationsDelegate, removedFilesDelegate, store, committedDelegate, onSuccess, saveErrorDelegate)
}
