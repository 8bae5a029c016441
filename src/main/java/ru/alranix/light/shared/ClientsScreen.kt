/*
 * Compose screens for clients: a searchable grouped list, a create/edit sheet, a card with tabs
 * for balance, orders, doctors and own prices, and a directory of all doctors. Reads from
 * ClientStore are plain calls wrapped in remember and keyed on an integer revision. Writes report
 * through callbacks that take a Result<Unit>, after which the caller increments its revision so
 * the data is read again. While a callback is pending, each sheet holds a saving or busy flag that
 * blocks dismissal and a second submit. A failure keeps the sheet open and shows the exception
 * message or a fixed fallback text.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Раздел «Клиенты»: поиск, список (избранные, затем активные, затем остальные), создание и карточка
 * клиента с вкладками [ClientDetailTab]. На широком окне карточка открывается в правой панели.
 * [onOpenOrder] открывает наряд из вкладки «Наряды», если хозяин умеет его показать.
 */
@Composable
fun ClientsScreen(store: ClientStore, onOpenOrder: ((Long) -> Unit)? = null) {
    // Increasing this counter changes the remember keys below, so the list and the finance
    // snapshot are read again from the store; the editor's save and the card's onChanged both
    // increment it.
    var revision by remember { mutableStateOf(0) }
    val clients = remember(store, revision) { store.list() }
    // One snapshot gives every client's debt for the list.
    val snapshot = remember(store, revision) { store.financeSnapshot() }
    // The search text is not a remember key; filtering is recomputed on every recomposition over
    // the already loaded list.
    var search by remember { mutableStateOf("") }
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // editing null with showEditor true means the editor creates a new client. The flag is
    // separate because null alone cannot tell "closed" from "create".
    var editing by remember { mutableStateOf<Client?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    // Looked up in the fresh list, so an edit shows at once and a deleted client closes its card.
    val selected = clients.firstOrNull { it.id == selectedId }
    // One card builder serves both layouts: back clears the selection, edit opens the editor on
    // this client, and changes bump the revision.
    val card = @Composable { client: Client ->
        ClientCard(store, client, onOpenOrder, { selectedId = null }, { editing = client; showEditor = true }, { revision++ })
    }
    // With no detail pane provided (a narrow window) the card replaces the list. Otherwise the
    // list stays and the card is sent to the pane at the end of this branch.
    if (selected != null && LocalDetailPane.current == null) {
        card(selected)
    } else {
        // Sorting by the lowercased name keeps "alpha" and "Beta" in alphabetical order regardless
        // of case, and the grouping below preserves this order within each group.
        val visible = clients.filter { matchesSearch(search, it.name, it.legalName, it.phone, it.email, it.inn) }.sortedBy { it.name.lowercase() }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(Section.Clients.label, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The groups are disjoint: a favourite goes to the first group whether or not
                    // it is active, so a favourite inactive client appears only under "Избранные".
                    // Empty groups are dropped so they get no header.
                    listOf(
                        "Избранные" to visible.filter { it.isFavorite },
                        "Активные" to visible.filter { !it.isFavorite && it.isActive },
                        "Неактивные" to visible.filter { !it.isFavorite && !it.isActive },
                    ).filter { it.second.isNotEmpty() }.forEach { (title, group) ->
                        item(key = title) { SectionLabel("${title.uppercase()} · ${group.size}") }
                        // Client ids serve as lazy keys; they stay unique because each client
                        // falls into exactly one group. Headers are keyed by their title string.
                        items(group, key = { it.id }) { client ->
                            val debt = snapshot.clientBalance(client.id).debtMinor
                            AppCard(onClick = { selectedId = client.id }) {
                                // The subtitle joins the non-blank phone and email with " · " and
                                // becomes null when both are blank. The trailing debt appears only
                                // when it is above zero.
                                ListContentRow(
                                    client.name,
                                    listOf(client.phone, client.email).filter(String::isNotBlank).joinToString(" · ").ifBlank { null },
                                    if (debt > 0) formatFinanceAmount(debt) else null,
                                )
                            }
                        }
                    }
                    // The empty text tells an empty store apart from a search with no matches.
                    if (visible.isEmpty()) item { Text(if (search.isBlank()) "Клиентов пока нет" else "Ничего не найдено", color = muted) }
                }
                // Clearing editing before showing the sheet puts the editor into create mode.
                CreateButton("Клиент", { editing = null; showEditor = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
            }
        }
        // In the wide layout the card goes to the side pane while the list remains interactive.
        selected?.let { ShowInDetailPane { card(it) } }
    }
    // The editor sits outside the layout branches so it can open over either the list or a
    // full-screen card. A successful save closes it and reloads the list.
    if (showEditor) ClientEditor(store, editing, { showEditor = false }) { showEditor = false; revision++ }
}

@Composable
private fun ClientEditor(store: ClientStore, client: Client?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The draft is keyed on the edited client, so switching clients resets it. A new client starts
    // active and not favourite.
    var draft by remember(client) {
        mutableStateOf(client?.let { ClientDraft(it.name, it.legalName, it.inn, it.phone, it.email, it.notes, it.isActive, it.isFavorite) }
            ?: ClientDraft("", "", "", "", "", "", isActive = true, isFavorite = false))
    }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton({
                // Setting saving disables both buttons and outside dismissal until the store calls
                // done.
                saving = true
                error = null
                // done runs once per attempt: it always clears saving, closes through onSaved on
                // success, and on failure keeps the sheet open with the error.
                val done: (Result<Unit>) -> Unit = { result ->
                    saving = false
                    result.onSuccess { onSaved() }.onFailure { error = it.message ?: "Не удалось сохранить клиента" }
                }
                // A null client selects create; otherwise the same draft updates the existing id.
                if (client == null) store.create(draft, done) else store.update(client.id, draft, done)
            }, enabled = !saving && draft.name.isNotBlank()) { Text(if (saving) "Сохранение…" else "Сохранить") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text(if (client == null) "Новый клиент" else "Клиент") },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each field replaces the whole draft with a copy, which triggers recomposition and
            // keeps the other fields unchanged.
            AppTextField(draft.name, { draft = draft.copy(name = it) }, "Название")
            AppTextField(draft.legalName, { draft = draft.copy(legalName = it) }, "Юридическое название")
            AppTextField(draft.inn, { draft = draft.copy(inn = it) }, "ИНН")
            AppTextField(draft.phone, { draft = draft.copy(phone = it) }, "Телефон")
            AppTextField(draft.email, { draft = draft.copy(email = it) }, "Email")
            FieldText("Заметки", draft.notes) { draft = draft.copy(notes = it) }
            SwitchRow("Активный клиент", draft.isActive, !saving) { draft = draft.copy(isActive = it) }
            SwitchRow("Избранный", draft.isFavorite, !saving) { draft = draft.copy(isFavorite = it) }
            error?.let { NoticeBox(it, isError = true) }
        }
    }
}

@Composable
private fun ClientCard(
    store: ClientStore,
    client: Client,
    onOpenOrder: ((Long) -> Unit)?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onChanged: () -> Unit,
) {
    // The tab state is keyed on the client id, so opening another client starts again on the main
    // tab.
    var tab by remember(client.id) { mutableStateOf(ClientDetailTab.Main) }
    // The back handler is always on while the card is shown, so system back closes the card
    // instead of leaving the section.
    PlatformBackHandler(enabled = true, onBack = onBack)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink(Section.Clients.label, onBack)
        AppTopBar(client.name, client.legalName.ifBlank { null })
        // The segmented control works with labels, and the choice is mapped back by the first enum
        // entry with a matching label, so labels must be distinct.
        AppSegmented(ClientDetailTab.entries.map { it.label }, tab.label) { label -> tab = ClientDetailTab.entries.first { it.label == label } }
        Box(Modifier.weight(1f)) {
            when (tab) {
                // After a delete, onChanged reloads the list before onBack clears the selection.
                ClientDetailTab.Main -> ClientMainTab(store, client, onEdit) { onChanged(); onBack() }
                ClientDetailTab.Orders -> ClientOrdersTab(store, client, onOpenOrder)
                ClientDetailTab.Contacts -> ClientDoctorsTab(store, client)
                ClientDetailTab.Prices -> ClientPricesTab(store, client)
            }
        }
    }
}

@Composable
private fun ClientMainTab(store: ClientStore, client: Client, onEdit: () -> Unit, onDeleted: () -> Unit) {
    var revision by remember { mutableStateOf(0) }
    // Keying on the client object as well means an edited client re-reads its balance. The local
    // revision covers payments and invoices made from this tab.
    val balance = remember(store, client, revision) { store.financeSnapshot().clientBalance(client.id) }
    // opened names the overlay to show; null shows none, and the when block below maps each string
    // to a screen.
    var opened by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (client.isFavorite || !client.isActive) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (client.isFavorite) StatusChip("Избранный", ChipKind.Done)
            if (!client.isActive) StatusChip("Неактивный", ChipKind.Plain)
        }
        SectionCard("Реквизиты", AppIcons.person) {
            // Only non-blank details are listed; if all four are blank the hint is shown instead.
            val fields = listOf("Телефон" to client.phone, "Email" to client.email, "ИНН" to client.inn, "Заметки" to client.notes)
                .filter { it.second.isNotBlank() }
            fields.forEach { (label, value) -> ListContentRow(value, label) }
            if (fields.isEmpty()) HintText("Контакты не указаны")
            ActionButton("Изменить", onEdit, Modifier.fillMaxWidth(), false, enabled = !busy)
        }
        SectionCard("Баланс", AppIcons.finance) {
            // Debt is always shown, even at zero, while prepayment and advance rows appear only
            // when positive.
            ListContentRow("Долг", "За сданные наряды", formatFinanceAmount(balance.debtMinor))
            if (balance.prepaidMinor > 0) ListContentRow("Предоплата", "По нарядам в работе", formatFinanceAmount(balance.prepaidMinor))
            if (balance.advanceMinor > 0) ListContentRow("Аванс", "Не распределён по нарядам", formatFinanceAmount(balance.advanceMinor))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Внести оплату", { opened = "payment" }, Modifier.weight(1f), enabled = !busy)
                ActionButton("Оплаты", { opened = "payments" }, Modifier.weight(1f), false)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Выставить счёт", { opened = "invoice" }, Modifier.weight(1f), false)
                ActionButton("Счета", { opened = "invoices" }, Modifier.weight(1f), false)
            }
        }
        error?.let { NoticeBox(it, isError = true) }
        TextButton({ opened = "delete" }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Удалить клиента", color = palette().error) }
    }
    // Each screen returns here; the balance is read again since a payment or an invoice may change it.
    val close: () -> Unit = { opened = null; revision++ }
    // Cancelling the payment sheet clears opened without a reload since nothing changed; every
    // other return goes through close, which re-reads the balance.
    when (opened) {
        "payment" -> PaymentSheet(store, client, { opened = null }, close)
        "payments" -> ClientPaymentsScreen(store, client, close)
        "invoice" -> ClientInvoiceScreen(store, client, onBack = close)
        "invoices" -> ClientInvoicesScreen(store, client, close)
        "delete" -> ConfirmDialog("Удалить клиента «${client.name}»?", {
            opened = null
            // busy disables edit, payment and delete while the store works. On success the card
            // closes through onDeleted; on failure it stays with the message.
            busy = true
            error = null
            store.delete(client.id) { result ->
                busy = false
                // A refused delete shows the store's reason (orders, payments, invoices…).
                result.onSuccess { onDeleted() }.onFailure { error = it.message ?: "Не удалось удалить клиента" }
            }
        }, { opened = null })
    }
}

@Composable
private fun PaymentSheet(store: ClientStore, client: Client, onDismiss: () -> Unit, onSaved: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton({
                // The text is parsed into minor units. Unparseable input, zero and negative
                // amounts are rejected before the store is called, so a typed "0" only shows the
                // error.
                val minor = parseFinanceAmount(amount)
                if (minor == null || minor <= 0) {
                    error = "Укажите положительную сумму"
                } else {
                    saving = true
                    error = null
                    store.recordPayment(client.id, minor) { result ->
                        saving = false
                        result.onSuccess { onSaved() }.onFailure { error = it.message ?: "Не удалось записать оплату" }
                    }
                }
            }, enabled = !saving) { Text(if (saving) "Сохранение…" else "Сохранить") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text("Оплата от клиента") },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HintText("${client.name}: доход с сегодняшней датой.")
            AppTextField(amount, { amount = it }, "Сумма")
            error?.let { NoticeBox(it, isError = true) }
        }
    }
}

@Composable
private fun ClientOrdersTab(store: ClientStore, client: Client, onOpenOrder: ((Long) -> Unit)?) {
    // Orders are read once per client id; this tab has no revision key.
    val orders = remember(store, client.id) { store.workOrders(client.id) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(orders, key = { it.id }) { order ->
            AppCard(onClick = onOpenOrder?.let { open -> { open(order.id) } }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("№ ${order.number}", Modifier.weight(1f), color = palette().text, fontWeight = FontWeight.SemiBold)
                    StatusChip(order.status, if (isOrderDone(order.status)) ChipKind.Done else ChipKind.Plain)
                }
                Text(formatFinanceAmount(order.totalMinor), color = navy, fontWeight = FontWeight.Bold)
            }
        }
        if (orders.isEmpty()) item { EmptyState("Нарядов нет", "У клиента пока нет заказ-нарядов") }
    }
}

@Composable
private fun ClientDoctorsTab(store: ClientStore, client: Client) {
    var revision by remember { mutableStateOf(0) }
    val doctors = remember(store, client.id, revision) { store.contacts(client.id) }
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ClientContact?>(null) }
    var attaching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // While a doctor is being created or edited, the editor replaces the whole tab through an
    // early return, so the list and picker are not drawn. Saving closes it and reloads the
    // contacts.
    if (creating || editing != null) {
        val close = { creating = false; editing = null }
        DoctorEditor(store, editing, "Врачи клиники", client.id, { close(); revision++ }, close)
        return
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Новый врач", { error = null; creating = true }, Modifier.weight(1f))
                ActionButton("Из справочника", { error = null; attaching = true }, Modifier.weight(1f), false)
            }
        }
        // An attach failure is shown as its own list item under the buttons.
        error?.let { item { NoticeBox(it, isError = true) } }
        items(doctors, key = { it.id }) { doctor -> DoctorRow(doctor) { editing = doctor } }
        if (doctors.isEmpty()) item { EmptyState("Врачей нет", "Добавьте врача клиники или выберите его из справочника") }
    }
    if (attaching) {
        // The picker offers only doctors not yet attached to this clinic, matched by contact id.
        val attached = doctors.map { it.id }.toSet()
        // The full directory is cached per revision and filtered on each recomposition, so a new
        // attachment drops out after the reload.
        val others = remember(store, revision) { store.allContacts() }.filter { it.id !in attached }
        PickerScreen("Врач из справочника", { attaching = false }, "ФИО, телефон или должность") { query ->
            val found = others.filter { matchesSearch(query, it.fullName, it.phone, it.position) }
            if (found.isEmpty()) pickerEmpty(this, if (others.isEmpty()) "В справочнике нет других врачей." else "Ничего не найдено.")
            items(found, key = { it.id }) { doctor ->
                DoctorRow(doctor) {
                    // The picker closes before the store call. The callback sets or clears the
                    // error from the result and reloads in both cases.
                    attaching = false
                    store.attachDoctorToClinic(client.id, doctor.id) { result ->
                        error = result.exceptionOrNull()?.let { it.message ?: "Не удалось прикрепить врача" }
                        revision++
                    }
                }
            }
        }
    }
}

@Composable
private fun DoctorRow(doctor: ClientContact, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        ListContentRow(doctor.fullName, listOf(doctor.position, doctor.phone, doctor.email).filter(String::isNotBlank).joinToString(" · ").ifBlank { null })
    }
}

/**
 * Карточка врача: создание, правка и удаление; в клинике [clinicId] — ещё «убрать из клиники».
 * Без клиники новый врач записывается в выбранную здесь клинику.
 */
@Composable
private fun DoctorEditor(store: ClientStore, doctor: ClientContact?, backLabel: String, clinicId: Long?, onDone: () -> Unit, onBack: () -> Unit) {
    var draft by remember(doctor) {
        mutableStateOf(doctor?.let { ClientContactDraft(it.fullName, it.phone, it.email, it.position, it.notes) } ?: ClientContactDraft("", "", "", "", ""))
    }
    // The clinic list is loaded only when creating a doctor outside any clinic, which is the only
    // case where the clinic chooser is drawn.
    val clinics = remember(store) { if (doctor == null && clinicId == null) store.list() else emptyList() }
    // The chosen clinic starts at the given clinic; in the directory it starts null until the user
    // picks one.
    var chosenClinic by remember { mutableStateOf(clinicId) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // One completion handler serves save, remove and delete: any success ends in onDone, and any
    // failure keeps the card open with the message.
    val done: (Result<Unit>) -> Unit = { result ->
        busy = false
        result.onSuccess { onDone() }.onFailure { error = it.message ?: "Не удалось сохранить врача" }
    }
    // run sets busy and clears the previous error before handing done to the store action, so
    // every action disables the controls the same way.
    fun run(action: ((Result<Unit>) -> Unit) -> Unit) { busy = true; error = null; action(done) }
    // Back is ignored while an action is pending, so a late callback cannot act on a closed card.
    PlatformBackHandler(enabled = true) { if (!busy) onBack() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink(backLabel, onBack, enabled = !busy)
        Text(doctor?.fullName ?: "Новый врач", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        if (doctor == null && clinicId == null) {
            // The chooser's options are client ids as strings and their labels are looked up by
            // name. The selected string is parsed back to a Long.
            ChoiceField("Клиника", chosenClinic?.toString().orEmpty(), clinics.map { it.id.toString() }, !busy, "Выберите клинику",
                { id -> clinics.firstOrNull { it.id.toString() == id }?.name.orEmpty() }) { chosenClinic = it.toLong() }
            if (clinics.isEmpty()) HintText("Сначала добавьте клиента: врач работает в клинике.")
        }
        AppTextField(draft.fullName, { draft = draft.copy(fullName = it) }, "ФИО")
        AppTextField(draft.position, { draft = draft.copy(position = it) }, "Должность")
        AppTextField(draft.phone, { draft = draft.copy(phone = it) }, "Телефон")
        AppTextField(draft.email, { draft = draft.copy(email = it) }, "Email")
        FieldText("Заметки", draft.notes) { draft = draft.copy(notes = it) }
        error?.let { NoticeBox(it, isError = true) }
        // Copying the delegated state into a local val allows the null check below to smart-cast
        // it.
        val clinic = chosenClinic
        ActionButton(if (busy) "Сохранение…" else "Сохранить", {
            // An existing doctor is updated; a new one is created in the chosen clinic. The
            // enabled condition requires a name and either a doctor or a clinic.
            if (doctor != null) run { store.updateContact(doctor.id, draft, it) } else if (clinic != null) run { store.createContact(clinic, draft, it) }
        }, Modifier.fillMaxWidth(), enabled = !busy && draft.fullName.isNotBlank() && (doctor != null || clinic != null))
        if (doctor != null) {
            // Removal from the clinic is offered only when the card was opened inside a clinic,
            // and it goes through the same run/done path.
            if (clinicId != null) {
                ActionButton("Убрать из клиники", { run { store.removeContactFromClinic(clinicId, doctor.id, it) } }, Modifier.fillMaxWidth(), false, enabled = !busy)
            }
            TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Удалить врача", color = palette().error) }
        }
    }
    // Deletion asks for confirmation first; the dialog is closed before the store call starts.
    if (confirmDelete && doctor != null) {
        ConfirmDialog("Удалить врача «${doctor.fullName}» из справочника?", { confirmDelete = false; run { store.deleteContact(doctor.id, it) } }, { confirmDelete = false })
    }
}

@Composable
private fun ClientPricesTab(store: ClientStore, client: Client) {
    var revision by remember { mutableStateOf(0) }
    // These are the client's own prices; the revision counter reloads them after any sheet save or
    // a bulk add.
    val prices = remember(store, client.id, revision) { store.individualPrices(client.id) }
    var editing by remember { mutableStateOf<ClientPrice?>(null) }
    var adding by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { HintText("Свои цены клиента подставляются в его наряды вместо цен прайса.") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Добавить цену", { error = null; adding = true }, Modifier.weight(1f), enabled = !busy)
                // Services that already have an own price keep it; the rest get the catalog price.
                ActionButton("Весь прайс", {
                    busy = true
                    error = null
                    // Every service still available to the client is passed by price item id. The
                    // error is set or cleared from the result, and the list reloads either way.
                    store.addAllClientPrices(client.id, store.availableClientPrices(client.id).map { it.priceItemId }) { result ->
                        busy = false
                        error = result.exceptionOrNull()?.let { it.message ?: "Не удалось добавить цены" }
                        revision++
                    }
                }, Modifier.weight(1f), false, enabled = !busy)
            }
        }
        error?.let { item { NoticeBox(it, isError = true) } }
        // Prices are keyed by their price item id, so each service appears at most once in the
        // list.
        items(prices, key = { it.priceItemId }) { price ->
            AppCard(onClick = { editing = price }) {
                // The subtitle appears only for a price switched off for this client.
                ListContentRow(price.name, if (price.isActiveForClient) null else "Недоступна клиенту", formatFinanceAmount(price.priceMinor))
            }
        }
        if (prices.isEmpty()) item { EmptyState("Своих цен нет", "Услуги идут по ценам прайса") }
    }
    val close = { adding = false; editing = null }
    // editing null with adding true opens the sheet in create mode; both paths close through the
    // same lambda.
    if (adding || editing != null) ClientPriceSheet(store, client, editing, close) { close(); revision++ }
}

@Composable
private fun ClientPriceSheet(store: ClientStore, client: Client, price: ClientPrice?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The services offered in the picker are read once per client while the sheet is open.
    val available = remember(store, client.id) { store.availableClientPrices(client.id) }
    var name by remember { mutableStateOf(price?.name.orEmpty()) }
    // An existing price is prefilled as a plain number string built from its minor units; a new
    // price starts with empty text.
    var amount by remember { mutableStateOf(price?.let { financeAmountNumber(it.priceMinor) }.orEmpty()) }
    var active by remember { mutableStateOf(price?.isActiveForClient ?: true) }
    var picking by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val done: (Result<Unit>) -> Unit = { result ->
        saving = false
        result.onSuccess { onSaved() }.onFailure { error = it.message ?: "Не удалось сохранить цену" }
    }
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton({
                // Only unparseable text is rejected here, so a zero price passes to the store,
                // unlike a payment.
                val minor = parseFinanceAmount(amount)
                if (minor == null) {
                    error = "Укажите цену"
                } else {
                    saving = true
                    error = null
                    // A new price is saved by the picked service name; an existing one is saved by
                    // price item id together with the availability switch.
                    if (price == null) store.saveIndividualPrice(client.id, name, minor, done)
                    else store.saveClientPrice(client.id, price.priceItemId, minor, active, done)
                }
            }, enabled = !saving && name.isNotBlank()) { Text(if (saving) "Сохранение…" else "Сохранить") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text(price?.name ?: "Своя цена") },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The service can be chosen only for a new price; an existing price keeps its service.
            if (price == null) SelectionField("Услуга", name, !saving) { picking = true }
            AppTextField(amount, { amount = it }, "Цена")
            if (price != null) {
                SwitchRow("Доступна клиенту", active, !saving) { active = it }
                // Delete reuses done, so success closes the sheet through onSaved and the list
                // reloads.
                TextButton({ saving = true; error = null; store.deleteClientPrice(client.id, price.priceItemId, done) }, enabled = !saving) {
                    Text("Удалить свою цену", color = palette().error)
                }
            }
            error?.let { NoticeBox(it, isError = true) }
        }
    }
    // Picking a service fills its name, and fills the amount from the catalogue price only when
    // the field is blank, so a typed price is kept.
    if (picking) {
        PickerScreen("Услуга", { picking = false }, "Название услуги") { query ->
            val found = available.filter { matchesSearch(query, it.name) }
            if (found.isEmpty()) pickerEmpty(this, if (available.isEmpty()) "В прайсе нет активных услуг." else "Ничего не найдено.")
            items(found, key = { it.priceItemId }) { service ->
                AppCard(onClick = {
                    name = service.name
                    if (amount.isBlank()) amount = financeAmountNumber(service.priceMinor)
                    picking = false
                }) { ListContentRow(service.name, trailing = formatFinanceAmount(service.priceMinor)) }
            }
        }
    }
}

/**
 * Справочник «Врачи» (из «Справочники»): все врачи с поиском; [creating] и [editing] — состояние
 * карточки врача у оболочки, которая закрывает её по «назад».
 */
@Composable
fun DoctorsDirectoryScreen(store: ClientStore, onBack: () -> Unit, creating: MutableState<Boolean>, editing: MutableState<ClientContact?>) {
    // The revision reloads the directory after the doctor card saves or deletes.
    var revision by remember { mutableStateOf(0) }
    val doctors = remember(store, revision) { store.allContacts() }
    var search by remember { mutableStateOf("") }
    // creating and editing are state held by the caller, so the caller can close the card on back;
    // this screen only reads them and clears them on close.
    if (creating.value || editing.value != null) {
        val close = { creating.value = false; editing.value = null }
        // A null clinic id makes the card show the clinic chooser for a new doctor and hide
        // "Убрать из клиники".
        DoctorEditor(store, editing.value, "Врачи", null, { close(); revision++ }, close)
        return
    }
    // The search matches name, phone, email and position; a blank query presumably keeps everyone,
    // as the empty text below assumes.
    val visible = doctors.filter { matchesSearch(search, it.fullName, it.phone, it.email, it.position) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BackLink("Справочники", onBack)
        Text("Врачи", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(visible, key = { it.id }) { doctor -> DoctorRow(doctor) { editing.value = doctor } }
                if (visible.isEmpty()) item { Text(if (search.isBlank()) "Врачей пока нет" else "Ничего не найдено", color = muted) }
            }
            // Setting creating with editing still null opens an empty doctor card.
            CreateButton("Врач", { creating.value = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }
}
