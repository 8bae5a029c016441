/*
 * Lists operations grouped under their sections, with search, and opens sheets to create, rename
 * or delete sections and to create, edit or delete operations. Sections, operations and
 * technicians are read from ClientStore under a shared revision counter. Every successful sheet
 * action closes the sheet and bumps that counter, which reloads all three lists. OperationEditor
 * holds its own form state and reports back through onDone or onDismiss, and a single callback
 * finishes its create, update and delete calls. For both sheets an id of 0 means a new record.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Operations by section: create, edit and delete operations and their sections, with the technicians of each. */
@Composable
fun OperationsScreen(store: ClientStore, onBack: () -> Unit) {
    // Bumped after each successful change; the three lists below are remembered under it and
    // reload together.
    var revision by remember { mutableStateOf(0) }
    var search by remember { mutableStateOf("") }
    val sections = remember(revision, store) { store.operationSections() }
    val operations = remember(revision, store) { store.operations() }
    val technicians = remember(revision, store) { store.technicians() }
    // The section being edited; OperationSection(0, "") stands for a new one.
    var sectionSheet by remember { mutableStateOf<OperationSection?>(null) }
    // The edited operation; an id of 0 stands for a new one.
    var editing by remember { mutableStateOf<Operation?>(null) }
    // Search narrows operations before grouping. Each section gets its matches, and a final null
    // group gathers operations whose sectionId matches no listed section, including a null
    // sectionId.
    val visible = operations.filter { matchesSearch(search, it.name) }
    // Operations without a section come last, under their own heading.
    val groups = sections.map { it to visible.filter { op -> op.sectionId == it.id } } +
        listOf(null to visible.filter { op -> sections.none { it.id == op.sectionId } })

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink("Справочники", onBack)
        Text("Операции", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        ActionButton("Новый раздел", { sectionSheet = OperationSection(0, "") }, Modifier.fillMaxWidth(), false)
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty group is skipped when it is the no-section group or while a search is
                // active; otherwise an empty section still shows its heading and a hint, so it can
                // be renamed or deleted.
                groups.forEach { (section, rows) ->
                    if (rows.isEmpty() && (section == null || search.isNotBlank())) return@forEach
                    // The no-section group gets the key section:null; these String keys cannot
                    // collide with the Long operation ids used below.
                    item(key = "section:${section?.id}") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { SectionLabel((section?.name ?: "Без раздела").uppercase()) }
                            section?.let { TextButton({ sectionSheet = it }) { Text("Изменить") } }
                        }
                    }
                    items(rows, key = { it.id }) { operation ->
                        AppCard(onClick = { editing = operation }) {
                            // Names follow the order of the technicians list, not of
                            // technicianIds, and ids with no matching technician are skipped.
                            val names = technicians.filter { it.id in operation.technicianIds }.joinToString { it.name }
                            ListContentRow(operation.name, names.ifBlank { "Техники не назначены" }, formatFinanceAmount(operation.priceMinor))
                        }
                    }
                    if (rows.isEmpty()) item { HintText("В разделе нет операций") }
                }
                // Depends on the unfiltered list, so a search with no matches does not show this
                // message.
                if (operations.isEmpty()) item { Text("Операций пока нет", color = muted) }
            }
            // A new operation starts with id 0 and empty values.
            CreateButton("Операция", { editing = Operation(0, "", 0, emptyList(), emptyList(), null) }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }

    // Existing sections are updated or deleted by id; a new one can only be created, so no delete
    // action is passed.
    sectionSheet?.let { section ->
        val existing = section.id != 0L
        // onDone closes the sheet and reloads; dismissing closes it without reloading.
        DirectoryNameSheet(
            if (existing) "Раздел операций" else "Новый раздел операций",
            section.name,
            onSave = { name, done -> if (existing) store.updateOperationSection(section.id, name, done) else store.createOperationSection(name, done) },
            onDelete = if (existing) { done -> store.deleteOperationSection(section.id, done) } else null,
            onDone = { sectionSheet = null; revision++ },
            onDismiss = { sectionSheet = null },
        )
    }
    // The editor receives the sections and technicians loaded for the current revision.
    editing?.let { operation ->
        OperationEditor(store, operation, sections, technicians, onDone = { editing = null; revision++ }, onDismiss = { editing = null })
    }
}

/**
 * Sheet for one operation: name, price, per-order maximum, section, assigned technicians and
 * default technician. Fields are disabled while a store call runs, and save validates price and
 * maximum before building an OperationDraft.
 */
@Composable
private fun OperationEditor(
    store: ClientStore,
    operation: Operation,
    sections: List<OperationSection>,
    technicians: List<Technician>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val existing = operation.id != 0L
    var name by remember { mutableStateOf(operation.name) }
    // A new operation starts with an empty price field instead of a formatted zero.
    var price by remember { mutableStateOf(if (existing) financeAmountNumber(operation.priceMinor) else "") }
    var maxQuantity by remember { mutableStateOf(operation.maxQuantity?.toString().orEmpty()) }
    var sectionId by remember { mutableStateOf(operation.sectionId) }
    var technicianIds by remember { mutableStateOf(operation.technicianIds) }
    var defaultTechnicianId by remember { mutableStateOf(operation.defaultTechnicianId) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Used for create, update and delete. It clears saving, then closes via onDone on success or
    // shows the message on failure. The trailing Unit makes the lambda's return type Unit rather
    // than the Result that onFailure returns.
    val finish = { result: Result<Unit> ->
        saving = false
        result.onSuccess { onDone() }.onFailure { error = it.message ?: "Не удалось сохранить операцию" }
        Unit
    }
    fun save() {
        val minor = parseFinanceAmount(price)
        // Blank means no limit (null); text that does not fit an Int becomes -1 so it fails the
        // check below. For example, "0" gives 0 and "99999999999" gives -1, and both show the
        // maximum-quantity error, while "5" passes as 5.
        val limit = maxQuantity.trim().takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: -1 }
        error = when {
            // Price is checked first, so when both fields are wrong only the price error shows.
            minor == null -> "Укажите цену числом, например 300 или 300,50"
            limit != null && limit <= 0 -> "Максимальное количество — целое число больше нуля"
            else -> null
        }
        // The repeated minor == null test lets the compiler treat minor as non-null below.
        if (error != null || minor == null) return
        // Service ids are carried over unchanged from the operation, since this sheet does not
        // edit them. The name is trimmed here, while the save button only requires it to be
        // non-blank.
        val draft = OperationDraft(name.trim(), minor, operation.serviceIds, technicianIds, defaultTechnicianId, limit, sectionId)
        saving = true
        if (existing) store.updateOperation(operation.id, draft, finish) else store.createOperation(draft, finish)
    }
    // Dismissal is ignored while saving, so the sheet stays until finish runs.
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = { TextButton(::save, enabled = !saving && name.isNotBlank()) { Text(if (saving) "Сохранение…" else "Сохранить") } },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text(if (existing) "Операция" else "Новая операция") },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Название") }, singleLine = true, colors = fieldColors())
            MoneyField("Цена", price, enabled = !saving) { price = it }
            OutlinedTextField(
                maxQuantity, { maxQuantity = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enabled = !saving,
                label = { Text("Максимум в наряде (необязательно)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors(),
            )
            // This label doubles as the option value for no section; toLongOrNull turns it back
            // into null.
            val noSection = "Без раздела"
            ChoiceField("Раздел", sectionId?.toString() ?: noSection, listOf(noSection) + sections.map { it.id.toString() }, !saving,
                optionTitle = { id -> sections.firstOrNull { it.id.toString() == id }?.name ?: noSection }) { sectionId = it.toLongOrNull() }
            SectionLabel("ТЕХНИКИ")
            if (technicians.isEmpty()) HintText("Добавьте техников в справочнике «Техники»")
            // The subtitle is the role for working technicians (none when the role is blank) and
            // the dismissed label otherwise; dismissed technicians can still be switched.
            technicians.forEach { technician ->
                SwitchRow(technician.name, technician.id in technicianIds, !saving, if (technician.isWorking) technician.role.ifBlank { null } else "Уволен") { on ->
                    technicianIds = if (on) technicianIds + technician.id else technicianIds - technician.id
                    // Removing the default technician from the assigned set also clears the
                    // default, so it is not left pointing at a technician that was just removed.
                    if (!on && defaultTechnicianId == technician.id) defaultTechnicianId = null
                }
            }
            // The default can only be chosen from assigned technicians; with none assigned the
            // choice is hidden.
            if (technicianIds.isNotEmpty()) {
                val none = "Не выбран"
                ChoiceField("Техник по умолчанию", defaultTechnicianId?.toString() ?: none, listOf(none) + technicianIds.map { it.toString() }, !saving,
                    optionTitle = { id -> technicians.firstOrNull { it.id.toString() == id }?.name ?: none }) { defaultTechnicianId = it.toLongOrNull() }
            }
            error?.let { NoticeBox(it, isError = true) }
            // Only saved operations can be deleted.
            if (existing) TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !saving) { Text("Удалить операцию", color = palette().error) }
        }
    }
    if (confirmDelete) {
        // Confirming closes the dialog and runs the delete through finish, so success closes the
        // sheet and reloads just as a save does.
        ConfirmDialog("Удалить операцию «${operation.name}»?", { confirmDelete = false; saving = true; store.deleteOperation(operation.id, finish) }, { confirmDelete = false })
    }
}
