/*
 * Two full-screen dialogs for one client: a read-only list of the client's income payments with a
 * total, and an invoice builder for orders that still owe money. The invoice screen reads a
 * finance snapshot from ClientStore, narrows it with invoiceEligibleOrders and keeps the checkbox
 * selection as a set of order ids in Compose state. Pressing Send re-reads a fresh snapshot, asks
 * the store to prepare an invoice, shares its data through app services and then marks it sent.
 * The prepared invoice is remembered, so a retry after a failed share or save reuses it instead of
 * preparing again, and while it exists the number field, checkboxes and select-all are locked.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ClientPaymentsScreen(
    store: ClientStore,
    client: Client,
    onBack: () -> Unit
) {
    // Computed once per store and client id, so payments recorded while the dialog is open do not
    // appear. Newest date comes first and ties go to the higher id, e.g. two payments on one date
    // with ids 7 and 9 show 9 first.
    val rows = remember(store, client.id) {
        store.financeSnapshot().transactions
            .filter { it.kind == FinanceKind.Income && it.clientId == client.id }
            .sortedWith(
                compareByDescending<FinanceTransaction> { it.date }
                    .thenByDescending { it.id }
            )
    }
    FullScreenDialog(onDismissRequest = onBack) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .safeNavigationBarsPadding(),
            color = palette().bg
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BackLink("К клиенту", onBack)
                AppTopBar("Оплаты", client.name)
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys are transaction ids, so Compose requires them to be unique within the
                    // list.
                    itemsIndexed(rows, key = { _, row -> row.id }) { index, row ->
                        PaymentRowContent(index, row)
                    }
                    // Added after the items, so it is the only entry exactly when there are no
                    // payments.
                    if (rows.isEmpty()) item { EmptyState("Оплаты", "Оплат по клиенту нет") }
                }
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Итого", modifier = Modifier.weight(1f), color = muted)
                        Text(
                            formatFinanceAmount(rows.sumOf { it.amountMinor }),
                            color = navy,
                            fontSize = if (largeUi) 20.sp else 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ClientInvoiceScreen(
    store: ClientStore,
    client: Client,
    backLabel: String = "К клиенту",
    onBack: () -> Unit
) {
    val services = LocalAppServices.current
    // The snapshot is taken when the dialog opens and stays fixed; only the Send handler reads
    // fresh data.
    val snapshot = remember(store, client.id) { store.financeSnapshot() }
    val rows = invoiceEligibleOrders(snapshot.orders, client.id)
    // Holds order ids, not rows; an id can stay selected after its order stops being eligible,
    // which the Send handler detects.
    var selected by remember { mutableStateOf(emptySet<Long>()) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var invoiceNumber by remember { mutableStateOf("") }
    val invoiceSettings = remember(store) { store.invoiceSettings() }
    // Подготовленный счёт (номер зарезервирован). Сохраняется, чтобы при повторной отправке
    // не занимать новый номер для тех же позиций.
    var prepared by remember { mutableStateOf<SavedInvoice?>(null) }
    // Back and outside dismissal are ignored while an invoice is being formed or shared.
    val dismiss = remember(onBack) { { if (!sending) onBack() } }

    // prepared is set before sharing so that any later failure leaves it in place for a retry. A
    // share failure clears sending and shows its message; a success goes on to markInvoiceSent,
    // and the dialog closes only if that save succeeds. A failure without a message sets error to
    // null, so no notice appears.
    fun send(invoice: SavedInvoice) {
        prepared = invoice
        services.shareInvoice(invoice.data) { sharing ->
            if (sharing.isFailure) {
                sending = false
                error = sharing.exceptionOrNull()?.message
            } else {
                store.markInvoiceSent(invoice.id) { saved ->
                    sending = false
                    error = saved.exceptionOrNull()?.message
                    if (saved.isSuccess) onBack()
                }
            }
        }
    }

    FullScreenDialog(onDismissRequest = dismiss) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .safeNavigationBarsPadding(),
            color = palette().bg
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                BackLink(backLabel, onBack, enabled = !sending)
                AppTopBar("Отправить счёт", client.name)
                // In this branch invoiceNumber is never edited, so its empty default is what gets
                // passed to InvoiceData.
                if (invoiceSettings.numberRequired) {
                    // Номер создаётся автоматически после сохранения — поле ввода не показываем.
                    HintText(
                        if (invoiceSettings.perClient) {
                            "Номер присвоится автоматически: ID клиента\\номер счёта"
                        } else {
                            "Номер присвоится автоматически по единой нумерации"
                        }
                    )
                } else {
                    // Locked once an invoice is prepared, because the retry path sends the saved
                    // invoice and would ignore a new number.
                    OutlinedTextField(
                        value = invoiceNumber,
                        onValueChange = { invoiceNumber = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Номер счёта") },
                        enabled = !sending && prepared == null,
                        colors = fieldColors()
                    )
                }
                ActionButton(
                    "Выбрать все сданные",
                    onClick = { selected = selected + rows.filter { it.completed }.map { it.id } },
                    modifier = Modifier.fillMaxWidth(),
                    primary = true,
                    enabled = !sending && prepared == null
                )
                HintText("Кнопка выбирает сданные наряды с долгом. Несданные можно выбрать вручную.")
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // partition keeps the order of rows, and the completed group is emitted first.
                    val (done, notDone) = rows.partition { it.completed }
                    for ((title, group) in listOf(
                        "Сданы, не оплачены" to done,
                        "Не сданы" to notDone
                    )) {
                        if (group.isNotEmpty()) {
                            // The header is keyed by its title string, which cannot collide with
                            // the Long order ids used for rows.
                            item(key = title) {
                                SectionLabel("${title.uppercase()} · ${group.size}")
                            }
                        }
                        items(group, key = { it.id }) { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Checkbox(
                                    checked = row.id in selected,
                                    onCheckedChange = { checked ->
                                        selected = if (checked) selected + row.id else selected - row.id
                                    },
                                    enabled = !sending && prepared == null,
                                    colors = checkboxColors()
                                )
                                ListContentRow(
                                    title = row.orderTitle,
                                    subtitle = "Приём ${financeDateLabel(row.createdDate)}",
                                    trailing = formatFinanceAmount(row.remainingMinor).removePrefix("−")
                                )
                            }
                        }
                    }
                    if (rows.isEmpty()) item { EmptyState("Счёт", "Клиент не должен оплатить") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Итого к оплате", modifier = Modifier.weight(1f), color = muted)
                    // Only selected ids that are still among the rows count. For example, a
                    // selection of {3, 5} with remaining 1500 and 2500 gives 4000.
                    val total = rows.filter { it.id in selected }.sumOf { it.remainingMinor }
                    Text(
                        formatFinanceAmount(total),
                        color = navy,
                        fontSize = if (largeUi) 20.sp else 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Nothing is shown while error is null.
                error?.let { NoticeBox(it, isError = true) }
                ActionButton(
                    if (sending) "Формирование…" else "Отправить",
                    onClick = {
                        sending = true
                        error = null
                        val fresh = store.financeSnapshot()
                        val checkedRows = invoiceEligibleOrders(fresh.orders, client.id)
                            .filter { it.id in selected }
                        if (checkedRows.size != selected.size) {
                            // Reached when some selected order is no longer eligible in the fresh
                            // snapshot, e.g. a selection of {3, 5} where only 3 still owes money
                            // gives 1 ≠ 2. Sending is then stopped rather than invoicing a changed
                            // set.
                            sending = false
                            error = "Состояние нарядов изменилось. Откройте счёт заново."
                            return@ActionButton
                        }
                        prepared?.let { existing ->
                            send(existing)
                            // The retry path skips the checks below and resends the stored
                            // invoice, so no new number is reserved for the same positions.
                            return@ActionButton
                        }
                        val linesByOrder = checkedRows.associate { row ->
                            row.id to
                                (store.workOrder(row.id)?.items
                                    ?: emptyList()).map {
                                    // Each checked order maps to the line items of its work order;
                                    // an order with no work order gets an empty line list.
                                    WorkOrderPdfLine(it.name, it.quantity, it.unitPriceMinor)
                                }
                        }
                        val data = InvoiceData(
                            store.companyProfile(),
                            client.name,
                            financeDateLabel(fresh.today),
                            checkedRows,
                            linesByOrder,
                            invoiceNumber.trim()
                        )
                        store.prepareInvoice(data) { prep ->
                            prep.onSuccess { send(it) }
                            // Only on failure: sending is cleared so the button becomes usable
                            // again and the message is shown.
                            prep.exceptionOrNull()?.let {
                                sending = false
                                error = it.message
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selected.isNotEmpty() && !sending
                )
            }
        }
    }
}

/** Наряды клиента, по которым ещё есть что оплатить (то же правило, что при подготовке счёта). */
fun invoiceEligibleOrders(orders: List<FinanceOrder>, clientId: Long): List<FinanceOrder> =
    orders.filter { it.clientId == clientId && it.remainingMinor > 0 }

/**
 * Blank parts are skipped, e.g. number 12 with a blank patient name gives "№ 12", and with a name
 * gives "№ 12 · name".
 */
private val FinanceOrder.orderTitle: String
    get() = listOf("№ $number", patientName).filter { it.isNotBlank() }.joinToString(" · ")

/** Строка оплаты: дата, сумма и примечание. */
@Composable
private fun PaymentRowContent(index: Int, row: FinanceTransaction) {
    // The amount is shown with whatever sign the formatter gives; blank notes produce no subtitle.
    AppCard {
        ListContentRow(
            title = financeDateLabel(row.date),
            subtitle = row.notes.ifBlank { null },
            trailing = formatFinanceAmount(row.amountMinor)
        )
    }
}
