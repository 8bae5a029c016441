/*
 * Price catalog screen. It lists price sections with their services, filtered by a name search and
 * the inactive switch. From it the user can edit section names in a sheet, open a full-screen
 * service editor, or build a PDF price list. A revision counter is bumped after each change the
 * editor or sheet reports; it keys the remembered store queries, which are then read again. The
 * editing MutableState is shared by the screen, ServiceEditor and finishPriceServiceSave, so a
 * newly created or copied service becomes the one being edited. The PDF goes from priceListPdfData
 * through openPriceList and companyPdfLogo to DocumentPdf and services.openOrderFile, with every
 * outcome reported back to one done callback.
 */
package ru.alranix.light.shared

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.pdf.DocumentPdf
import ru.alranix.light.pdf.PdfFonts
import ru.alranix.light.pdf.PdfImage

/**
 * ServiceEditor finds the chosen tab by its label, so the labels must stay distinct. The enum also
 * serves as the picker mode.
 */
private enum class ServiceEditorTab(val label: String) { Service("Услуга"), Operations("Операции") }

/**
 * Ends a save of the service editor. A new service (id == null) is found among the services not in
 * [previousIds] and put into [editing], so the editor stays open on it for its operations and links.
 */
internal fun finishPriceServiceSave(
    id: Long?,
    onResult: (Result<Unit>) -> Unit,
    store: ClientStore,
    previousIds: Set<Long>,
    trimmedName: String,
    priceMinor: Long,
    isActive: Boolean,
    editing: MutableState<PriceService?>,
    result: Result<Unit>,
) {
    // The lookup runs only for a successful create. It uses the ids captured before the save
    // together with the saved name, price and flag. editing is set before onResult, so the
    // callback already sees the found service.
    if (id == null && result.isSuccess) editing.value = store.findCreatedPriceService(previousIds, trimmedName, priceMinor, isActive)
    onResult(result)
}

/** The active services of every section as the printed price list shows them; empty sections are left out. */
fun priceListPdfData(store: ClientStore): PriceListPdfData = PriceListPdfData(
    store.companyProfile(),
    currentDateText,
    store.priceSections().map { section ->
        PriceListPdfSection(section.name, store.priceServices(true, section.id).map { PriceListPdfLine(it.name, it.priceMinor) })
    }.filter { it.services.isNotEmpty() },
)

/**
 * Writes the price list PDF and hands it to the platform's file opener (its chooser shares or prints it).
 * The company logo is decoded by the platform's photo decoder.
 */
private fun openPriceList(context: Context, services: AppServices, data: PriceListPdfData, done: (Result<Unit>) -> Unit) {
    // Errors from loading fonts or rendering are caught and passed to done as a failure. On
    // success, openOrderFile gets the bytes with a file name and the PDF MIME type, and reports
    // through done itself.
    fun open(logo: PdfImage?) = runCatching { DocumentPdf.priceList(data, PdfFonts.load(context), logo) }.fold(
        { services.openOrderFile(DocumentPdf.priceListFileName(data), "application/pdf", it, done) },
        { done(Result.failure(it)) },
    )
    // The logo is resolved first. open runs in every case, receiving null when there is no logo or
    // it could not be decoded.
    companyPdfLogo(data.company, services.decodeOrderPhoto, ::open)
}

/** The company logo as the PDFs print it, decoded by the platform's photo decoder [decode]; null without a logo. */
fun companyPdfLogo(company: CompanyProfile, decode: (ByteArray, Int, (Result<ImageBitmap>) -> Unit) -> Unit, done: (PdfImage?) -> Unit) {
    // A blank or undecodable Base64 value gives null, so the PDF is built without a logo and no
    // error is reported.
    val logo = company.logoBase64.takeIf { it.isNotBlank() }?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
    // A failed decode also ends in done(null), not in a failure.
    if (logo == null) done(null) else decode(logo, 420) { done(it.getOrNull()?.let(DocumentPdf::image)) }
}

@Composable
fun PriceCatalogScreen(store: ClientStore, onBack: () -> Unit) {
    // services and context are read here because openPriceList runs outside composition, in a
    // click handler.
    val services = LocalAppServices.current
    val context = LocalContext.current
    var revision by remember { mutableStateOf(0) }
    var showInactive by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Both lists are read again from the store whenever revision changes. rows is also read again
    // when the inactive switch flips, and passes true only when inactive services are hidden.
    val sections = remember(revision, store) { store.priceSections() }
    val rows = remember(revision, store, showInactive) { store.priceServices(!showInactive) }
    // null: no sheet; the sheet edits the section it holds, or creates one from an id-less holder.
    var sectionSheet by remember { mutableStateOf<PriceSection?>(null) }
    var editorOpen by remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<PriceService?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The search matches service names only and is applied on each recomposition without touching
    // the store.
    val visible = rows.filter { matchesSearch(search, it.name) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink("Справочники", onBack)
        Text("Прайс", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An id of 0 marks a section that is still to be created (see existing below).
            ActionButton("Новый раздел", { sectionSheet = PriceSection(0, "") }, Modifier.weight(1f), false)
            ActionButton("Прайс-лист PDF", {
                // busy disables the button until the callback runs, and the previous error is
                // cleared. A success leaves message null, so nothing is shown.
                busy = true
                message = null
                openPriceList(context, services, priceListPdfData(store)) { result ->
                    busy = false
                    // A failure without a message falls back to a fixed text.
                    message = result.exceptionOrNull()?.let { it.message ?: "Не удалось сформировать прайс-лист" }
                }
            }, Modifier.weight(1f), false, enabled = !busy)
        }
        message?.let { NoticeBox(it, isError = true) }
        SwitchRow("Показывать отключённые", showInactive) { showInactive = it }
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Services are shown only under the section whose id they carry.
                sections.forEach { section ->
                    val inSection = visible.filter { it.sectionId == section.id }
                    // While searching, sections without matches are hidden.
                    if (search.isNotBlank() && inSection.isEmpty()) return@forEach
                    // The "section:" prefix keeps header keys apart from the service items, which
                    // are keyed by their Long id.
                    item(key = "section:${section.id}") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) { SectionLabel(section.name.uppercase()) }
                            TextButton({ sectionSheet = section }) { Text("Изменить") }
                        }
                    }
                    items(inSection, key = { it.id }) { service ->
                        AppCard(onClick = { editing.value = service; editorOpen = true }) {
                            ListContentRow(service.name, if (service.isActive) null else "Отключена", formatFinanceAmount(service.priceMinor))
                        }
                    }
                    // Empty sections were already skipped while searching, so this hint appears
                    // only when the search is blank.
                    if (inSection.isEmpty()) item { HintText("В разделе нет услуг") }
                }
                // With no sections the list shows only this text, even if services exist.
                if (sections.isEmpty()) item { Text("Прайс пока пуст", color = muted) }
            }
            // A null editing value opens the editor on a blank new-service form. The list's 80dp
            // bottom padding leaves room so the last row can scroll out from under this button.
            CreateButton("Услуга", { editing.value = null; editorOpen = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }

    sectionSheet?.let { section ->
        val existing = section.id != 0L
        DirectoryNameSheet(
            if (existing) "Раздел прайса" else "Новый раздел прайса",
            section.name,
            onSave = { name, done -> if (existing) store.updatePriceSection(section.id, name, done) else store.createPriceSection(name, done) },
            onDelete = if (existing) { done -> store.deletePriceSection(section.id, done) } else null,
            onDone = { sectionSheet = null; revision++ },
            onDismiss = { sectionSheet = null },
        )
    }
    if (editorOpen) {
        // onChanged refreshes the list behind the editor after each successful action, and closing
        // the editor refreshes it once more.
        ServiceEditor(store, sections, editing, onChanged = { revision++ }, onDismiss = { editorOpen = false; revision++ })
    }
}

/** Name of a section (price or operations): save, delete with confirmation; failures stay in the sheet. */
@Composable
internal fun DirectoryNameSheet(
    title: String,
    initial: String,
    onSave: (String, (Result<Unit>) -> Unit) -> Unit,
    onDelete: (((Result<Unit>) -> Unit) -> Unit)?,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // initial is read only on first composition; later changes to it do not reset the typed name.
    var name by remember { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Save and delete share this callback. Success hands over to onDone, while a failure keeps the
    // sheet open with the error. The trailing Unit gives the lambda the (Result<Unit>) -> Unit
    // type that onSave and onDelete expect.
    val finish = { result: Result<Unit> ->
        saving = false
        result.onSuccess { onDone() }.onFailure { error = it.message ?: "Не удалось сохранить раздел" }
        Unit
    }
    // Outside and back dismissal are ignored while a request is running, and the Cancel button is
    // disabled for the same period.
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton({ saving = true; error = null; onSave(name.trim(), finish) }, enabled = !saving && name.isNotBlank()) {
                Text(if (saving) "Сохранение…" else "Сохранить")
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text(title) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Название") }, singleLine = true, colors = fieldColors())
            error?.let { NoticeBox(it, isError = true) }
            // The delete action exists only when onDelete is given, which the price screen does
            // only for existing sections.
            onDelete?.let { TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !saving) { Text("Удалить раздел", color = palette().error) } }
        }
    }
    if (confirmDelete && onDelete != null) {
        // The prompt uses the name the sheet opened with, not the edited one. The confirmation
        // closes before the delete starts, and the result comes back through finish.
        ConfirmDialog("Удалить раздел «$initial»?", { confirmDelete = false; saving = true; error = null; onDelete(finish) }, { confirmDelete = false })
    }
}

/** A directory's full-screen page: the way back, the title and the content below them. */
@Composable
internal fun DirectoryDetail(back: String, title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    FullScreenDialog(onDismiss) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().safeNavigationBarsPadding(), color = palette().bg) {
            // verticalScroll is placed before padding, so the padding scrolls with the content.
            // Because the whole page scrolls, content is laid out as a plain column.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BackLink(back, onDismiss)
                Text(title, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
                content()
            }
        }
    }
}

@Composable
internal fun MoneyField(label: String, value: String, placeholder: String? = null, enabled: Boolean = true, onValueChange: (String) -> Unit) {
    // The decimal keyboard only suggests input; the text is not checked here, and callers parse it
    // themselves.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
    )
}

@Composable
private fun ServiceEditor(
    store: ClientStore,
    sections: List<PriceSection>,
    editing: MutableState<PriceService?>,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Everything below follows editing.value. Replacing it with a created or copied service
    // switches the editor to that service.
    val service = editing.value
    var tab by remember { mutableStateOf(ServiceEditorTab.Service) }
    var revision by remember { mutableStateOf(0) }
    // These fields are keyed by the service id. When the id changes, for example from null to a
    // newly found service's id or to a copy's id, they reload from the new service; otherwise they
    // keep what was typed.
    var name by remember(service?.id) { mutableStateOf(service?.name.orEmpty()) }
    var price by remember(service?.id) { mutableStateOf(service?.let { financeAmountNumber(it.priceMinor) }.orEmpty()) }
    // A new service defaults to the first section, or null when there are no sections.
    var sectionId by remember(service?.id) { mutableStateOf(service?.sectionId ?: sections.firstOrNull()?.id) }
    var active by remember(service?.id) { mutableStateOf(service?.isActive ?: true) }
    // A copy made here and never saved is discarded when the editor closes.
    var unsavedCopy by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // null means no picker. Service opens the picker for linking another service, and Operations
    // opens the one for adding an operation.
    var picking by remember { mutableStateOf<ServiceEditorTab?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Each call builds a result callback. It clears busy and bumps the local revision so links and
    // operations are read again. On success it also notifies the screen and shows the success
    // text; otherwise it shows the error.
    fun done(success: String): (Result<Unit>) -> Unit = { result ->
        busy = false
        revision++
        message = result.fold({ onChanged(); success }, { it.message ?: "Не удалось сохранить" })
    }
    // A copy that was never saved is discarded first. The editor closes only from the discard
    // callback, whatever result it reports.
    val close = {
        unsavedCopy?.let { copy -> store.discardPriceServiceCopy(copy) { onDismiss() } } ?: onDismiss()
    }

    // Back is ignored while a request is running.
    DirectoryDetail("Прайс", service?.name ?: "Новая услуга", { if (!busy) close() }) {
        if (service != null) {
            // A new service has no tabs and shows only the form.
            AppSegmented(ServiceEditorTab.entries.map { it.label }, tab.label) { label -> tab = ServiceEditorTab.entries.first { it.label == label } }
        }
        if (service == null || tab == ServiceEditorTab.Service) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Название") }, singleLine = true, colors = fieldColors())
            MoneyField("Цена", price, enabled = !busy) { price = it }
            if (sections.isNotEmpty()) {
                // ChoiceField works with strings, so section ids are turned into text for the
                // options and parsed back with toLong on selection. optionTitle shows each option
                // as its section's name.
                ChoiceField("Раздел", sectionId?.toString().orEmpty(), sections.map { it.id.toString() }, !busy,
                    optionTitle = { id -> sections.firstOrNull { it.id.toString() == id }?.name.orEmpty() }) { sectionId = it.toLong() }
            }
            SwitchRow("Услуга действует", active, !busy) { active = it }
            // Messages beginning with "Сохранено" or "Копия" are passed false, so only the other
            // messages are flagged as errors.
            message?.let { NoticeBox(it, !it.startsWith("Сохранено") && !it.startsWith("Копия")) }
            ActionButton(if (busy) "Сохранение…" else "Сохранить", {
                // A price that does not parse stops the save with a hint, and nothing reaches the
                // store.
                val minor = parseFinanceAmount(price)
                if (minor == null) {
                    message = "Укажите цену числом, например 1500 или 1500,50"
                    return@ActionButton
                }
                val trimmedName = name.trim()
                val id = service?.id
                // The ids of all services, active and inactive, are captured before the save, so
                // the new one is the id missing from this set.
                val previousIds = store.priceServices(false).map { it.id }.toSet()
                busy = true
                message = null
                // sectionId is null when no sections exist.
                store.savePriceService(id, trimmedName, minor, active, sectionId) { result ->
                    finishPriceServiceSave(id, { r ->
                        r.onSuccess {
                            // Once saved, a copy is no longer discarded when the editor closes.
                            unsavedCopy = null
                            // The saved values become the editor's service (a new one is already found).
                            if (service != null) editing.value = service.copy(name = trimmedName, priceMinor = minor, isActive = active, sectionId = sectionId)
                        }
                        // done runs after editing is updated, so the refreshed list and the
                        // message match the saved values.
                        done("Сохранено")(r)
                    }, store, previousIds, trimmedName, minor, active, editing, result)
                }
            }, Modifier.fillMaxWidth(), enabled = !busy)
            if (service != null) {
                // The links are read again after each change, because done bumps revision.
                val linked = remember(service.id, revision) { store.linkedPriceServices(service.id) }
                SectionLabel("СВЯЗАННЫЕ УСЛУГИ")
                if (linked.isEmpty()) HintText("Нет связанных услуг")
                linked.forEach { other ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) { ListContentRow(other.name, trailing = formatFinanceAmount(other.priceMinor)) }
                        // Unlinking goes through the same done callback as the other actions.
                        TextButton({ busy = true; store.setPriceServiceLink(service.id, other.id, false, done("Сохранено")) }, enabled = !busy) { Text("Убрать") }
                    }
                }
                // The Service mode opens the picker for linking a service.
                ActionButton("Связать услугу", { picking = ServiceEditorTab.Service }, Modifier.fillMaxWidth(), false, enabled = !busy)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ActionButton("Копировать", {
                        busy = true
                        // This handler clears busy itself and calls neither done nor onChanged.
                        // The copy is not treated as saved until the user saves it.
                        store.copyPriceService(service.id) { result ->
                            busy = false
                            result.onSuccess { copy ->
                                unsavedCopy = copy.id
                                // The copy is looked up among all services. Its new id resets the
                                // fields through their remember keys.
                                editing.value = store.priceServices(false).firstOrNull { it.id == copy.id }
                                message = "Копия создана. Сохраните её, иначе она не останется в прайсе."
                            }.onFailure { message = it.message ?: "Не удалось скопировать услугу" }
                        }
                    }, Modifier.weight(1f), false, enabled = !busy && unsavedCopy == null)
                    // Only active services offer this button; to reactivate, the user turns on the
                    // switch and saves.
                    if (service.isActive) {
                        ActionButton("Отключить", {
                            busy = true
                            store.deactivatePriceService(service.id) { result ->
                                result.onSuccess { active = false; editing.value = service.copy(isActive = false) }
                                done("Сохранено: услуга отключена")(result)
                            }
                        }, Modifier.weight(1f), false, enabled = !busy)
                    }
                }
                TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Удалить услугу", color = palette().error) }
            }
        } else {
            // This branch runs only for an existing service on the Operations tab. The list is
            // read again after each move or removal.
            val operations = remember(service.id, revision) { store.priceServiceOperations(service.id) }
            HintText("Операции выполняются в этом порядке")
            if (operations.isEmpty()) HintText("У услуги пока нет операций")
            operations.forEachIndexed { index, operation ->
                AppCard {
                    ListContentRow("${index + 1}. ${operation.name}", trailing = formatFinanceAmount(operation.priceMinor))
                    Row {
                        // The first operation has no Up button and the last has no Down button.
                        // The flag is true for moving up.
                        if (index > 0) AppIconButton(AppIcons.chevronUp, "Выше") { busy = true; store.movePriceServiceOperation(service.id, operation.id, true, done("Сохранено")) }
                        if (index < operations.lastIndex) AppIconButton(AppIcons.chevronDown, "Ниже") { busy = true; store.movePriceServiceOperation(service.id, operation.id, false, done("Сохранено")) }
                        AppIconButton(AppIcons.delete, "Убрать операцию") { busy = true; store.removeOperationFromPriceService(service.id, operation.id, done("Сохранено")) }
                    }
                }
            }
            // Success texts are hidden on this tab; only errors are shown.
            message?.let { if (!it.startsWith("Сохранено")) NoticeBox(it, isError = true) }
            ActionButton("Добавить операцию", { picking = ServiceEditorTab.Operations }, Modifier.fillMaxWidth(), false, enabled = !busy)
        }
    }

    if (service != null && picking != null) {
        // The same picker serves both modes, switching its title, its source list and its click
        // action.
        val operationsTab = picking == ServiceEditorTab.Operations
        PickerScreen(if (operationsTab) "Операция" else "Связанная услуга", { picking = null }, "Поиск") { query ->
            val choices = if (operationsTab) {
                // Operations already in the service are left out.
                val taken = store.priceServiceOperations(service.id).map { it.id }
                store.operations().filter { it.id !in taken }.map { Triple(it.id, it.name, it.priceMinor) }
            } else {
                // Already linked services and the service itself are left out. Only active
                // services are offered.
                val taken = store.linkedPriceServices(service.id).map { it.id } + service.id
                store.priceServices(true).filter { it.id !in taken }.map { Triple(it.id, it.name, it.priceMinor) }
            }.filter { matchesSearch(query, it.second) }
            // The hint shows when nothing is left to add or the search matches nothing.
            if (choices.isEmpty()) pickerEmpty(this, "Нечего добавить")
            // Each row unpacks its id, name and price. The picker closes before the store call
            // starts.
            items(choices, key = { it.first }) { (id, title, minor) ->
                AppCard(onClick = {
                    picking = null
                    busy = true
                    if (operationsTab) store.addOperationToPriceService(service.id, id, done("Сохранено"))
                    else store.setPriceServiceLink(service.id, id, true, done("Сохранено"))
                }) { ListContentRow(title, trailing = formatFinanceAmount(minor)) }
            }
        }
    }
    if (service != null && confirmDelete) {
        // On success the editor closes through onDismiss directly, without close, so no discard is
        // attempted for a service that no longer exists. On failure it stays open with the error.
        ConfirmDialog("Удалить услугу «${service.name}»?", {
            confirmDelete = false
            busy = true
            store.deletePriceService(service.id) { result ->
                busy = false
                result.onSuccess { unsavedCopy = null; onDismiss() }.onFailure { message = it.message ?: "Не удалось удалить услугу" }
            }
        }, { confirmDelete = false })
    }
}
