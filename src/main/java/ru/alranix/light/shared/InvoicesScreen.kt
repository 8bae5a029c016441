/*
 * Two Compose screens for invoices: a form that edits a local copy of the store's invoice
 * numbering settings and saves it through a store callback, and a per-client screen that lists
 * saved invoices and opens one for paying, resending, printing or deleting. The client screen
 * swaps itself for the invoice creation screen while creating, and returns to the list when that
 * screen finishes. Each screen keeps a busy flag that disables its controls while a store or
 * service callback is pending. On the client screen, a revision counter bumped after create, pay
 * and delete makes the invoice list reload from the store.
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
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InvoiceSettingsScreen(store: ClientStore) {
    // Keyed on store, so a different store reloads the settings; edits stay local until Save is
    // pressed.
    var settings by remember(store) { mutableStateOf(store.invoiceSettings()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Text("Счёт", color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    SectionCard("Номер счёта", AppIcons.finance) {
        // Each edit clears the previous message so an old "saved" or error notice does not stay
        // beside changed values.
        SwitchRow("Номер счёта обязательный", settings.numberRequired, !busy, onCheckedChange = {
            settings = settings.copy(numberRequired = it)
            message = null
        })
        // The numbering mode is only offered when a number is required, but perClient keeps its
        // value while hidden and is saved with it.
        if (settings.numberRequired) {
            // Each pair maps a perClient value to its label; a row is selected when its value
            // equals settings.perClient.
            listOf(false to "Единая нумерация счетов", true to "Номер для каждого клиента").forEach { (value, label) ->
                OptionRow(label, settings.perClient == value, !busy, { settings = settings.copy(perClient = value); message = null })
            }
            HintText(if (settings.perClient) "Для каждого клиента: ID\\1, ID\\2…" else "Для всех клиентов: 1, 2, 3…")
        }
        // busy is set before the call and cleared in the callback; a failure whose exception has a
        // null message leaves message null, so no notice appears.
        ActionButton("Сохранить", { busy = true; store.saveInvoiceSettings(settings) { result -> busy = false; message = result.fold({ "Настройки сохранены" }, { it.message }) } }, Modifier.fillMaxWidth(), enabled = !busy)
        // Any text other than the success string, including failure messages, is shown with error
        // styling.
        message?.let { NoticeBox(it, it != "Настройки сохранены") }
    }
}

@Composable
fun ClientInvoicesScreen(store: ClientStore, client: Client, onBack: () -> Unit) {
    // Part of the remember key on the invoices list, so incrementing it forces store.invoices to
    // be read again.
    var revision by remember { mutableStateOf(0) }
    // Keyed on store and client id, so switching client drops out of creation mode.
    var creating by remember(store, client.id) { mutableStateOf(false) }
    // The list is read during composition, but only when store, client id or revision change.
    val invoices = remember(store, client.id, revision) { store.invoices(client.id) }
    // Only the id is kept; selected is looked up in the current list, so if a reload no longer
    // contains it the screen falls back to the list.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    val selected = invoices.firstOrNull { it.id == selectedId }
    var busy by remember { mutableStateOf(false) }
    var confirmPayment by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val services = LocalAppServices.current
    // While creating, the creation screen replaces this one, and the early return also skips this
    // screen's back handler; finishing bumps revision so the new invoice appears.
    if (creating) {
        ClientInvoiceScreen(store, client, "Счета") { creating = false; revision++ }
        return
    }
    // Closes the opened invoice first, then leaves the screen; ignored while an operation runs.
    fun back() { if (!busy) if (selectedId != null) { selectedId = null; error = null } else onBack() }
    // System back and dialog dismissal share back(), so both close an open invoice before leaving.
    PlatformBackHandler(enabled = true, onBack = ::back)
    FullScreenDialog(::back) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().safeNavigationBarsPadding(), color = palette().bg) {
            Column(Modifier.fillMaxSize().padding(20.dp), Arrangement.spacedBy(12.dp)) {
                BackLink(if (selected == null) "К клиенту" else "Счета", ::back, enabled = !busy)
                AppTopBar(selected?.label ?: "Счета", client.name)
                error?.let { NoticeBox(it, true) }
                if (selected == null) {
                    ActionButton("Создать счёт", { error = null; creating = true }, Modifier.fillMaxWidth(), enabled = !busy)
                    // partition keeps the store's order inside each group.
                    val (paid, unpaid) = invoices.partition { it.paid }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Unpaid invoices come first; an empty group gets no header at all.
                        listOf("Не оплачены" to unpaid, "Оплачены" to paid).forEach { (title, list) ->
                            if (list.isNotEmpty()) {
                                // Headers are keyed by title and invoices by id, so the two kinds
                                // of keys cannot clash.
                                item(key = title) { SectionLabel("${title.uppercase()} · ${list.size}") }
                                items(list, key = { it.id }) { invoice ->
                                    InvoiceCard(invoice) {
                                        selectedId = invoice.id
                                        error = null
                                    }
                                }
                            }
                        }
                        // The empty state shows only when there are no invoices in either group.
                        if (invoices.isEmpty()) item {
                            EmptyState("Счетов пока нет", "Создайте счёт из набора товаров, затрат и услуг")
                        }
                    }
                } else {
                    // A local val so the non-null selected can be used without repeated null
                    // checks.
                    val invoice = selected
                    AppCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(invoice.data.date, Modifier.weight(1f), color = muted)
                            StatusChip(if (invoice.paid) "Оплачено" else "Отправлено", if (invoice.paid) ChipKind.Done else ChipKind.Plain)
                        }
                        Text(formatFinanceAmount(invoice.amountMinor), color = navy, fontSize = if (largeUi) 26.sp else 24.sp, fontWeight = FontWeight.Bold)
                        // The payable amount is shown next to the total only while the invoice is
                        // unpaid.
                        if (!invoice.paid) Text("К оплате сейчас: ${formatFinanceAmount(invoice.payableMinor)}", color = muted, fontSize = 13.sp)
                    }
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(invoice.data.orders, key = { it.id }) { order ->
                            AppCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(order.number, Modifier.weight(1f), color = palette().muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    Text(formatFinanceAmount(order.remainingMinor), color = navy, fontWeight = FontWeight.Bold)
                                }
                                // A blank patient name falls back to a label built from the
                                // order's creation date.
                                Text(order.patientName.ifBlank { "Приём ${financeDateLabel(order.createdDate)}" }, color = palette().text, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    if (!invoice.paid) ActionButton("Оплатить", { confirmPayment = true }, Modifier.fillMaxWidth(), enabled = !busy)
                    ActionButton("Отправить счёт повторно", {
                        busy = true
                        // On success the error is cleared; on failure it becomes the exception
                        // message.
                        services.shareInvoice(invoice.data) { result -> busy = false; error = result.exceptionOrNull()?.message }
                    }, Modifier.fillMaxWidth(), false, enabled = !busy)
                    // Printing appears only when the platform supplies a print service, and it
                    // does not set busy.
                    services.print?.let { print ->
                        ActionButton("Печать", { print.invoice(invoice.data) }, Modifier.fillMaxWidth(), false, enabled = !busy)
                    }
                    // Deletion is offered only for unpaid invoices.
                    if (!invoice.paid) TextButton({ confirmDelete = true }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Удалить счёт", color = palette().error) }
                }
            }
        }
        // Requires selected too, so the sheet disappears if a reload no longer contains the
        // invoice.
        if (confirmPayment && selected != null) {
            val invoice = selected
            // Dismissing is ignored while the payment runs, so the sheet stays until the callback
            // answers.
            AppSheet(
                { if (!busy) confirmPayment = false },
                confirmButton = {
                    TextButton({
                        busy = true
                        store.payInvoice(invoice.id) { result ->
                            busy = false
                            confirmPayment = false
                            error = result.exceptionOrNull()?.message
                            // Bumped after both success and failure; the invoice stays open, so
                            // after a successful payment the detail view reloads showing it as
                            // paid.
                            revision++
                        }
                    }, enabled = !busy) { Text("Оплатить") }
                },
                dismissButton = {
                    TextButton({ confirmPayment = false }, enabled = !busy) { Text("Отмена") }
                },
                title = { Text("Оплатить счёт?") },
                content = { Text("Записать доход ${formatFinanceAmount(invoice.payableMinor)} и оплатить наряды этого счёта?") },
            )
        }
        if (confirmDelete && selected != null) {
            val invoice = selected
            AppSheet(
                { if (!busy) confirmDelete = false },
                confirmButton = {
                    TextButton({
                        busy = true
                        store.deleteInvoice(invoice.id) { result ->
                            busy = false
                            confirmDelete = false
                            error = result.exceptionOrNull()?.message
                            // Only a successful delete returns to the list; after a failure the
                            // invoice stays open with the error shown.
                            if (result.isSuccess) selectedId = null
                            revision++
                        }
                    }, enabled = !busy) { Text("Удалить", color = palette().error) }
                },
                dismissButton = {
                    TextButton({ confirmDelete = false }, enabled = !busy) { Text("Отмена") }
                },
                title = { Text("Удалить счёт?") },
                content = { Text("${invoice.label} будет удалён. Наряды и внесённые оплаты сохранятся.") },
            )
        }
    }
}

/** Карточка счёта в списке: номер или дата, сумма и отметка об оплате. */
@Composable
private fun InvoiceCard(invoice: SavedInvoice, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(invoice.label, Modifier.weight(1f), color = palette().text, fontWeight = FontWeight.SemiBold)
            StatusChip(if (invoice.paid) "Оплачено" else "Отправлено", if (invoice.paid) ChipKind.Done else ChipKind.Plain)
        }
        // The date is followed by the order count, formatted by financeOrderCount.
        Text("${invoice.data.date} · ${financeOrderCount(invoice.data.orders.size)}", color = muted, fontSize = 13.sp)
        Text(formatFinanceAmount(invoice.amountMinor), color = navy, fontWeight = FontWeight.Bold)
    }
}
