/*
 * Implements the work-order section: a filterable, sortable order list, an order card with status
 * actions, an editor host and the numbering settings screen. OrdersScreen holds the navigation
 * state and shows one main view at a time, checking the card first, then numbering, then the
 * calendar, then the list; the draft chooser and the editor are composed over it. Revision
 * counters reload data after each successful change. Edits of an existing order use the draft key
 * edit:<id> both in toDraft and in the card, so an unfinished edit can be found again.
 * workOrderPdfData turns a loaded order into print data.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.data.completedFinanceStatus
import ru.alranix.light.pdf.DocumentPdf

/**
 * Segment titles; the first three are the names orderGroup returns, and the last one shows all
 * orders.
 */
private val orderGroups = listOf("В работе", "Примерка", "Выполнено", "Все")
/** Порядок списка по настройке аккаунта `work_order_sort`: ключ и подпись. */
private val orderSorts = listOf("due" to "По сроку", "number" to "По номеру", "client" to "По клиенту")

/**
 * Completion is tested before fitting, so an order whose status matches both is grouped as done.
 */
private fun orderGroup(order: WorkOrderSummary) = when {
    isCompletedWorkOrderStatus(order.status) -> "Выполнено"
    isFittingWorkOrderStatus(order.status) -> "Примерка"
    else -> "В работе"
}

private fun orderComparator(sort: String, today: String): Comparator<WorkOrderSummary> {
    // Sorts by days until due, with a null daysUntil result as Long.MAX_VALUE so such orders come
    // last. Ties are broken by time, with a blank time as 99:99 after every real HH:MM, and then
    // by id. For two orders due today, one at 10:00 and one with no time, the 10:00 order comes
    // first.
    val byDue = compareBy<WorkOrderSummary>({ daysUntil(it.dueDate, today) ?: Long.MAX_VALUE }, { it.dueTime.ifBlank { "99:99" } }, { it.id })
    // number sorts by id, highest first; client compares lowercased names and breaks ties by due
    // order; any other key falls back to due order.
    return when (sort) {
        "number" -> compareByDescending { it.id }
        "client" -> compareBy<WorkOrderSummary> { it.clientName.lowercase() }.then(byDue)
        else -> byDue
    }
}

/**
 * Today and Tomorrow share one chip style; urgencies not listed are plain.
 */
private fun chipKind(urgency: DueUrgency) = when (urgency) {
    DueUrgency.Overdue -> ChipKind.Overdue
    DueUrgency.Today, DueUrgency.Tomorrow -> ChipKind.Today
    DueUrgency.Done -> ChipKind.Done
    else -> ChipKind.Plain
}

/** Данные печатной формы наряда: зубы из формулы, строки — услуги, даты — как на экране. */
internal fun workOrderPdfData(order: WorkOrder, company: CompanyProfile, clinicName: String, doctorName: String): WorkOrderPdfData {
    // Teeth are decoded once and used both as single teeth and as bridges.
    val teeth = decodeToothSelection(order.teeth, order.toothMode)
    // Every tooth inside a bridge also goes into one flat set, while the bridges are passed whole
    // as the last argument. The due text joins date and time and drops blanks, so a date without a
    // time gives just the date.
    return WorkOrderPdfData(
        company, order.number, workOrderLocalDate(order.createdAtUtc), clinicName, order.patientName, doctorName, order.shade, order.shadeNote,
        order.hasPatientPhoto, order.notes, teeth.singles, teeth.bridges.flatMap(::teethInBridge).toSet(),
        order.items.map { WorkOrderPdfLine(it.name, it.quantity, it.unitPriceMinor) },
        listOf(order.dueDate, order.dueTime).filter { it.isNotBlank() }.joinToString(" "),
        workOrderLocalDate(order.completedAtUtc), teeth.bridges,
    )
}

/**
 * Rebuilds an editable draft from a saved order; draftKey edit:<id> is the key the card uses when
 * it opens the editor for this order.
 */
private fun WorkOrder.toDraft() = WorkOrderDraft(
    contactId, patientName, status, dueDate, shade, shadeNote, hasPatientPhoto, teeth, toothMode, notes,
    items.map { WorkOrderItemDraft(it.priceItemId, it.name, it.quantity, it.unitPriceMinor) },
    operations.map { WorkOrderOperationDraft(it.operationId, it.name, it.technicianId, it.quantity, it.unitPriceMinor) },
    dueTime, fittingPlanned, fittingDate, fittingTime, draftKey = "edit:$id",
)

/**
 * Раздел «Наряды»: счётчики по статусам, поиск, порядок из настроек, наряды со сроками, создание
 * (с выбором черновика), карточка наряда, календарь и нумерация. [openOrderId] открывает карточку,
 * [newOrder] — создание; выполнив просьбу, экран зовёт [onRequestHandled].
 */
@Composable
fun OrdersScreen(
    store: ClientStore,
    openOrderId: Long? = null,
    newOrder: Boolean = false,
    onRequestHandled: () -> Unit = {},
    onNavigate: (Section) -> Unit = {},
) {
    // Navigation state: opened is the id of the order card, starting shows the draft chooser, and
    // editorKey is the draft key of the editor shown for a new order.
    var revision by remember { mutableStateOf(0) }
    var opened by remember { mutableStateOf<Long?>(null) }
    var starting by remember { mutableStateOf(false) }
    var editorKey by remember { mutableStateOf<String?>(null) }
    var numberSettings by remember { mutableStateOf(false) }
    var calendar by remember { mutableStateOf(false) }
    // Runs again whenever either request value changes; it opens the card or the chooser and calls
    // onRequestHandled only when there was a request.
    LaunchedEffect(openOrderId, newOrder) {
        openOrderId?.let { opened = it }
        if (newOrder) starting = true
        if (openOrderId != null || newOrder) onRequestHandled()
    }
    // key(draftKey) gives each draft key its own editor state; closing clears the key and reloads
    // the list.
    editorKey?.let { draftKey ->
        key(draftKey) { WorkOrderEditorHost(store, null, draftKey, null, { editorKey = null; revision++ }, onNavigate) }
    }
    // The chooser hands back a draft key, which opens the editor for that draft.
    if (starting) WorkOrderDraftChoice(store, { starting = false; editorKey = it }, { starting = false })
    // Copied to a local val so the when below can use it as a non-null Long.
    val card = opened
    // Earlier branches win. The calendar's onOpen sets opened, so the card covers the calendar,
    // and closing the card leaves calendar true and returns to it.
    when {
        card != null -> OrderCardScreen(store, card, { opened = null; revision++ }, onNavigate)
        numberSettings -> WorkOrderNumberSettingsScreen(store) { numberSettings = false }
        calendar -> OrderCalendarScreen(store, { calendar = false }, { opened = it }, Section.Orders.label)
        else -> OrderList(store, revision, { opened = it }, { starting = true }, { numberSettings = true }, { calendar = true })
    }
}

@Composable
private fun OrderList(store: ClientStore, revision: Int, onOpen: (Long) -> Unit, onCreate: () -> Unit, onNumbers: () -> Unit, onCalendar: () -> Unit) {
    // A failing store read shows an empty list instead of an error.
    val orders = remember(store, revision) { runCatching { store.allWorkOrders() }.getOrDefault(emptyList()) }
    val today = currentDateText
    val prefs = activeAccountPreferences
    // Starts from the account's saved sort key; a missing or unknown key falls back to due.
    var sort by remember { mutableStateOf(prefs?.getString("work_order_sort", null)?.takeIf { key -> orderSorts.any { it.first == key } } ?: "due") }
    var group by remember { mutableStateOf(orderGroups.first()) }
    var search by remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }
    // Group counts come from orderStatusCounts plus the total under Все; a group with no entry
    // counts as 0.
    val counts = orderStatusCounts(orders) + ("Все" to orders.size)
    // Each label carries its count, for example "В работе 3", so the chosen segment is mapped back
    // to a group by index.
    val labels = orderGroups.map { "$it ${counts[it] ?: 0}" }
    // The group and search filters apply together; search looks at the number, client name and
    // patient name.
    val visible = orders
        .filter { (group == "Все" || orderGroup(it) == group) && matchesSearch(search, it.number, it.clientName, it.patientName) }
        .sortedWith(orderComparator(sort, today))
    // Returns true for the shortcuts this screen handles and false for the rest.
    ShortcutHandler { shortcut ->
        when (shortcut) {
            Shortcut.NewOrder -> { onCreate(); true }
            Shortcut.Search -> { searchFocus.requestFocus(); true }
            else -> false
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Section.Orders.label, Modifier.weight(1f), color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
            AppIconButton(AppIcons.calendar, "Календарь сдач и примерок", onCalendar)
            AppIconButton(AppIcons.settings, "Нумерация нарядов", onNumbers)
        }
        AppSegmented(labels, labels[orderGroups.indexOf(group)]) { group = orderGroups[labels.indexOf(it)] }
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().focusRequester(searchFocus), label = { Text("Номер, клиент или пациент") }, singleLine = true, colors = fieldColors())
        // Each change is saved to the account preferences at once, when preferences exist.
        AppSegmented(orderSorts.map { it.second }, orderSorts.first { it.first == sort }.second) { label ->
            sort = orderSorts.first { it.second == label }.first
            prefs?.edit()?.putString("work_order_sort", sort)?.apply()
        }
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(visible, key = { it.id }) { order ->
                    AppCard(onClick = { onOpen(order.id) }) {
                        ListContentRow("№${order.number} · ${order.clientName}", order.patientName.ifBlank { null }, formatFinanceAmount(order.totalMinor))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            StatusChip(dueChipText(order, today), chipKind(dueUrgency(order, today)))
                            // The fitting chip appears only when a fitting is planned, not yet
                            // returned and the order is not complete. It shows the first five
                            // characters of the date, and trim drops the trailing space when there
                            // is no time.
                            if (order.fittingPlanned && !order.fittingReturned && !isCompletedWorkOrderStatus(order.status)) {
                                StatusChip("Примерка ${order.fittingDate.take(5)} ${order.fittingTime}".trim(), ChipKind.Fitting)
                            }
                        }
                    }
                }
                // The title reflects whether a search is active; the hint reflects whether any
                // orders exist at all.
                if (visible.isEmpty()) item {
                    EmptyState(if (search.isBlank()) "Нарядов нет" else "Ничего не найдено", if (orders.isEmpty()) "Создайте первый наряд кнопкой «Наряд»." else "Смените фильтр или поиск.")
                }
            }
            CreateButton("Наряд", onCreate, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }
}

/**
 * Редактор для наряда [orderId] (null — новый) с черновиком [draftKey]: начинает с сохранённого
 * черновика, иначе с наряда [start]; без клиента сначала просит его выбрать.
 */
@Composable
private fun WorkOrderEditorHost(store: ClientStore, orderId: Long?, draftKey: String, start: WorkOrder?, onClose: () -> Unit, onNavigate: (Section) -> Unit) {
    // A failed read of the saved draft counts as no draft.
    val saved = remember { runCatching { store.savedWorkOrderDraftByKey(draftKey) }.getOrNull() }
    // A saved draft wins over the order being edited, both for the client and for the form.
    var clientId by remember { mutableStateOf(saved?.clientId ?: start?.clientId) }
    var form by remember { mutableStateOf(saved?.draft ?: start?.toDraft()) }
    // Looked up again whenever clientId changes; an unknown id gives null.
    val client = remember(clientId) { store.list().firstOrNull { it.id == clientId } }
    // Without a client the picker is shown instead of the editor; picking sets clientId, and the
    // next composition shows the editor.
    if (client == null) {
        WorkOrderClientChoice(store, { clientId = it.id }, onClose)
        return
    }
    // key(client.id) recreates the editor when the client changes; onClientChange first stores the
    // current draft in form, so typed data carries over.
    key(client.id) {
        AdvancedWorkOrderEditor(
            store, client, orderId, draftKey, form,
            onSave = { draft, done -> if (orderId == null) store.createWorkOrder(client.id, draft, done) else store.updateWorkOrder(orderId, client.id, draft, done) },
            onSuccess = onClose,
            onDismiss = onClose,
            onClientChange = { picked, draft -> form = draft; clientId = picked.id },
            onNavigate = { onClose(); onNavigate(it) },
        )
    }
}

/** Карточка наряда: состав, зубы, сроки; примерка, завершение, возврат, удаление, история, печать. */
@Composable
fun OrderCardScreen(store: ClientStore, orderId: Long, onBack: () -> Unit, onNavigate: (Section) -> Unit = {}) {
    // revision keys both reads, so each successful action reloads the order and its list summary.
    var revision by remember { mutableStateOf(0) }
    // The Result is kept so a failed load can show its message.
    val loaded = remember(store, orderId, revision) { runCatching { store.workOrder(orderId) } }
    // The list summary supplies the due chip; if the order is not in the list, the chip is left
    // out.
    val summary = remember(store, orderId, revision) { runCatching { store.allWorkOrders().firstOrNull { it.id == orderId } }.getOrNull() }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val services = LocalAppServices.current
    PlatformBackHandler(true, onBack)
    // Runs a store call with busy set and any message cleared. On success it runs after, which
    // reloads by default; on failure it shows the error.
    fun change(call: ((Result<Unit>) -> Unit) -> Unit, after: () -> Unit = { revision++ }) {
        busy = true
        message = null
        call { result ->
            busy = false
            result.onSuccess { after() }.onFailure { message = it.message ?: "Не удалось изменить наряд" }
        }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink(Section.Orders.label, onBack)
        // On a failed load only the back link and the error notice are shown.
        val order = loaded.getOrElse {
            NoticeBox(it.message ?: "Наряд не найден", isError = true)
            return@Column
        }
        // Remembered per client id, and the doctor per contact id, so each lookup runs only when
        // its id changes.
        val client = remember(order.clientId) { store.list().firstOrNull { it.id == order.clientId } }
        val doctor = remember(order.contactId) { order.contactId?.let { id -> store.allContacts().firstOrNull { it.id == id } } }
        val done = completedFinanceStatus(order.status)
        val fitting = isFittingWorkOrderStatus(order.status)
        Text("Наряд №${order.number}", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusChip(order.status, if (done) ChipKind.Done else if (fitting) ChipKind.Fitting else ChipKind.Plain)
            // Completed orders show no due chip.
            summary?.takeIf { !done }?.let { StatusChip(dueChipText(it, currentDateText), chipKind(dueUrgency(it, currentDateText))) }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionCard("Наряд", AppIcons.orders) {
                OrderField("Клиника", client?.name.orEmpty())
                OrderField("Врач", doctor?.fullName ?: "не выбран")
                OrderField("Пациент", order.patientName.ifBlank { "не указан" })
                OrderField("Сдача", listOf(order.dueDate, order.dueTime).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "не указана" })
                if (order.fittingPlanned) OrderField("Примерка", listOf(order.fittingDate, order.fittingTime).filter { it.isNotBlank() }.joinToString(" "))
                if (order.hasPatientPhoto) OrderField("Фото", "есть фото пациента")
                VitaShadeBadge(order.shade, order.shadeNote)
                if (order.notes.isNotBlank()) HintText(order.notes)
            }
            SectionCard("Зубная формула", AppIcons.tooth) {
                val teeth = decodeToothSelection(order.teeth, order.toothMode)
                ToothChart(teeth)
                Text(toothSelectionSummary(teeth).ifBlank { "Зубы не выбраны." }, color = palette().text, fontSize = 14.sp)
            }
            SectionCard("Услуги", AppIcons.tag) {
                // The line total is quantity times unit price in minor units, so 2 × 15000 gives
                // 30000; Итого adds up every line.
                order.items.forEach { ListContentRow(it.name, "${it.quantity} × ${formatFinanceAmount(it.unitPriceMinor)}", formatFinanceAmount(it.quantity * it.unitPriceMinor)) }
                ListContentRow("Итого", null, formatFinanceAmount(order.items.sumOf { it.quantity * it.unitPriceMinor }))
            }
            if (order.operations.isNotEmpty()) SectionCard("Операции", AppIcons.build) {
                // Technicians are remembered per store only, so they do not reload with revision.
                val staff = remember(store) { store.technicians() }
                order.operations.forEach { line ->
                    val technician = staff.firstOrNull { it.id == line.technicianId }?.name ?: "техник не назначен"
                    ListContentRow(line.name, "${line.quantity} × ${formatFinanceAmount(line.unitPriceMinor)} · $technician")
                }
            }
            SectionCard("Фото и файлы", AppIcons.attach) {
                // Any file change reloads the whole card.
                OrderFilesSection(store, order.files, showTitle = false, orderId = order.id, onChanged = { revision++ }, away = order.filesAway)
            }
            message?.let { NoticeBox(it, isError = true) }
            ActionButton("Изменить", { editing = true }, Modifier.fillMaxWidth(), enabled = !busy)
            if (!done) {
                // Toggles fitting: an order on fitting is returned, and any other order is sent to
                // fitting.
                ActionButton(if (fitting) "Вернуть с примерки" else "Передать на примерку", { change({ store.setWorkOrderFitting(order.id, !fitting, it) }) }, Modifier.fillMaxWidth(), false, !busy)
                ActionButton("Завершить наряд", { change({ store.completeWorkOrder(order.id, it) }) }, Modifier.fillMaxWidth(), false, !busy)
            } else {
                ActionButton("Вернуть в работу", { change({ store.reopenWorkOrder(order.id, it) }) }, Modifier.fillMaxWidth(), false, !busy)
            }
            ActionButton("История", { history = true }, Modifier.fillMaxWidth(), false)
            // Shown only when a print service is available.
            services.print?.let { print ->
                ActionButton("Печать", {
                    // Print data is built at click time from the loaded order, the company profile
                    // and the names shown on the card.
                    val data = workOrderPdfData(order, store.companyProfile(), client?.name.orEmpty(), doctor?.fullName.orEmpty())
                    print.workOrder(DocumentPdf.workOrderFileName(data), data)
                }, Modifier.fillMaxWidth(), false)
            }
            TextButton(onClick = { confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Удалить наряд", color = palette().error) }
        }
        if (editing) {
            // Uses the same edit:<id> key as toDraft, so an unfinished edit of this order resumes
            // from its saved draft.
            WorkOrderEditorHost(store, order.id, "edit:${order.id}", order, { editing = false; revision++ }, onNavigate)
        }
        if (history) OrderHistoryScreen(store, order.id, order.number) { history = false }
        if (confirmDelete) {
            ConfirmDialog("Удалить наряд №${order.number}? Начисления по нему будут отменены.", {
                confirmDelete = false
                // On success the card closes through onBack instead of reloading a deleted order.
                change({ store.deleteWorkOrder(order.id, it) }, onBack)
            }, { confirmDelete = false })
        }
    }
}

@Composable
private fun OrderField(label: String, value: String) {
    // The label column has a fixed width so values line up across rows.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(if (largeUi) 96.dp else 84.dp), color = palette().muted, fontSize = if (largeUi) 15.sp else 13.sp)
        Text(value, Modifier.weight(1f), color = palette().text, fontSize = if (largeUi) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Нумерация нарядов: префикс и последний выданный номер; следующий наряд получит следующий свободный. */
@Composable
fun WorkOrderNumberSettingsScreen(store: ClientStore, onBack: () -> Unit) {
    // Initial values are read from the store once per store; later edits live only here until
    // saved.
    var prefix by remember(store) { mutableStateOf(store.workOrderPrefix()) }
    var last by remember(store) { mutableStateOf(store.workOrderLastNumber().toString()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    PlatformBackHandler(true, onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink(Section.Orders.label, onBack)
        Text("Нумерация нарядов", color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        SectionCard("Номер наряда", AppIcons.orders) {
            OutlinedTextField(prefix, { prefix = it; message = null }, Modifier.fillMaxWidth(), label = { Text("Префикс") }, singleLine = true, colors = fieldColors())
            // Only digits are kept, so the field parses as a Long unless it is empty or too long,
            // in which case 0 is used.
            OutlinedTextField(last, { last = it.filter(Char::isDigit); message = null }, Modifier.fillMaxWidth(), label = { Text("Последний номер") }, singleLine = true, colors = fieldColors())
            // Previews the next number as the trimmed prefix plus last + 1: prefix A- with last 41
            // shows №A-42, and an empty last shows 1.
            HintText("Следующий наряд: №${prefix.trim()}${(last.toLongOrNull() ?: 0L) + 1}. Занятые номера пропускаются.")
            ActionButton("Сохранить", {
                busy = true
                // The prefix is passed as typed, while the preview above shows it trimmed.
                store.saveWorkOrderNumberSettings(prefix, last.toLongOrNull() ?: 0L) { result ->
                    busy = false
                    // Success and failure both clear busy and show a message.
                    message = result.fold({ "Настройки сохранены" }, { it.message ?: "Не удалось сохранить" })
                }
            }, Modifier.fillMaxWidth(), enabled = !busy)
            // The notice is styled as an error unless it is exactly the success text.
            message?.let { NoticeBox(it, it != "Настройки сохранены") }
        }
    }
}
