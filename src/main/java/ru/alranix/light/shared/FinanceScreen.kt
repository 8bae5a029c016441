/*
 * Builds the «Финансы» section: it turns a FinanceSnapshot and the technician list from
 * ClientStore into a period report, order lists, debts, payment lists and salary cards, and offers
 * sheets to record, edit and delete entries. FinanceScreen holds the chosen period and page, and
 * renders the page through financeReport and the LazyListScope helpers financeOrders and
 * financeTransactions. Editing goes through FinanceTransactionSheet and ExpenseCategoryPicker,
 * which call the store's save and delete methods with result callbacks. On success they call back
 * into FinanceScreen, which bumps its revision counter so the snapshot and technicians are read
 * again. Overlay sheets are composed after the main column, driven by the draft, sheet,
 * choosingPage and categoriesVisible state.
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
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Отчёт за период: наряды, поступления, расходы по статьям, выплаты зарплаты и баланс. */
private fun financeReport(snapshot: FinanceSnapshot, month: FinanceMonth): List<FinanceReportRow> {
    // Orders are counted by creation date here and by completion date on the next line, so an
    // order created in March and completed in April shows under «Поступило» in March and under
    // «Завершено» in April.
    val received = snapshot.orders.filter { month.contains(it.createdDate) }
    val completed = snapshot.orders.filter { it.completed && month.contains(it.completedDate) }
    // Transactions in the period feed the per-payer and per-category breakdowns and the salary
    // row; the income, expense and balance totals come from the snapshot's own month methods
    // instead.
    val moves = snapshot.transactions.filter { month.contains(it.date) }
    // Rows of one kind summed by a label, largest first.
    fun sums(kind: FinanceKind, label: (FinanceTransaction) -> String) = moves.filter { it.kind == kind }
        .groupBy { label(it).ifBlank { "Без названия" } }.map { (text, list) -> text to list.sumOf { it.amountMinor } }
        .sortedByDescending { it.second }.map { (text, sum) -> FinanceReportRow(text, formatFinanceAmount(sum)) }
    // Heading rows carry a null amount, which FinanceReportLine leaves out, so those headings
    // print as bare titles.
    return buildList {
        add(FinanceReportRow("Наряды", null, true))
        // Sums stay in minor units as Long and are formatted once, so 150000 and 200050 add to
        // 350050 before formatting, with no rounding along the way.
        add(FinanceReportRow("Поступило: ${financeOrderCount(received.size)}", formatFinanceAmount(received.sumOf { it.totalMinor })))
        add(FinanceReportRow("Завершено: ${financeOrderCount(completed.size)}", formatFinanceAmount(completed.sumOf { it.totalMinor })))
        // Only completed orders of the period count toward this debt; unpaid orders that are still
        // open are left out.
        add(FinanceReportRow("Не оплачено из завершённых", formatFinanceAmount(completed.sumOf { it.remainingMinor })))
        add(FinanceReportRow("Оплаты клиентов", formatFinanceAmount(snapshot.income(month)), true))
        // Payments are grouped by payer name text, so two parties with the same name merge into
        // one row, and blank names fall under «Без названия».
        addAll(sums(FinanceKind.Income) { it.partyName })
        add(FinanceReportRow("Расходы", null, true))
        // Two «Аренда» records of 3 000 and 2 000 and one «Материалы» of 4 000 give the rows
        // Аренда 5 000, then Материалы 4 000.
        addAll(sums(FinanceKind.Expense) { it.category })
        // Salary payouts get a single total row with no per-technician breakdown.
        add(FinanceReportRow("Выплаты зарплаты", formatFinanceAmount(moves.filter { it.kind == FinanceKind.Salary }.sumOf { it.amountMinor })))
        add(FinanceReportRow("Итого расходов", formatFinanceAmount(snapshot.expense(month)), true))
        add(FinanceReportRow("Баланс", formatFinanceAmount(snapshot.balance(month)), true))
    }
}

/** Раздел «Финансы»: период, страницы [FinancePage], записи оплат, расходов и выплат, статьи затрат и отчёты. */
@Composable
fun FinanceScreen(store: ClientStore) {
    // App services are used here only for the optional print action on the salary sheet.
    val services = LocalAppServices.current
    // Bumped by every successful save or delete and when the category directory closes.
    var revision by remember { mutableStateOf(0) }
    // Every save and delete bumps revision, so the pages, sums and report are read again.
    val snapshot = remember(store, revision) { store.financeSnapshot() }
    val technicians = remember(store, revision) { store.technicians() }
    // The allowed period range is recomputed from each new snapshot, so it follows added or
    // removed records.
    val range = FinancePeriodRange.from(snapshot)
    // The chosen month is remembered without keys, so it survives snapshot reloads; it starts at
    // the month of the snapshot's today.
    var chosenMonth by remember { mutableStateOf(FinanceMonth.fromDate(snapshot.today)) }
    // A period left outside the range (the day changed, records were deleted) shows the current month.
    val month = if (range.allowed(chosenMonth)) chosenMonth else range.current
    var page by remember { mutableStateOf(FinancePage.Overview) }
    var choosingPage by remember { mutableStateOf(false) }
    // A non-null draft opens FinanceTransactionSheet; setting it back to null closes it.
    var draft by remember { mutableStateOf<FinanceTransactionDraft?>(null) }
    var categoriesVisible by remember { mutableStateOf(false) }
    // Holds the built salary report while its sheet is open.
    var sheet by remember { mutableStateOf<SalaryReport?>(null) }
    val pages = FinancePage.entries
    // A new draft starts with today's date label and a zero amount, which the sheet shows as an
    // empty amount field; a client or technician may be preset.
    fun create(kind: FinanceKind, clientId: Long? = null, technicianId: Long? = null) {
        draft = FinanceTransactionDraft(kind = kind, date = financeDateLabel(snapshot.today), amountMinor = 0L, clientId = clientId, technicianId = technicianId)
    }
    // Copies an existing transaction into a draft that keeps its id, so the sheet edits and can
    // delete it rather than create a new one.
    val open: (FinanceTransaction) -> Unit = {
        draft = FinanceTransactionDraft(it.id, it.kind, financeDateLabel(it.date), it.amountMinor, it.category, it.notes, it.clientId, it.technicianId, supplierId = it.supplierId)
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Финансы", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth().cardSurface().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrows step from the displayed month rather than chosenMonth, so stepping starts
            // from the clamped value.
            AppIconButton(AppIcons.chevronLeft, "Предыдущий период") { chosenMonth = range.previous(month) }
            Text(month.title, Modifier.weight(1f), color = palette().text, fontSize = if (largeUi) 19.sp else 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            AppIconButton(AppIcons.chevronRight, "Следующий период") { chosenMonth = range.next(month) }
        }
        SelectionField("Раздел", page.title) { choosingPage = true }
        // Swipes move to the neighbouring page; maxOf and minOf keep the first and last pages in
        // place instead of wrapping or going out of bounds.
        Box(Modifier.weight(1f).pageSwipes(page, { page = pages[maxOf(page.ordinal - 1, 0)] }, { page = pages[minOf(page.ordinal + 1, pages.lastIndex)] })) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (page) {
                    // The whole report sits in one card under a single list key.
                    FinancePage.Overview -> item(key = "report") { AppCard { financeReport(snapshot, month).forEach { FinanceReportLine(it) } } }
                    // The Received and Completed pages use the same filters as the report rows,
                    // and the lambda picks which of the order's dates each card shows.
                    FinancePage.Received -> financeOrders(snapshot.orders.filter { month.contains(it.createdDate) }) { it.createdDate }
                    FinancePage.Completed -> financeOrders(snapshot.orders.filter { it.completed && month.contains(it.completedDate) }) { it.completedDate }
                    FinancePage.Unpaid -> {
                        // Debts are today's balances; the period does not narrow them.
                        item(key = "hint") { HintText("Долги клиентов на сегодня по завершённым нарядам. Нажмите на клиента, чтобы записать оплату.") }
                        // Unpaid orders are grouped per client, and the card title comes from the
                        // first order in the group.
                        snapshot.unpaid.groupBy { it.clientId }.forEach { (clientId, orders) ->
                            val balance = snapshot.clientBalance(clientId)
                            item(key = "client:$clientId") {
                                // Tapping a client opens a new payment with that client preset.
                                AppCard(onClick = { create(FinanceKind.Income, clientId) }) {
                                    ListContentRow(
                                        orders.first().clientName,
                                        if (balance.advanceMinor > 0L) "Аванс: ${formatFinanceAmount(balance.advanceMinor)}" else financeOrderCount(orders.size),
                                        "Долг ${formatFinanceAmount(balance.debtMinor)}",
                                    )
                                    orders.forEach { HintText("Наряд №${it.number} · ${financeDateLabel(it.completedDate)} · ${formatFinanceAmount(it.remainingMinor)}") }
                                }
                            }
                        }
                        // Added after the grouped items, so the empty state shows only when no
                        // client has a debt.
                        if (snapshot.unpaid.isEmpty()) item(key = "empty") { EmptyState("Долгов нет", "Все завершённые наряды оплачены") }
                    }
                    FinancePage.Income -> financeTransactions(snapshot, month, FinanceKind.Income, open)
                    FinancePage.Expenses -> {
                        // Opens the category directory with no pick callback, which lets
                        // categories be added and renamed.
                        item(key = "categories") { ActionButton("Статьи затрат", { categoriesVisible = true }, Modifier.fillMaxWidth(), false) }
                        financeTransactions(snapshot, month, FinanceKind.Expense, open)
                    }
                    FinancePage.Salary -> {
                        // Working technicians, and anyone with a balance or with records in the period.
                        technicians.filter { t ->
                            t.isWorking || snapshot.salaryBalance(t.id) != 0L || snapshot.salary.any { it.technicianId == t.id && month.contains(it.date) }
                        }.forEach { technician ->
                            item(key = "technician:${technician.id}") {
                                // Accruals come from snapshot.salary for the period, while payouts
                                // are Salary transactions listed below; the card's right side
                                // shows the overall balance, not the period's.
                                val accrued = snapshot.salary.filter { it.technicianId == technician.id && month.contains(it.date) }.sumOf { it.amountMinor }
                                AppCard {
                                    ListContentRow(technician.name, "Начислено за период: ${formatFinanceAmount(accrued)}", "К выплате ${formatFinanceAmount(snapshot.salaryBalance(technician.id))}")
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        ActionButton("Выплатить", { create(FinanceKind.Salary, technicianId = technician.id) }, Modifier.weight(1f), false)
                                        // The salary report is built at tap time with the current
                                        // company profile and opened in the report sheet.
                                        ActionButton("Расчётный лист", { sheet = salaryReport(snapshot, technician, month, store.companyProfile()) }, Modifier.weight(1f), false)
                                    }
                                }
                            }
                        }
                        // Payout records for the period follow the technician cards.
                        financeTransactions(snapshot, month, FinanceKind.Salary, open)
                    }
                }
            }
            // Picks the kind for the floating create button; Overview, Received and Completed get
            // none, and the Unpaid page creates a payment with no client preset.
            val kind = when (page) {
                FinancePage.Expenses -> FinanceKind.Expense
                FinancePage.Salary -> FinanceKind.Salary
                FinancePage.Income, FinancePage.Unpaid -> FinanceKind.Income
                else -> null
            }
            kind?.let { CreateButton(if (it == FinanceKind.Expense) "Расход" else if (it == FinanceKind.Salary) "Выплата" else "Оплата", { create(it) }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp)) }
        }
    }

    if (choosingPage) {
        AppSheet(
            onDismiss = { choosingPage = false },
            dismissButton = { TextButton({ choosingPage = false }) { Text("Закрыть") } },
            title = { Text("Раздел") },
        ) {
            // Choosing an option switches the page and closes the chooser in one step.
            Column { pages.forEach { item -> OptionRow(item.title, item == page) { page = item; choosingPage = false } } }
        }
    }
    // Saving both closes the sheet and bumps revision; dismissing only closes it.
    draft?.let { current ->
        FinanceTransactionSheet(store, snapshot, current, technicians, { draft = null }) { draft = null; revision++ }
    }
    // Closing the directory bumps revision, so renamed categories show in the expense records read
    // again.
    if (categoriesVisible) ExpenseCategoryPicker(store, null, { categoriesVisible = false; revision++ })
    sheet?.let { report ->
        AppSheet(
            onDismiss = { sheet = null },
            // Printing is offered only where the platform supplies a print service.
            confirmButton = { services.print?.let { print -> TextButton({ print.salaryReport(report) }) { Text("Печать") } } },
            dismissButton = { TextButton({ sheet = null }) { Text("Закрыть") } },
            title = { Text(report.title) },
        ) {
            // The salary sheet reuses the report line layout for its rows.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { report.rows.forEach { FinanceReportLine(it) } }
        }
    }
}

/**
 * Heading rows render bold with extra top padding, and an amount shows only when it is non-null
 * and not blank.
 */
@Composable
private fun FinanceReportLine(row: FinanceReportRow) {
    val weight = if (row.heading) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(top = if (row.heading) 6.dp else 0.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(row.text, Modifier.weight(1f), color = palette().text, fontSize = if (largeUi) 16.sp else 14.sp, fontWeight = weight)
        row.amount?.takeIf { it.isNotBlank() }?.let { Text(it, color = palette().text, fontSize = if (largeUi) 16.sp else 14.sp, fontWeight = weight) }
    }
}

/**
 * Lists orders under a header with their count and total sum, then one card per order, or an empty
 * state.
 */
private fun LazyListScope.financeOrders(orders: List<FinanceOrder>, date: (FinanceOrder) -> String) {
    item(key = "orders") { SectionLabel("${financeOrderCount(orders.size).uppercase()} · ${formatFinanceAmount(orders.sumOf { it.totalMinor })}") }
    items(orders, key = { "order:${it.id}" }) { order ->
        AppCard {
            ListContentRow(
                "Наряд №${order.number} · ${order.clientName}",
                listOf(order.patientName, financeDateLabel(date(order)), order.paymentStatus).filter { it.isNotBlank() }.joinToString(" · "),
                formatFinanceAmount(order.totalMinor),
            )
        }
    }
    // The empty state is added after the header, so the header with a zero total still shows.
    if (orders.isEmpty()) item(key = "empty") { EmptyState("Нарядов нет", "За этот период нарядов нет") }
}

/**
 * Lists the period's transactions of one kind; list keys include the kind so the total and empty
 * items stay unique on pages that mix these items with other cards.
 */
private fun LazyListScope.financeTransactions(snapshot: FinanceSnapshot, month: FinanceMonth, kind: FinanceKind, onOpen: (FinanceTransaction) -> Unit) {
    val rows = snapshot.transactions.filter { it.kind == kind && month.contains(it.date) }
    item(key = "total:$kind") { SectionLabel("ИТОГО ЗА ПЕРИОД · ${formatFinanceAmount(rows.sumOf { it.amountMinor })}") }
    items(rows, key = { "transaction:${it.id}" }) { row ->
        AppCard(onClick = { onOpen(row) }) {
            // Expenses are titled by category and show the counterparty in the subtitle; payments
            // and payouts are titled by party.
            ListContentRow(
                if (kind == FinanceKind.Expense) row.category else row.partyName,
                listOf(financeDateLabel(row.date), if (kind == FinanceKind.Expense) row.partyName else "", row.notes).filter { it.isNotBlank() }.joinToString(" · "),
                formatFinanceAmount(row.amountMinor),
            )
            // Each allocation shows where this record was counted, one hint line per allocation.
            row.allocations.forEach { HintText("Зачтено: ${it.label} · ${formatFinanceAmount(it.amountMinor)}") }
        }
    }
    if (rows.isEmpty()) item(key = "empty:$kind") { EmptyState("Записей нет", "За этот период записей нет") }
}

/** Запись оплаты клиента, расхода или выплаты зарплаты: новая (id = null) или открытая для правки и удаления. */
@Composable
private fun FinanceTransactionSheet(
    store: ClientStore,
    snapshot: FinanceSnapshot,
    initial: FinanceTransactionDraft,
    technicians: List<Technician>,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The form fields are copied from the draft once, when the sheet first appears.
    var date by remember { mutableStateOf(initial.date) }
    // A zero amount opens as an empty field; any spaces in the formatted number are stripped,
    // since CurrencyGrouping draws the grouping on screen.
    var amount by remember { mutableStateOf(if (initial.amountMinor > 0L) financeAmountNumber(initial.amountMinor).replace(" ", "") else "") }
    var category by remember { mutableStateOf(initial.category) }
    var notes by remember { mutableStateOf(initial.notes) }
    var clientId by remember { mutableStateOf(initial.clientId) }
    var supplierId by remember { mutableStateOf(initial.supplierId) }
    var technicianId by remember { mutableStateOf(initial.technicianId) }
    var picking by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Clients and counterparties are read once per store for the pickers and the party name.
    val clients = remember(store) { store.list() }
    val counterparties = remember(store) { store.counterparties() }
    val kind = initial.kind
    val editing = initial.id
    // Income and salary keep their client or technician once recorded; an expense may change its counterparty.
    val partyLocked = editing != null && kind != FinanceKind.Expense
    // Finds the party's display name: technician for salary, supplier when supplierId is set,
    // otherwise client; the result is null when the id is unset or not found.
    val party = when {
        kind == FinanceKind.Salary -> technicians.firstOrNull { it.id == technicianId }?.name
        supplierId != null -> counterparties.firstOrNull { it.type == CounterpartyType.Supplier && it.id == supplierId }?.name
        else -> clients.firstOrNull { it.id == clientId }?.name
    }
    AppSheet(
        onDismiss = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton({
                // An unparsable amount only shows an error, and saving stays off, so the form
                // remains editable.
                val minor = parseFinanceAmount(amount)
                if (minor == null) {
                    error = "Укажите сумму, например 1 500,50"
                    return@TextButton
                }
                saving = true
                error = null
                // Copying the draft keeps its id and kind, so an edit updates the same record; the
                // callback clears saving and either closes through onSaved or shows the store's
                // message.
                store.saveFinanceTransaction(initial.copy(date = date, amountMinor = minor, category = category, notes = notes, clientId = clientId, technicianId = technicianId, supplierId = supplierId)) { result ->
                    saving = false
                    result.onSuccess { onSaved() }.onFailure { error = it.message ?: "Не удалось сохранить запись" }
                }
            }, enabled = !saving) { Text(if (saving) "Сохранение…" else "Сохранить") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving) { Text("Отмена") } },
        title = { Text(if (editing == null) kind.title else "${kind.title} · ${financeDateLabel(initial.date)}") },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (kind) {
                // Pickers are disabled while saving and, for a recorded payment or payout, once
                // the party is locked.
                FinanceKind.Income -> SelectionField("Клиент", party.orEmpty(), !saving && !partyLocked) { picking = "client" }
                FinanceKind.Salary -> {
                    SelectionField("Техник", party.orEmpty(), !saving && !partyLocked) { picking = "technician" }
                    // Shows the technician's balance as soon as one is chosen.
                    technicianId?.let { HintText("К выплате: ${formatFinanceAmount(snapshot.salaryBalance(it))}") }
                }
                FinanceKind.Expense -> {
                    SelectionField("Статья затрат", category, !saving) { picking = "category" }
                    SelectionField("Контрагент", party ?: "Без контрагента", !saving) { picking = "counterparty" }
                }
            }
            OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Дата") }, placeholder = { Text("ДД.ММ.ГГГГ") }, singleLine = true, colors = fieldColors())
            // Input is passed through ungroupMoneyInput before it is stored, so the state holds
            // the amount without grouping and parseFinanceAmount reads that text.
            OutlinedTextField(
                amount, { amount = ungroupMoneyInput(it) }, Modifier.fillMaxWidth(), enabled = !saving,
                label = { Text("Сумма") }, suffix = { Text(activeCurrencySymbol()) }, singleLine = true,
                visualTransformation = CurrencyGrouping, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), colors = fieldColors(),
            )
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Комментарий") }, colors = fieldColors())
            if (kind == FinanceKind.Income) HintText("Оплата зачитывается в долг по завершённым нарядам, начиная со старых; остаток станет авансом.")
            error?.let { NoticeBox(it, isError = true) }
            // Only an existing record offers deletion, and it first asks for confirmation.
            if (editing != null) TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !saving) { Text("Удалить запись", color = palette().error) }
        }
    }
    when (picking) {
        "client" -> PickerScreen("Клиент", { picking = null }, "Поиск") { query ->
            val shown = clients.filter { it.isActive && matchesSearch(query, it.name, it.legalName) }
            items(shown, key = { it.id }) { client -> AppCard(onClick = { clientId = client.id; picking = null }) { ListContentRow(client.name) } }
            if (shown.isEmpty()) pickerEmpty(this, "Клиенты не найдены")
        }
        "technician" -> PickerScreen("Техник", { picking = null }, null) {
            // Only working technicians are offered, each with their current balance.
            items(technicians.filter { it.isWorking }, key = { it.id }) { technician ->
                AppCard(onClick = { technicianId = technician.id; picking = null }) {
                    ListContentRow(technician.name, technician.role.ifBlank { null }, formatFinanceAmount(snapshot.salaryBalance(technician.id)))
                }
            }
        }
        "counterparty" -> PickerScreen("Контрагент", { picking = null }, "Поиск") { query ->
            item(key = "none") { AppCard(onClick = { clientId = null; supplierId = null; picking = null }) { ListContentRow("Без контрагента") } }
            // Picking a row sets one id and clears the other, so at most one of clientId and
            // supplierId is set; keys include the type because a client and a supplier may share
            // an id.
            items(counterparties.filter { matchesSearch(query, it.name) }, key = { "${it.type}:${it.id}" }) { row ->
                AppCard(onClick = {
                    clientId = row.id.takeIf { row.type == CounterpartyType.Client }
                    supplierId = row.id.takeIf { row.type == CounterpartyType.Supplier }
                    picking = null
                }) { ListContentRow(row.name, row.type.title) }
            }
        }
        "category" -> ExpenseCategoryPicker(store, { category = it; picking = null }, { picking = null })
    }
    if (confirmDelete && editing != null) {
        // Allocations are read from the stored transaction, not the draft, to list what deletion
        // releases.
        val released = snapshot.transactions.firstOrNull { it.id == editing }?.allocations.orEmpty()
        AppSheet(
            onDismiss = { if (!saving) confirmDelete = false },
            confirmButton = {
                TextButton({
                    saving = true
                    // Whatever the result, the confirmation closes; success closes the whole sheet
                    // and bumps revision, and failure shows its message in the form.
                    store.deleteFinanceTransaction(editing) { result ->
                        saving = false
                        confirmDelete = false
                        result.onSuccess { onSaved() }.onFailure { error = it.message ?: "Не удалось удалить запись" }
                    }
                }, enabled = !saving) { Text("Удалить", color = palette().error) }
            },
            dismissButton = { TextButton({ confirmDelete = false }, enabled = !saving) { Text("Отмена") } },
            title = { Text("Удалить запись?") },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${kind.title} на ${formatFinanceAmount(initial.amountMinor)} будет удалена.")
                // Released allocations leave the orders or accruals unpaid again; the party's other payments may cover them.
                released.forEach { HintText("Снимется зачёт: ${it.label} · ${formatFinanceAmount(it.amountMinor)}") }
            }
        }
    }
}

/** Статьи затрат: выбор для расхода ([onPick]) или, без него, справочник с добавлением и переименованием. */
@Composable
private fun ExpenseCategoryPicker(store: ClientStore, onPick: ((String) -> Unit)?, onDismiss: () -> Unit) {
    // A local revision reloads the category list after each successful save.
    var revision by remember { mutableStateOf(0) }
    val categories = remember(store, revision) { store.expenseCategories() }
    var editing by remember { mutableStateOf<ExpenseCategory?>(null) }
    var creating by remember { mutableStateOf(false) }
    PickerScreen("Статьи затрат", onDismiss, "Поиск") { query ->
        pickerCreate(this, "Новая статья") { creating = true }
        val shown = categories.filter { matchesSearch(query, it.name) }
        items(shown, key = { it.id }) { category ->
            AppCard(onClick = { if (onPick != null) onPick(category.name) else editing = category }) { ListContentRow(category.name) }
        }
        if (shown.isEmpty()) pickerEmpty(this, "Статьи не найдены")
    }
    if (creating || editing != null) {
        val category = editing
        // Keyed on the edited category, so switching between categories or to a new one resets the
        // name field.
        var name by remember(category) { mutableStateOf(category?.name.orEmpty()) }
        var saving by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        // Clears both the create and edit flags, which hides the editor.
        val close = { creating = false; editing = null }
        AppSheet(
            onDismiss = { if (!saving) close() },
            confirmButton = {
                TextButton({
                    saving = true
                    error = null
                    // A null id creates a new category; the name is sent as typed, and Save stays
                    // disabled while it is blank or a save is running.
                    store.saveExpenseCategory(category?.id, name) { result ->
                        saving = false
                        result.onSuccess {
                            close()
                            revision++
                            // A category added while choosing one for an expense is chosen at once.
                            if (category == null) onPick?.invoke(name.trim())
                        }.onFailure { error = it.message ?: "Не удалось сохранить статью" }
                    }
                }, enabled = !saving && name.isNotBlank()) { Text(if (category == null) "Добавить" else "Сохранить") }
            },
            dismissButton = { TextButton(close, enabled = !saving) { Text("Отмена") } },
            title = { Text(if (category == null) "Новая статья" else "Статья затрат") },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text("Название") }, singleLine = true, colors = fieldColors())
                if (category != null) HintText("Новое название отразится и в записанных расходах этой статьи.")
                error?.let { NoticeBox(it, isError = true) }
            }
        }
    }
}
