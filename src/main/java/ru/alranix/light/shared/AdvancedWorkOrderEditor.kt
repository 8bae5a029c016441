/*
 * Holds the work-order editor. Each form field is a MutableState remembered in
 * AdvancedWorkOrderEditor and passed to top-level helpers, which snapshot the whole form into a
 * WorkOrderDraft through currentEditableDraft. Leaving goes through requestExit, which exits at
 * once when nothing changed and otherwise asks whether to keep a draft; saving goes through
 * advancedWorkOrderEditorSubmit. The committed and restoringClient flags decide whether the
 * dispose hook stores the form as a draft. Pickers and CreationSheet add services, operations,
 * clients and doctors, and they bump revision so the remembered lists reload.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.data.OrderExtrasRepository

/** «Врач не выбран»: в форме врач хранится как Long, а в черновике — как null. */
private const val NO_DOCTOR = 0L

/**
 * Shade codes offered in the colour picker. The editor puts an empty option in front of them,
 * meaning no shade.
 */
private val vitaShades = listOf("A1", "A2", "A3", "A3,5", "A4", "B1", "B2", "B3", "B4", "C1", "C2", "C3", "C4", "D2", "D3", "D4", "BL1", "BL2", "BL3", "BL4")

/** Какой «создать новый …» открыт из выбора клиента, услуги или операции. */
private enum class OrderCreationDialog { Client, Service, Operation }

/** Черновик из того, что сейчас в форме редактора. */
internal fun currentEditableDraft(
    activeDraftKey: String,
    contactId: MutableState<Long>,
    patientName: MutableState<String>,
    status: MutableState<String>,
    dueDate: MutableState<TextFieldValue>,
    shade: MutableState<String>,
    shadeNote: MutableState<String>,
    hasPatientPhoto: MutableState<Boolean>,
    toothEditor: MutableState<ToothEditorState>,
    notes: MutableState<String>,
    selectedItems: MutableState<List<WorkOrderItemDraft>>,
    selectedOperations: MutableState<List<WorkOrderOperationDraft>>,
    dueTimeEnabled: MutableState<Boolean>,
    dueTime: MutableState<String>,
    fittingPlanned: MutableState<Boolean>,
    fittingDate: MutableState<TextFieldValue>,
    fittingTimeEnabled: MutableState<Boolean>,
    fittingTime: MutableState<String>,
    newFiles: MutableState<List<OrderFileDraft>>,
    removedFiles: MutableState<Set<String>>,
): WorkOrderDraft = WorkOrderDraft(
    contactId = contactId.value.takeIf { it != NO_DOCTOR },
    patientName = patientName.value,
    status = status.value,
    dueDate = dueDate.value.text.trim(),
    shade = shade.value,
    shadeNote = shadeNote.value,
    hasPatientPhoto = hasPatientPhoto.value,
    teeth = toothEditor.value.selection.let { encodeToothSelection(it.singles, it.bridges) },
    toothMode = toothEditor.value.mode,
    notes = notes.value,
    items = selectedItems.value,
    operations = selectedOperations.value,
    dueTime = if (dueTimeEnabled.value) dueTime.value else "",
    fittingPlanned = fittingPlanned.value,
    fittingDate = if (fittingPlanned.value) fittingDate.value.text.trim() else "",
    fittingTime = if (fittingPlanned.value && fittingTimeEnabled.value) fittingTime.value else "",
    files = newFiles.value,
    removedFileIds = removedFiles.value,
    draftKey = activeDraftKey,
)

/** Проверяет форму по правилам наряда и сохраняет её через [onSave]. */
internal fun advancedWorkOrderEditorSubmit(
    client: Client,
    doctorSelectionEnabled: Boolean,
    doctorRequired: Boolean,
    onSave: (WorkOrderDraft, (Result<Unit>) -> Unit) -> Unit,
    activeDraftKey: String,
    formError: MutableState<String>,
    contactId: MutableState<Long>,
    dueDate: MutableState<TextFieldValue>,
    dueTimeEnabled: MutableState<Boolean>,
    dueTime: MutableState<String>,
    fittingPlanned: MutableState<Boolean>,
    fittingDate: MutableState<TextFieldValue>,
    fittingTimeEnabled: MutableState<Boolean>,
    fittingTime: MutableState<String>,
    selectedItems: MutableState<List<WorkOrderItemDraft>>,
    saving: MutableState<Boolean>,
    patientName: MutableState<String>,
    status: MutableState<String>,
    shade: MutableState<String>,
    shadeNote: MutableState<String>,
    hasPatientPhoto: MutableState<Boolean>,
    newFiles: MutableState<List<OrderFileDraft>>,
    toothEditor: MutableState<ToothEditorState>,
    notes: MutableState<String>,
    selectedOperations: MutableState<List<WorkOrderOperationDraft>>,
    removedFiles: MutableState<Set<String>>,
    store: ClientStore,
    committed: MutableState<Boolean>,
    onSuccess: () -> Unit,
    saveError: MutableState<String>,
) {
    // Ignores a second submit while a save is in flight; saving is reset only inside the onSave
    // callback.
    if (saving.value) return
    // Clears the previous save failure so a stale message does not stay under a new attempt.
    saveError.value = ""
    // Validation runs on the same snapshot that is then saved, so what is checked and what is
    // stored cannot differ.
    val draft = currentEditableDraft(
        activeDraftKey, contactId, patientName, status, dueDate, shade, shadeNote, hasPatientPhoto, toothEditor, notes,
        selectedItems, selectedOperations, dueTimeEnabled, dueTime, fittingPlanned, fittingDate, fittingTimeEnabled, fittingTime, newFiles, removedFiles,
    )
    // Checks run in order and the first failure is kept. A missing doctor counts only when
    // selection is on and a doctor is required; next comes an empty service list, then the
    // schedule rules with their exception message. An empty string means the form passed.
    formError.value = when {
        doctorSelectionEnabled && doctorRequired && draft.contactId == null -> "Выберите врача"
        selectedItems.value.isEmpty() -> "Добавьте хотя бы одну услугу"
        else -> runCatching { OrderExtrasRepository.validateSchedule(draft) }.exceptionOrNull()?.let { it.message ?: "Проверьте сроки наряда" }.orEmpty()
    }
    if (formError.value.isNotEmpty()) return
    // Set before onSave so the save button and Back link stay disabled until the callback arrives.
    saving.value = true
    onSave(draft) { result ->
        saving.value = false
        result.onSuccess {
            // Marked committed before onSuccess, so the dispose hook does not write the saved form
            // back as a draft when the editor leaves composition.
            committed.value = true
            // The stored draft for this key is dropped once the order is saved, and the discard
            // result is ignored.
            store.discardWorkOrderDraftByKey(activeDraftKey) {}
            onSuccess()
        }.onFailure { saveError.value = it.message ?: "Не удалось сохранить наряд для «${client.name}»" }
    }
}

/** Сохраняет форму черновиком и уходит: к ожидающему разделу или назад. */
internal fun advancedWorkOrderEditorExitKeepingDraft(
    store: ClientStore,
    orderId: Long?,
    client: Client,
    pendingNavigation: MutableState<Section?>,
    exitingDraft: MutableState<Boolean>,
    activeDraftKey: String,
    contactId: MutableState<Long>,
    patientName: MutableState<String>,
    status: MutableState<String>,
    dueDate: MutableState<TextFieldValue>,
    shade: MutableState<String>,
    shadeNote: MutableState<String>,
    hasPatientPhoto: MutableState<Boolean>,
    toothEditor: MutableState<ToothEditorState>,
    notes: MutableState<String>,
    selectedItems: MutableState<List<WorkOrderItemDraft>>,
    selectedOperations: MutableState<List<WorkOrderOperationDraft>>,
    dueTimeEnabled: MutableState<Boolean>,
    dueTime: MutableState<String>,
    fittingPlanned: MutableState<Boolean>,
    fittingDate: MutableState<TextFieldValue>,
    fittingTimeEnabled: MutableState<Boolean>,
    fittingTime: MutableState<String>,
    newFiles: MutableState<List<OrderFileDraft>>,
    removedFiles: MutableState<Set<String>>,
    onDismiss: () -> Unit,
    onNavigate: (Section) -> Unit,
    exitConfirmationVisible: MutableState<Boolean>,
    draftSaveMessage: MutableState<String?>,
) {
    // Re-entry guard: taps are ignored while a draft save runs, and the sheet's buttons read the
    // same flag.
    if (exitingDraft.value) return
    exitingDraft.value = true
    // Hides the previous failure before a retry.
    draftSaveMessage.value = null
    val draft = currentEditableDraft(
        activeDraftKey, contactId, patientName, status, dueDate, shade, shadeNote, hasPatientPhoto, toothEditor, notes,
        selectedItems, selectedOperations, dueTimeEnabled, dueTime, fittingPlanned, fittingDate, fittingTimeEnabled, fittingTime, newFiles, removedFiles,
    )
    // Saved under the current client id and orderId, which is null for a new order; the draft
    // carries activeDraftKey as well.
    store.saveWorkOrderDraft(orderId, client.id, draft) { result ->
        exitingDraft.value = false
        result.onSuccess {
            exitConfirmationVisible.value = false
            // The pending target is consumed here so a later exit does not reuse it; with no
            // target the editor is dismissed.
            val target = pendingNavigation.value
            pendingNavigation.value = null
            if (target != null) onNavigate(target) else onDismiss()
        }.onFailure { draftSaveMessage.value = it.message ?: "Не удалось сохранить черновик" }
    }
}

/**
 * Редактор заказ-наряда для [client]: врач, пациент, сроки, зубная формула, цвет, услуги и
 * операции. [orderId] — id изменяемого наряда (null — новый), [activeDraftKey] — ключ его
 * черновика, [initial] — с чего начать. Несохранённое остаётся черновиком; смена клиента
 * передаёт форму хозяину через [onClientChange]. [navigationRequest] — раздел, куда просят уйти.
 */
@Composable
fun AdvancedWorkOrderEditor(
    store: ClientStore,
    client: Client,
    orderId: Long?,
    activeDraftKey: String,
    initial: WorkOrderDraft?,
    onSave: (WorkOrderDraft, (Result<Unit>) -> Unit) -> Unit,
    onSuccess: () -> Unit,
    onDismiss: () -> Unit,
    onClientChange: (Client, WorkOrderDraft) -> Unit,
    onNavigate: (Section) -> Unit = {},
    navigationRequest: Section? = null,
) {
    // Settings are read from the active account on each composition. With no account, doctors are
    // offered but optional, and price and operation sections are off.
    val settings = activeAccountPreferences
    val doctorSelectionEnabled = settings?.getBoolean("doctor_selection_enabled", true) ?: true
    val doctorRequired = settings?.getBoolean("doctor_required", false) ?: false
    val usePriceSections = settings?.getBoolean("use_price_sections", false) ?: false
    val useOperationSections = settings?.getBoolean("use_operation_sections", false) ?: false
    // Wraps date text with the cursor at its end, as OrderDateField does after a pick.
    fun date(text: String) = TextFieldValue(text, TextRange(text.length))
    // A given draft keeps its doctor, with null becoming NO_DOCTOR. A fresh form starts from the
    // last doctor used on this client's orders, if there is one.
    val contactId = remember { mutableStateOf(if (initial != null) initial.contactId ?: NO_DOCTOR else store.lastWorkOrderContactId(client.id) ?: NO_DOCTOR) }
    val patientName = remember { mutableStateOf(initial?.patientName.orEmpty()) }
    val status = remember { mutableStateOf(initial?.status ?: "В работе") }
    val dueDate = remember { mutableStateOf(date(initial?.dueDate.orEmpty())) }
    val shade = remember { mutableStateOf(initial?.shade.orEmpty()) }
    val shadeNote = remember { mutableStateOf(initial?.shadeNote.orEmpty()) }
    val hasPatientPhoto = remember { mutableStateOf(initial?.hasPatientPhoto ?: false) }
    // Only "bridge" survives as a mode and anything else becomes "single". The selection is
    // decoded with the draft's own mode string, and no bridge start is pending.
    val toothEditor = remember {
        mutableStateOf(ToothEditorState(initial?.toothMode?.takeIf { it == "bridge" } ?: "single", decodeToothSelection(initial?.teeth.orEmpty(), initial?.toothMode.orEmpty()), null))
    }
    val notes = remember { mutableStateOf(initial?.notes.orEmpty()) }
    val selectedItems = remember { mutableStateOf(initial?.items.orEmpty()) }
    val selectedOperations = remember { mutableStateOf(initial?.operations.orEmpty()) }
    // Time switches start on only when the draft already holds a non-blank time.
    val dueTimeEnabled = remember { mutableStateOf(initial?.dueTime?.isNotBlank() == true) }
    val dueTime = remember { mutableStateOf(initial?.dueTime.orEmpty()) }
    val fittingPlanned = remember { mutableStateOf(initial?.fittingPlanned ?: false) }
    val fittingDate = remember { mutableStateOf(date(initial?.fittingDate.orEmpty())) }
    val fittingTimeEnabled = remember { mutableStateOf(initial?.fittingTime?.isNotBlank() == true) }
    val fittingTime = remember { mutableStateOf(initial?.fittingTime.orEmpty()) }
    val newFiles = remember { mutableStateOf(initial?.files.orEmpty()) }
    val removedFiles = remember { mutableStateOf(initial?.removedFileIds.orEmpty()) }
    // formError holds validation messages and saveError holds save failures; both stay empty when
    // there is nothing to show.
    val formError = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val committed = remember { mutableStateOf(false) }
    // Set when the form is handed to another client, so the dispose hook skips saving a draft for
    // this one.
    val restoringClient = remember { mutableStateOf(false) }
    // The section waiting for the exit decision; it is null when the user simply goes back.
    val pendingNavigation = remember { mutableStateOf<Section?>(null) }
    val exitingDraft = remember { mutableStateOf(false) }
    val exitConfirmationVisible = remember { mutableStateOf(false) }
    val draftSaveMessage = remember { mutableStateOf<String?>(null) }
    // The dispose hook is registered once, so it reads the client id through this updated state
    // and saves under the client current at that moment.
    val latestDraftClientId = rememberUpdatedState<Long?>(client.id)
    var toothError by remember { mutableStateOf<String?>(null) }
    // picking names the open picker, and creating names the «create new» sheet opened on top of
    // it.
    var picking by remember { mutableStateOf<OrderCreationDialog?>(null) }
    var creating by remember { mutableStateOf<OrderCreationDialog?>(null) }
    var chooseDoctor by remember { mutableStateOf(false) }
    // Bumped after something is created, which reloads the remembered doctors, operations and
    // service prices.
    var revision by remember { mutableStateOf(0) }
    // A new order shows the next number, and an existing one shows its stored number, or an empty
    // one when loading fails. Keyed on store and orderId, so it is not fetched on every
    // recomposition.
    val number = remember(store, orderId) { if (orderId == null) store.nextWorkOrderNumber() else runCatching { store.workOrder(orderId).number }.getOrDefault("") }
    // Holds the client's own contacts first and all contacts second; both the doctor card and the
    // picker use them.
    val doctors = remember(store, client.id, revision) { store.contacts(client.id) to store.allContacts() }
    val operations = remember(store, revision) { store.operations() }
    // Keyed only on store, so bumping revision does not reload technicians.
    val technicians = remember(store) { store.technicians() }

    fun draft() = currentEditableDraft(
        activeDraftKey, contactId, patientName, status, dueDate, shade, shadeNote, hasPatientPhoto, toothEditor, notes,
        selectedItems, selectedOperations, dueTimeEnabled, dueTime, fittingPlanned, fittingDate, fittingTimeEnabled, fittingTime, newFiles, removedFiles,
    )
    // Snapshot of the form as it opened, taken once. requestExit compares against it to see
    // whether anything changed.
    val startDraft = remember { draft() }
    fun requestExit() {
        val now = draft()
        // Nothing changed (or a new order is still empty): leave without a draft.
        if (now == startDraft || (orderId == null && initial == null && !now.hasContent())) {
            // Marking committed stops the dispose hook from storing an unchanged form. A pending
            // section wins over a plain dismiss.
            committed.value = true
            pendingNavigation.value?.let(onNavigate) ?: onDismiss()
        } else exitConfirmationVisible.value = true
    }
    fun submit() = advancedWorkOrderEditorSubmit(
        client, doctorSelectionEnabled, doctorRequired, onSave, activeDraftKey, formError, contactId, dueDate, dueTimeEnabled, dueTime,
        fittingPlanned, fittingDate, fittingTimeEnabled, fittingTime, selectedItems, saving, patientName, status, shade, shadeNote,
        hasPatientPhoto, newFiles, toothEditor, notes, selectedOperations, removedFiles, store, committed, onSuccess, saveError,
    )
    // A new line is priced at the default technician's own price for this operation when one
    // exists, otherwise at the operation's base price. Without a default technician the line gets
    // the base price and no technician.
    fun addOperation(operation: Operation, quantity: Int = 1) {
        val technician = operation.defaultTechnicianId
        val price = technician?.let { store.technicianOperationPrices(it)[operation.id] } ?: operation.priceMinor
        selectedOperations.value += WorkOrderOperationDraft(operation.id, operation.name, technician, quantity, price)
    }
    // A service starts at quantity 1 with the client's price.
    fun addService(price: ClientPrice) {
        selectedItems.value += WorkOrderItemDraft(price.priceItemId, price.name, 1, price.priceMinor)
        // The service's own operations come with it.
        store.priceServiceOperations(price.priceItemId).forEach { addOperation(it) }
    }
    // Choosing a doctor also closes the picker.
    fun selectDoctor(doctor: ClientContact) {
        contactId.value = doctor.id
        chooseDoctor = false
    }

    // Keyed on Unit, so it is set up once. When the editor leaves composition, unsaved edits are
    // stored as a draft without waiting for the result.
    DisposableEffect(Unit) {
        onDispose {
            // Unsaved edits stay a draft unless the order was saved or the form moved to another client.
            if (!committed.value && !restoringClient.value) {
                store.saveWorkOrderDraft(orderId, latestDraftClientId.value, draft()) {}
            }
        }
    }
    // Each new non-null request from outside becomes the pending target and goes through
    // requestExit, so the editor either leaves at once or shows the confirmation sheet.
    LaunchedEffect(navigationRequest) {
        navigationRequest?.let { pendingNavigation.value = it; requestExit() }
    }
    // Only the Save shortcut is consumed and returns true, which submits the form; other shortcuts
    // return false.
    ShortcutHandler { shortcut -> (shortcut == Shortcut.Save).also { if (it) submit() } }

    val p = palette()
    // Dismissing the dialog goes through requestExit like the Back link, so a changed form shows
    // the confirmation sheet instead of closing.
    FullScreenDialog(onDismissRequest = ::requestExit) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().safeNavigationBarsPadding(), color = p.bg) {
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BackLink("Назад", ::requestExit, enabled = !saving.value)
                Text(
                    if (orderId == null) "Новый наряд №$number" else "Наряд №$number",
                    color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold,
                )
                // The scrolling part takes the remaining height, which keeps the save button below
                // it on screen.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionCard("Клиент", AppIcons.company) {
                        ListContentRow(client.name, client.phone.ifBlank { null })
                        // Opens the client picker; the button is disabled while saving.
                        TextButton(onClick = { picking = OrderCreationDialog.Client }, enabled = !saving.value) { Text("Сменить клиента") }
                    }
                    if (doctorSelectionEnabled) SectionCard("Врач", AppIcons.medical) {
                        // Looked up among all contacts, so a doctor of another client still shows
                        // by name. When no contact has this id, «Не выбран» is shown.
                        val doctor = doctors.second.firstOrNull { it.id == contactId.value }
                        ListContentRow(doctor?.fullName ?: "Не выбран", if (doctorRequired) "Обязательно для наряда" else null)
                        Row {
                            TextButton(onClick = { chooseDoctor = true }) { Text("Выбрать врача") }
                            // Clearing the doctor is offered only when one is chosen and the
                            // setting does not require one.
                            if (doctor != null && !doctorRequired) TextButton(onClick = { contactId.value = NO_DOCTOR }) { Text("Без врача") }
                        }
                    }
                    SectionCard("Пациент", AppIcons.person) {
                        OutlinedTextField(patientName.value, { patientName.value = it }, Modifier.fillMaxWidth(), label = { Text("ФИО пациента") }, singleLine = true, colors = fieldColors())
                        SwitchRow("Есть фото пациента", hasPatientPhoto.value) { hasPatientPhoto.value = it }
                    }
                    SectionCard("Сроки", AppIcons.calendar) {
                        // The times and the fitting date keep their values while their switches
                        // are off. currentEditableDraft turns those hidden values into empty
                        // strings, so they are not saved.
                        OrderDateField("Дата сдачи", dueDate)
                        SwitchRow("Указать время сдачи", dueTimeEnabled.value) { dueTimeEnabled.value = it }
                        if (dueTimeEnabled.value) OrderTimeField("Время сдачи", dueTime.value) { dueTime.value = it }
                        SwitchRow("Запланировать примерку", fittingPlanned.value) { fittingPlanned.value = it }
                        if (fittingPlanned.value) {
                            OrderDateField("Дата примерки", fittingDate)
                            SwitchRow("Указать время примерки", fittingTimeEnabled.value) { fittingTimeEnabled.value = it }
                            if (fittingTimeEnabled.value) OrderTimeField("Время примерки", fittingTime.value) { fittingTime.value = it }
                        }
                    }
                    // The callbacks below work from this snapshot of the tooth state and replace
                    // it whole with copy.
                    val teeth = toothEditor.value
                    // Switching mode drops any bridge start and clears the error. Each tooth click
                    // runs editToothSelection, whose selection and bridge start replace the state,
                    // while its error, null on success, is shown below.
                    ToothFormulaBlock(
                        mode = teeth.mode,
                        selection = teeth.selection,
                        bridgeStart = teeth.bridgeStart,
                        onModeChanged = { toothEditor.value = teeth.copy(mode = it, bridgeStart = null); toothError = null },
                        onToothClicked = { tooth ->
                            val result = editToothSelection(teeth.selection, teeth.mode, teeth.bridgeStart, tooth)
                            toothEditor.value = teeth.copy(selection = result.selection, bridgeStart = result.bridgeStart)
                            toothError = result.error
                        },
                    )
                    toothError?.let { NoticeBox(it, isError = true) }
                    SectionCard("Цвет", AppIcons.tooth) {
                        // The empty option stands for no shade and is shown as «Не указан».
                        ChoiceField("Цвет по шкале VITA", shade.value, listOf("") + vitaShades, optionTitle = { it.ifEmpty { "Не указан" } }) { shade.value = it }
                        OutlinedTextField(shadeNote.value, { shadeNote.value = it }, Modifier.fillMaxWidth(), label = { Text("Описание цвета") }, colors = fieldColors())
                        VitaShadeBadge(shade.value, shadeNote.value, compact = true)
                    }
                    SectionCard("Услуги", AppIcons.tag) {
                        // Lines are edited by index, so the same service added twice stays two
                        // separate lines. A quantity change replaces only that line with a copy.
                        selectedItems.value.forEachIndexed { index, item ->
                            LineRow(item.name, item.quantity, item.unitPriceMinor, null,
                                { q -> selectedItems.value = selectedItems.value.toMutableList().also { it[index] = item.copy(quantity = q) } },
                                { selectedItems.value = selectedItems.value.filterIndexed { i, _ -> i != index } })
                        }
                        if (selectedItems.value.isNotEmpty()) {
                            // Total in minor units: 2 × 1500 plus 1 × 700 gives 3700 before
                            // formatting.
                            ListContentRow("Итого", null, formatFinanceAmount(selectedItems.value.sumOf { it.quantity * it.unitPriceMinor }))
                        }
                        ActionButton("Добавить услугу", { picking = OrderCreationDialog.Service }, Modifier.fillMaxWidth(), false)
                    }
                    SectionCard("Операции", AppIcons.build) {
                        // The operation is looked up in the remembered list. If it is missing
                        // there, the line has no quantity limit and any technician at work can be
                        // chosen.
                        selectedOperations.value.forEachIndexed { index, line ->
                            val operation = operations.firstOrNull { it.id == line.operationId }
                            // Replaces the line at this index, or removes it when given null.
                            fun replace(value: WorkOrderOperationDraft?) {
                                selectedOperations.value = selectedOperations.value.toMutableList().also { if (value == null) it.removeAt(index) else it[index] = value }
                            }
                            LineRow(line.name, line.quantity, line.unitPriceMinor, operation?.maxQuantity, { replace(line.copy(quantity = it)) }, { replace(null) })
                            // Offers technicians at work; when the operation lists technicians,
                            // only those listed are offered.
                            val staff = technicians.filter { it.isWorking && (operation == null || operation.technicianIds.isEmpty() || it.id in operation.technicianIds) }
                            // The value is the technician id as text, with an empty string for
                            // none. Option titles are looked up among all technicians, so an
                            // assigned technician who is not at work still shows by name.
                            ChoiceField("Техник", line.technicianId?.toString().orEmpty(), listOf("") + staff.map { it.id.toString() },
                                optionTitle = { id -> technicians.firstOrNull { it.id.toString() == id }?.name ?: "Не назначен" }) { id ->
                                val technician = id.toLongOrNull()
                                // After a technician change the price is that technician's own
                                // price for the operation, else the operation's base price, else
                                // the line keeps its price. Choosing none parses to null and falls
                                // back the same way.
                                val price = technician?.let { t -> line.operationId?.let { store.technicianOperationPrices(t)[it] } } ?: operation?.priceMinor ?: line.unitPriceMinor
                                replace(line.copy(technicianId = technician, unitPriceMinor = price))
                            }
                        }
                        ActionButton("Добавить операцию", { picking = OrderCreationDialog.Operation }, Modifier.fillMaxWidth(), false)
                    }
                    // Stored files are loaded once per orderId; a new order or a failed load gives
                    // an empty list.
                    val savedFiles = remember(orderId) { orderId?.let { runCatching { store.workOrder(it).files }.getOrNull() }.orEmpty() }
                    // Removing a file not yet added to the order drops it from newFiles. Removing
                    // a stored file only records its id in removedFiles, which hides it from this
                    // list.
                    OrderFilesSection(store, files = savedFiles.filter { it.id !in removedFiles.value }, pending = newFiles.value,
                        onAdded = { newFiles.value += it }, onRemove = { id -> if (newFiles.value.any { it.id == id }) newFiles.value = newFiles.value.filter { it.id != id } else removedFiles.value += id })
                    FieldText("Примечание", notes.value) { notes.value = it }
                    if (formError.value.isNotEmpty()) NoticeBox(formError.value, isError = true)
                    if (saveError.value.isNotEmpty()) NoticeBox(saveError.value, isError = true)
                }
                // The label and enabled state follow saving, so one tap starts one save.
                ActionButton(if (saving.value) "Сохранение…" else "Сохранить наряд", ::submit, Modifier.fillMaxWidth(), enabled = !saving.value)
            }
        }
    }

    when (picking) {
        // Picking the current client only closes the picker. Another client sets restoringClient
        // before the form is handed over, so the dispose hook stores no draft for this client.
        OrderCreationDialog.Client -> WorkOrderClientChoice(store, { picked ->
            picking = null
            if (picked.id != client.id) {
                restoringClient.value = true
                onClientChange(picked, draft())
            }
        }, { picking = null })
        // Prices are remembered per revision, so a service created from the picker shows up in it.
        OrderCreationDialog.Service -> WorkOrderServicePickerDialog(
            store, remember(revision) { store.availableClientPrices(client.id) }, usePriceSections,
            { addService(it); picking = null }, { creating = OrderCreationDialog.Service }, { picking = null },
        )
        // Sections are read only when the setting is on; otherwise the picker gets an empty list.
        OrderCreationDialog.Operation -> WorkOrderOperationPickerDialog(
            operations, if (useOperationSections) store.operationSections() else emptyList(),
            { addOperation(it); picking = null }, { creating = OrderCreationDialog.Operation }, { picking = null },
        )
        null -> Unit
    }
    // Client creation is handled inside WorkOrderClientChoice, so only the service and operation
    // sheets open here.
    creating?.takeIf { it != OrderCreationDialog.Client }?.let { kind ->
        CreationSheet(store, kind, { creating = null }) { created ->
            creating = null
            // Closes both the sheet and the picker and bumps revision. Then it adds what was
            // created like a picked entry, and addService also brings along the service's own
            // operations.
            picking = null
            revision++
            when (created) {
                is PriceService -> addService(ClientPrice(created.id, created.name, created.priceMinor, true))
                is Operation -> addOperation(created)
            }
        }
    }
    if (chooseDoctor) {
        // own holds this client's doctors and all holds every doctor.
        val (own, all) = doctors
        PickerScreen("Врач", { chooseDoctor = false }, "ФИО врача") { query ->
            val mine = own.filter { matchesSearch(query, it.fullName, it.phone) }
            val others = all.filter { doctor -> own.none { it.id == doctor.id } && matchesSearch(query, doctor.fullName, doctor.phone) }
            // With no matches the hint differs: when there are no doctors at all it points to the
            // directory, otherwise it says the search found nothing.
            if (mine.isEmpty() && others.isEmpty()) pickerEmpty(this, if (all.isEmpty()) "Врачей пока нет. Добавьте их в справочнике «Врачи»." else "Ничего не найдено.")
            if (mine.isNotEmpty()) pickerHeader(this, "Врачи клиники")
            items(mine, key = { it.id }) { doctor -> AppCard(onClick = { selectDoctor(doctor) }) { ListContentRow(doctor.fullName, doctor.position.ifBlank { null }) } }
            if (others.isNotEmpty()) pickerHeader(this, "Другие врачи")
            items(others, key = { -it.id }) { doctor -> AppCard(onClick = { selectDoctor(doctor) }) { ListContentRow(doctor.fullName, doctor.position.ifBlank { null }) } }
        }
    }
    // Confirmation sheet offering to keep a draft, leave without one, or continue. Each of its
    // buttons is disabled while a draft save runs.
    if (exitConfirmationVisible.value) {
        fun exitKeepingDraft() = advancedWorkOrderEditorExitKeepingDraft(
            store, orderId, client, pendingNavigation, exitingDraft, activeDraftKey, contactId, patientName, status, dueDate, shade, shadeNote,
            hasPatientPhoto, toothEditor, notes, selectedItems, selectedOperations, dueTimeEnabled, dueTime, fittingPlanned, fittingDate,
            fittingTimeEnabled, fittingTime, newFiles, removedFiles, onDismiss, onNavigate, exitConfirmationVisible, draftSaveMessage,
        )
        // Closing the sheet is ignored during a draft save. Otherwise it also forgets the pending
        // section, so a later Back just goes back.
        AppSheet(
            onDismiss = { if (!exitingDraft.value) { exitConfirmationVisible.value = false; pendingNavigation.value = null } },
            confirmButton = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    ActionButton("Сохранить черновик", ::exitKeepingDraft, Modifier.fillMaxWidth(), enabled = !exitingDraft.value)
                    // Leaving without saving marks the form committed so the dispose hook stores
                    // nothing, and it deletes any stored draft for this key before leaving.
                    ActionButton("Выйти без сохранения", {
                        committed.value = true
                        exitConfirmationVisible.value = false
                        store.discardWorkOrderDraftByKey(activeDraftKey) {}
                        pendingNavigation.value?.let(onNavigate) ?: onDismiss()
                    }, Modifier.fillMaxWidth(), false, enabled = !exitingDraft.value)
                    // Continuing also drops the pending section, like dismissing the sheet.
                    TextButton(onClick = { exitConfirmationVisible.value = false; pendingNavigation.value = null }, Modifier.fillMaxWidth(), enabled = !exitingDraft.value) {
                        Text("Продолжить заполнение")
                    }
                }
            },
            title = { Text("Наряд не сохранён") },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HintText("Черновик можно будет продолжить позже: кнопка создания наряда предложит его.")
                draftSaveMessage.value?.let { NoticeBox(it, isError = true) }
            }
        }
    }
}

/** Строка услуги или операции: название, цена × количество, изменить количество или убрать. */
@Composable
private fun LineRow(name: String, quantity: Int, unitPriceMinor: Long, maxQuantity: Int?, onQuantity: (Int) -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, color = palette().text, fontSize = if (largeUi) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold)
            // Line total example: 3 × 1500 gives 4500 minor units, formatted.
            HintText("$quantity × ${formatFinanceAmount(unitPriceMinor)} = ${formatFinanceAmount(quantity * unitPriceMinor)}")
        }
        // The minus button cannot take the quantity below 1; removal is the delete button's job.
        // Plus stops at maxQuantity when one is set.
        TextButton(onClick = { onQuantity(quantity - 1) }, enabled = quantity > 1) { Text("−") }
        TextButton(onClick = { onQuantity(quantity + 1) }, enabled = maxQuantity == null || quantity < maxQuantity) { Text("+") }
        AppIconButton(AppIcons.delete, "Убрать «$name»", onRemove)
    }
}

/** Поле даты дд.мм.гггг: набирается вручную или выбирается в календаре. */
@Composable
private fun OrderDateField(label: String, value: MutableState<TextFieldValue>) {
    // Typing changes the text freely, and a date picked in the calendar replaces it with the
    // cursor at the end.
    var show by remember { mutableStateOf(false) }
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("ДД.ММ.ГГГГ") },
        trailingIcon = { AppIconButton(AppIcons.calendar, "Выбрать дату") { show = true } },
        singleLine = true,
        colors = fieldColors(),
    )
    if (show) {
        // The calendar gets the current text, whatever was typed.
        HireDatePicker(value.value.text, { show = false }, title = label) { picked ->
            value.value = TextFieldValue(picked, TextRange(picked.length))
            show = false
        }
    }
}

/** Выбор клиента наряда с созданием нового. */
@Composable
internal fun WorkOrderClientChoice(store: ClientStore, onSelect: (Client) -> Unit, onDismiss: () -> Unit) {
    var revision by remember { mutableStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    // Only active clients are listed; revision reloads the list after a client is created.
    val clients = remember(store, revision) { store.list().filter { it.isActive } }
    WorkOrderClientPickerDialog(clients, onSelect, { creating = true }, onDismiss)
    // A newly created client is selected at once, while any other result of the sheet only closes
    // it.
    if (creating) CreationSheet(store, OrderCreationDialog.Client, { creating = false }) { created ->
        creating = false
        revision++
        (created as? Client)?.let(onSelect)
    }
}

/** «Создать нового …»: клиент, услуга прайса или операция; созданное отдаётся в [onCreated]. */
@Composable
private fun CreationSheet(store: ClientStore, kind: OrderCreationDialog, onDismiss: () -> Unit, onCreated: (Any) -> Unit) {
    var name by remember { mutableStateOf("") }
    var extra by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val title = when (kind) { OrderCreationDialog.Client -> "Новый клиент"; OrderCreationDialog.Service -> "Новая услуга"; OrderCreationDialog.Operation -> "Новая операция" }
    fun create() {
        // Services and operations need a parseable price; if it fails, an error is shown and
        // nothing is sent. Clients get 0 and use the second field as a phone.
        val price = if (kind == OrderCreationDialog.Client) 0L else parseFinanceAmount(extra) ?: run { error = "Укажите цену"; return }
        busy = true
        error = null
        // On success the new entry is found again by trimmed name, and for services by price too,
        // taking the highest id. If nothing matches, the sheet just closes.
        val done: (Result<Unit>) -> Unit = { result ->
            busy = false
            result.onSuccess {
                when (kind) {
                    OrderCreationDialog.Client -> store.list().filter { it.name == name.trim() }.maxByOrNull { it.id }
                    OrderCreationDialog.Service -> store.priceServices(true).filter { it.name == name.trim() && it.priceMinor == price }.maxByOrNull { it.id }
                    OrderCreationDialog.Operation -> store.operations().filter { it.name == name.trim() }.maxByOrNull { it.id }
                }?.let(onCreated) ?: onDismiss()
            }.onFailure { error = it.message ?: "Не удалось создать" }
        }
        when (kind) {
            OrderCreationDialog.Client -> store.create(ClientDraft(name.trim(), "", "", extra.trim(), "", "", isActive = true, isFavorite = false), done)
            OrderCreationDialog.Service -> store.savePriceService(null, name, price, true, null, done)
            OrderCreationDialog.Operation -> store.createOperation(OperationDraft(name.trim(), price, emptyList(), emptyList(), null), done)
        }
    }
    // The sheet cannot be dismissed while busy, and Create needs a non-blank name.
    AppSheet(
        onDismiss = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = ::create, enabled = !busy && name.isNotBlank()) { Text(if (busy) "Сохранение…" else "Создать") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text(title) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true, colors = fieldColors())
            OutlinedTextField(extra, { extra = it }, Modifier.fillMaxWidth(), label = { Text(if (kind == OrderCreationDialog.Client) "Телефон" else "Цена") }, singleLine = true, colors = fieldColors())
            error?.let { NoticeBox(it, isError = true) }
        }
    }
}
