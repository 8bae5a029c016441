/*
 * Builds three searchable picker dialogs for a work order: clients, priced services and
 * operations. Each passes a title, a dismiss callback and a search hint to PickerScreen, then
 * fills its list from the current query. The query is matched with matchesSearch, matching rows
 * may be grouped under headers, and the list always ends with a create entry that calls onCreate.
 * Private PickerRow overloads draw each row and hand the tapped item to onSelect.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

@Composable
fun WorkOrderClientPickerDialog(
    clients: List<Client>,
    onSelect: (Client) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit
) = PickerScreen("Клиент", onDismiss, "Название, телефон или email") { query ->
    val filtered = clients.filter { matchesSearch(query, it.name, it.phone, it.email) }.sortedBy { it.name.lowercase() }
    // Favorites come first under their own header, and both groups keep the name order because
    // filtering preserves order.
    val favorites = filtered.filter { it.isFavorite }
    val regular = filtered.filterNot { it.isFavorite }
    // The empty message tells an empty client list apart from a query with no match, and the
    // create entry is still shown after it.
    if (filtered.isEmpty()) pickerEmpty(this, if (clients.isEmpty()) "Клиентов пока нет." else "Ничего не найдено.")
    if (favorites.isNotEmpty()) pickerHeader(this, "Избранные")
    items(favorites) { client -> PickerRow(client, onSelect) }
    // This header appears only when both groups have rows, so a list with no favorites has no
    // headers at all.
    if (favorites.isNotEmpty() && regular.isNotEmpty()) pickerHeader(this, "Все клиенты")
    items(regular) { client -> PickerRow(client, onSelect) }
    pickerCreate(this, "Создать нового клиента", onCreate)
}

@Composable
fun WorkOrderServicePickerDialog(
    store: ClientStore,
    prices: List<ClientPrice>,
    useSections: Boolean,
    onSelect: (ClientPrice) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit
) {
    // When useSections is false, the catalog and sections stay empty and are never read.
    val catalog = if (useSections) store.priceServices(true).associateBy { it.id } else emptyMap()
    val sections = if (useSections) store.priceSections() else emptyList()
    PickerScreen("Услуга", onDismiss, "Название услуги") { query ->
        val filtered = prices.filter { it.isActiveForClient && matchesSearch(query, it.name) }
        if (filtered.isEmpty()) pickerEmpty(this, if (query.isBlank()) "В прайсе нет доступных для клиента услуг." else "Ничего не найдено.")
        // A price is put in a section through its priceItemId in the catalog. A price whose item
        // is missing from the catalog also falls into "Без раздела".
        val groups = if (useSections) sections.map { section -> section.name to filtered.filter { catalog[it.priceItemId]?.sectionId == section.id } } + ("Без раздела" to filtered.filter { catalog[it.priceItemId]?.sectionId == null }) else listOf("" to filtered)
        // Empty groups are dropped so that no header is shown without rows, and an empty title
        // means the single group that has no header.
        groups.filter { it.second.isNotEmpty() }.forEach { (title, items) ->
            if (title.isNotEmpty()) pickerHeader(this, title)
            items(items) { price -> PickerRow(price, onSelect) }
        }
        pickerCreate(this, "Создать новую услугу", onCreate)
    }
}

@Composable
fun WorkOrderOperationPickerDialog(
    operations: List<Operation>,
    sections: List<OperationSection> = emptyList(),
    onSelect: (Operation) -> Unit,
    onCreate: () -> Unit,
    onDismiss: () -> Unit
) = PickerScreen("Операция", onDismiss, "Название операции") { query ->
    val filtered = operations.filter { matchesSearch(query, it.name) }
    // Here the sections come from the caller, and an empty list gives one untitled group.
    if (filtered.isEmpty()) pickerEmpty(this, if (operations.isEmpty()) "Операций пока нет." else "Ничего не найдено.")
    (if (sections.isEmpty()) listOf("" to filtered) else sections.map { section -> section.name to filtered.filter { it.sectionId == section.id } } + ("Без раздела" to filtered.filter { it.sectionId == null })).filter { it.second.isNotEmpty() }.forEach { (title, items) ->
        if (title.isNotEmpty()) pickerHeader(this, title)
        items(items) { operation -> PickerRow(operation, onSelect) }
    }
    pickerCreate(this, "Создать новую операцию", onCreate)
}

@Composable
private fun PickerRow(client: Client, onSelect: (Client) -> Unit) = AppCard(onClick = { onSelect(client) }) {
    // Blank contacts are dropped, and if both are blank the subtitle is null rather than an empty
    // string.
    ListContentRow(client.name, listOf(client.phone, client.email).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null })
}

@Composable
private fun PickerRow(price: ClientPrice, onSelect: (ClientPrice) -> Unit) = AppCard(onClick = { onSelect(price) }) {
    // The amount is formatted from minor units, and the row has no subtitle.
    ListContentRow(price.name, null, formatFinanceAmount(price.priceMinor))
}

@Composable
private fun PickerRow(operation: Operation, onSelect: (Operation) -> Unit) = AppCard(onClick = { onSelect(operation) }) {
    ListContentRow(operation.name, null, formatFinanceAmount(operation.priceMinor))
}
