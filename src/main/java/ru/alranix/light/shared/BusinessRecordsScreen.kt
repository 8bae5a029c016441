/*
 * Compose screens for browsing and editing the counterparties directory and for viewing one
 * order's change history. CounterpartiesScreen reads the full list from ClientStore, narrows it by
 * the selected type tab and the search text, and opens a sheet editor whose save and delete calls
 * go back to the store with result callbacks. A successful call bumps a local revision counter,
 * which reloads the remembered list. OrderHistoryScreen loads entries once per revision and order
 * id inside a full-screen dialog, turning a failed load into an error notice with a retry button.
 * Two private composables draw single rows as cards.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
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
fun CounterpartiesScreen(store: ClientStore, onBack: () -> Unit, refreshKey: Int = 0, onEditClient: ((Long) -> Unit)? = null) {
    // Each successful save or delete increments revision, and because it is a key of the
    // remembered list, store.counterparties() runs again; refreshKey lets the caller force the
    // same reload from outside.
    var revision by remember { mutableStateOf(0) }
    val rows = remember(revision, store, refreshKey) { store.counterparties() }
    var search by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Counterparty?>(null) }
    var showEditor by remember { mutableStateOf(false) }
    var selectedType by remember { mutableStateOf(CounterpartyType.Client) }
    // Filtering reruns on every recomposition over the cached rows. An empty search matches every
    // name, since contains("") is true, so only the type tab narrows the list then.
    val visible = rows.filter {
        it.type == selectedType && it.name.contains(search, ignoreCase = true)
    }
    Column(
        Modifier
            .fillMaxSize()
            .pageSwipes(selectedType, { selectedType = CounterpartyType.Client }, { selectedType = CounterpartyType.Supplier }),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("Справочники", onBack)
        Text("Контрагенты", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        // The segmented control works with the Russian labels, so the selection is mapped to and
        // from CounterpartyType by comparing against the clients label; any other value selects
        // Supplier.
        AppSegmented(
            listOf("Клиенты", "Поставщики"), if (selectedType == CounterpartyType.Client) "Клиенты" else "Поставщики",
            { value -> selectedType = if (value == "Клиенты") CounterpartyType.Client else CounterpartyType.Supplier },
        )
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
        Box(Modifier.weight(1f)) {
            // The 80dp bottom padding keeps the last row clear of the create button, which sits at
            // the bottom end of the same Box.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys join type and id, so a client and a supplier with the same numeric id still
                // get distinct list keys.
                items(visible, key = { "${it.type}:${it.id}" }) { row ->
                    CounterpartyItem(row, onEditClient) {
                        editing = row
                        showEditor = true
                    }
                }
                // The empty message depends on the search text: with text typed it reports no
                // matches, otherwise the tab itself has no entries.
                if (visible.isEmpty()) {
                    item { Text(if (search.isBlank()) "В этом разделе пока нет контрагентов" else "Ничего не найдено", color = muted) }
                }
            }
            // Setting editing to null before opening the sheet puts the editor in create mode; the
            // title, type choice and delete button all check whether editing is null.
            CreateButton("Контрагент", { editing = null; showEditor = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }

    if (showEditor) {
        val row = editing
        // This state exists only while the sheet is shown, because the block leaves composition
        // when showEditor is false, so reopening starts fresh. A new counterparty's type defaults
        // to the current tab.
        var draftName by remember(row) { mutableStateOf(row?.name.orEmpty()) }
        var draftType by remember(row) { mutableStateOf(row?.type ?: selectedType) }
        var saving by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var confirmDelete by remember(row) { mutableStateOf(false) }
        // Dismissing is ignored while a save or delete runs. The save button also needs a
        // non-blank name, and for a new entry editing?.id passes null as the id.
        AppSheet(
            onDismiss = { if (!saving) showEditor = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        saving = true
                        error = null
                        store.saveCounterparty(editing?.id, draftType, draftName) { value ->
                            saving = false
                            // On success the tab switches to the saved type so the entry is
                            // visible, the revision bump reloads the list, and the sheet closes.
                            // On failure the exception's message is shown; if that message is
                            // null, no notice appears.
                            value.onSuccess {
                                selectedType = draftType
                                revision += 1
                                showEditor = false
                            }.onFailure { error = it.message }
                        }
                    },
                    enabled = !saving && draftName.isNotBlank(),
                ) { Text(if (saving) "Сохранение…" else "Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { showEditor = false }, enabled = !saving) { Text("Отмена") }
            },
            title = { Text(if (editing == null) "Новый контрагент" else "Контрагент") },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = draftName,
                        onValueChange = { draftName = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving,
                        label = { Text("Название") },
                        colors = fieldColors(),
                    )
                    Text("Тип", color = muted, fontSize = 13.sp)
                    // The type can be chosen only when creating. For an existing entry draftType
                    // starts as its type and the options are disabled, so a save sends the
                    // original type.
                    CounterpartyType.entries.forEach { item ->
                        OptionRow(item.title, draftType == item, enabled = editing == null && !saving) { draftType = item }
                    }
                    if (editing?.type == CounterpartyType.Client) {
                        HintText("Связан с разделом «Клиенты». Изменение названия отразится и там.")
                    }
                    error?.let { NoticeBox(it, isError = true) }
                    // Delete appears only for an existing entry, and it opens a second
                    // confirmation sheet instead of deleting at once.
                    editing?.let { party ->
                        TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth(), enabled = !saving) { Text("Удалить") }
                        if (party.type == CounterpartyType.Client) {
                            HintText("Удалить можно только контрагента без заказ-нарядов, оплат и счетов.")
                        }
                    }
                }
            },
        )
        // A plain local val lets the null check below smart-cast party inside the lambdas, which
        // the delegated editing property cannot do.
        val party = editing
        if (confirmDelete && party != null) {
            AppSheet(
                onDismiss = { if (!saving) confirmDelete = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            saving = true
                            store.deleteCounterparty(party.id, party.type) { value ->
                                saving = false
                                // The confirmation closes whatever the outcome. A failure shows
                                // its error in the editor sheet that is still open, with a
                                // fallback text when the exception has no message.
                                confirmDelete = false
                                value.onSuccess {
                                    revision += 1
                                    showEditor = false
                                }.onFailure { error = it.message ?: "Не удалось удалить контрагента" }
                            }
                        },
                        enabled = !saving,
                    ) { Text("Удалить") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDelete = false }, enabled = !saving) { Text("Отмена") }
                },
                title = { Text("Удалить контрагента?") },
                content = { Text("«${party.name}» будет удалён из справочника.") },
            )
        }
    }
}

@Composable
fun OrderHistoryScreen(
    store: ClientStore,
    orderId: Long,
    number: String,
    onDismiss: () -> Unit,
) {
    var revision by remember { mutableStateOf(0) }
    // runCatching turns a thrown load into a failed Result so the dialog still renders. The load
    // runs during composition, and the retry button bumps revision to run it again.
    val loaded = remember(revision, store, orderId) { runCatching { store.orderHistory(orderId) } }
    FullScreenDialog(onDismiss) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().safeNavigationBarsPadding(), color = palette().bg) {
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BackLink("К наряду", onDismiss)
                Text("История наряда №$number", color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                HintText("Старые изменения статусов могли не сохраняться. Для прежних записей показаны только известные события. Отмена зачёта оплаты не означает возврат денег.")
                loaded.exceptionOrNull()?.let {
                    NoticeBox(it.message ?: "Не удалось загрузить историю", isError = true)
                    TextButton(onClick = { revision++ }) { Text("Обновить") }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // After a failure the list falls back to empty, so the empty-history text also
                    // appears under the error notice.
                    val entries = loaded.getOrDefault(emptyList())
                    items(entries, key = { it.id }) { OrderHistoryItem(it) }
                    if (entries.isEmpty()) {
                        item { Text("История пока пуста", color = muted) }
                    }
                }
            }
        }
    }
}

@Composable
private fun CounterpartyItem(row: Counterparty, onEditClient: ((Long) -> Unit)?, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        ListContentRow(row.name, row.type.title)
        // A client's own card is reachable only where the caller offers it.
        if (row.type == CounterpartyType.Client && onEditClient != null) {
            TextButton(onClick = { onEditClient(row.id) }) { Text("Карточка клиента") }
        }
    }
}

@Composable
private fun OrderHistoryItem(entry: OrderHistoryEntry) {
    AppCard {
        // The amount argument is null when the entry has none; otherwise amountMinor goes through
        // formatFinanceAmount.
        ListContentRow(entry.title, entry.date, entry.amountMinor?.let { formatFinanceAmount(it) })
        if (entry.detail.isNotBlank()) HintText(entry.detail)
    }
}
