/*
 * Shows the technician directory and a detail card for creating, editing, hiring and dismissing a
 * technician. TechniciansScreen keeps the opened technician. TechnicianDetail edits its fields
 * and, after each store call, re-reads the technicians and reopens the stored record through
 * onOpen; onChanged also bumps the list's revision so the list reloads. For a stored technician, a
 * second tab shows TechnicianOperations, which toggles membership in each operation and sets a
 * per-technician price. When the platform offers a print service, a monthly salary sheet can be
 * printed.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tabs of the technician detail view; label is the shown caption.
 */
private enum class TechnicianDetailTab(val label: String) {
    Main("Основное"),
    Operations("Операции")
}

/** Technicians: the list, and each one's card with hiring, dismissal, operation prices and the salary sheet. */
@Composable
fun TechniciansScreen(store: ClientStore, onBack: () -> Unit) {
    var revision by remember { mutableStateOf(0) }
    // Re-read from the store whenever the detail card bumps revision.
    val technicians = remember(revision, store) { store.technicians() }
    // The opened card; an id of 0 stands for a new technician.
    var opened by remember { mutableStateOf<Technician?>(null) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink("Справочники", onBack)
        Text("Техники", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(technicians, key = { it.id }) { technician ->
                    AppCard(onClick = { opened = technician }) {
                        ListContentRow(technician.name, listOf(technician.role, technician.phone).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null })
                        // trim drops the trailing space when no dismissal date is stored.
                        if (!technician.isWorking) StatusChip("Уволен ${technician.dismissedAt}".trim(), ChipKind.Plain)
                    }
                }
                if (technicians.isEmpty()) item { Text("Техников пока нет", color = muted) }
            }
            // A new technician has id 0, is marked working and has the current date text as hire
            // date.
            CreateButton("Техник", { opened = Technician(0, "", "", "", currentDateText, true, "") }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }
    opened?.let { technician ->
        TechnicianDetail(store, technician, onChanged = { revision++ }, onOpen = { opened = it }, onDismiss = { opened = null; revision++ })
    }
}

@Composable
private fun TechnicianDetail(
    store: ClientStore,
    technician: Technician,
    onChanged: () -> Unit,
    onOpen: (Technician) -> Unit,
    onDismiss: () -> Unit,
) {
    val services = LocalAppServices.current
    // An id of 0 marks an unsaved technician.
    val existing = technician.id != 0L
    var tab by remember { mutableStateOf(TechnicianDetailTab.Main) }
    // The fields are keyed by id. Reopening the same stored technician keeps what was typed.
    // Switching from a new technician (id 0) to its created record resets the fields from the
    // stored values.
    var name by remember(technician.id) { mutableStateOf(technician.name) }
    var role by remember(technician.id) { mutableStateOf(technician.role) }
    var phone by remember(technician.id) { mutableStateOf(technician.phone) }
    var hiredAt by remember(technician.id) { mutableStateOf(technician.hiredAt) }
    // The date being chosen: for the hire date field, or for hiring again / dismissing.
    var choosingDate by remember { mutableStateOf<String?>(null) }
    // Takes the year from the last four characters and the month from characters 3–4 of the
    // current date text. This requires a day.month.year layout with a two-digit day and month.
    var month by remember { mutableStateOf(currentDateText.let { FinanceMonth(it.takeLast(4).toInt(), it.substring(3, 5).toInt()) }) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Re-reads the technician after a change, so the card shows what was stored.
    fun reload(result: Result<Unit>, success: String) {
        // busy is cleared whether the call succeeded or failed.
        busy = false
        result.onSuccess {
            onChanged()
            val saved = store.technicians()
            // A stored technician is found again by id. A new one is found by its trimmed name,
            // taking the highest id among matches. If nothing matches, the card stays on the
            // technician it was given.
            onOpen((if (existing) saved.firstOrNull { it.id == technician.id } else saved.filter { it.name == name.trim() }.maxByOrNull { it.id }) ?: technician)
            message = success
        }.onFailure { message = it.message ?: "Не удалось сохранить" }
    }

    // Closing is blocked while a store call is in flight.
    DirectoryDetail("Техники", if (existing) technician.name else "Новый техник", { if (!busy) onDismiss() }) {
        // Tabs exist only for a stored technician; a new one sees just the main fields.
        if (existing) AppSegmented(TechnicianDetailTab.entries.map { it.label }, tab.label) { label -> tab = TechnicianDetailTab.entries.first { it.label == label } }
        if (!existing || tab == TechnicianDetailTab.Main) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Имя") }, singleLine = true, colors = fieldColors())
            OutlinedTextField(role, { role = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Должность") }, singleLine = true, colors = fieldColors())
            CompanyPhoneField(phone, !busy) { phone = it }
            SelectionField("Дата приёма", hiredAt, !busy) { choosingDate = "hire" }
            // Every success message starts with the "saved" prefix, so any other text is shown as
            // an error.
            message?.let { NoticeBox(it, !it.startsWith("Сохранено")) }
            ActionButton(if (busy) "Сохранение…" else "Сохранить", {
                busy = true
                message = null
                val draft = TechnicianDraft(name, role, phone, hiredAt)
                // Both paths end in reload, which reopens the card on the stored record.
                if (existing) store.updateTechnician(technician.id, draft) { reload(it, "Сохранено") }
                else store.createTechnician(draft) { reload(it, "Сохранено") }
            }, Modifier.fillMaxWidth(), enabled = !busy && name.isNotBlank())
            if (existing) {
                SectionCard("Работа", AppIcons.person) {
                    HintText(if (technician.isWorking) "Работает с ${technician.hiredAt}".trim() else "Уволен ${technician.dismissedAt}".trim())
                    // The same button opens the date picker for hiring when the technician is
                    // dismissed and for dismissal when working.
                    ActionButton(if (technician.isWorking) "Уволить" else "Принять на работу", { choosingDate = "employment" }, Modifier.fillMaxWidth(), false, enabled = !busy)
                }
                // The sheet is offered only where the platform supplies a print service.
                services.print?.let { print ->
                    SectionCard("Расчётный лист", AppIcons.finance) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AppIconButton(AppIcons.chevronLeft, "Предыдущий месяц") { month = month.shift(-1) }
                            Text(month.title, Modifier.weight(1f), textAlign = TextAlign.Center, color = palette().text)
                            AppIconButton(AppIcons.chevronRight, "Следующий месяц") { month = month.shift(1) }
                        }
                        ActionButton("Сформировать", {
                            // Builds the report for the shown month from the finance snapshot, the
                            // technician and the company profile, and hands it to the print
                            // service.
                            print.salaryReport(salaryReport(store.financeSnapshot(), technician, month, store.companyProfile()))
                        }, Modifier.fillMaxWidth(), false, enabled = !busy)
                    }
                }
            }
        } else {
            TechnicianOperations(store, technician)
        }
    }

    choosingDate?.let { purpose ->
        val hiring = purpose == "hire" || !technician.isWorking
        // The hire-date field opens at its current value; an employment change opens at the
        // current date text.
        HireDatePicker(if (purpose == "hire") hiredAt else currentDateText, { choosingDate = null }, title = if (hiring) "Дата приема" else "Дата увольнения") { date ->
            choosingDate = null
            if (purpose == "hire") {
                // This only updates the field; the date is stored with the next save.
                hiredAt = date
            } else {
                busy = true
                // Flips the working flag and passes the chosen date. The success message is picked
                // from the state before the change.
                store.setTechnicianEmployment(technician.id, !technician.isWorking, date) {
                    reload(it, if (technician.isWorking) "Сохранено: техник уволен" else "Сохранено: техник принят на работу")
                }
            }
        }
    }
}

/** Every operation: whether the technician does it, and the technician's own price for it (blank: the operation's price). */
@Composable
private fun TechnicianOperations(store: ClientStore, technician: Technician) {
    var revision by remember { mutableStateOf(0) }
    val operations = remember(revision, store) { store.operations() }
    // The technician's own prices, by operation id; they reload together with the operations after
    // each change.
    val prices = remember(revision, store, technician.id) { store.technicianOperationPrices(technician.id) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Shared completion for every call below. It re-enables the controls, reloads operations and
    // prices, and shows the failure message or clears the error.
    val finish = { result: Result<Unit> ->
        busy = false
        revision++
        error = result.exceptionOrNull()?.let { it.message ?: "Не удалось сохранить" }
    }
    if (operations.isEmpty()) HintText("Добавьте операции в справочнике «Операции»")
    val missing = operations.filter { technician.id !in it.technicianIds }.map { it.id }
    // Holds ids of operations that do not yet include this technician; one tap adds the technician
    // to all of them.
    if (missing.isNotEmpty()) {
        ActionButton("Добавить во все операции", { busy = true; store.addTechnicianToOperations(technician.id, missing, finish) }, Modifier.fillMaxWidth(), false, enabled = !busy)
    }
    error?.let { NoticeBox(it, isError = true) }
    // key per operation id keeps each card's remembered price text tied to its operation when the
    // list changes.
    operations.forEach { operation -> key(operation.id) {
        // Keyed by the prices map, so the text resets to the stored value after each reload.
        var price by remember(operation.id, prices) { mutableStateOf(prices[operation.id]?.let(::financeAmountNumber).orEmpty()) }
        AppCard {
            SwitchRow(operation.name, technician.id in operation.technicianIds, !busy, "Цена операции: ${formatFinanceAmount(operation.priceMinor)}") {
                busy = true
                store.setOperationTechnician(operation.id, technician.id, it, finish)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { MoneyField("Цена для техника", price, financeAmountNumber(operation.priceMinor), !busy) { price = it } }
                // Save is enabled only while the text differs from the stored price.
                TextButton({
                    // Blank text sends null, which clears the own price. Text that does not parse
                    // shows an example of the accepted format and sends nothing.
                    val minor = price.takeIf { it.isNotBlank() }?.let(::parseFinanceAmount)
                    if (price.isNotBlank() && minor == null) error = "Укажите цену числом, например 300 или 300,50"
                    else { busy = true; store.setTechnicianOperationPrice(technician.id, operation.id, minor, finish) }
                }, enabled = !busy && price != prices[operation.id]?.let(::financeAmountNumber).orEmpty()) { Text("Сохранить") }
            }
        }
    } }
}
