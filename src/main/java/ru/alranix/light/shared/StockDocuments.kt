/*
 * Lists stock documents (receipts and write-offs with lines), edits a document's header, lines and
 * status, and deletes a document. StockDocumentsTab filters the list by status and hands a chosen
 * or newly created document id to onOpen. StockDocumentScreen then loads that id and makes every
 * change through a ClientStore call that reports back through a Result callback. Each screen keys
 * its remembered store reads on a revision counter, so bumping the counter after a call re-reads
 * the data. One header sheet serves both paths: creating from the tab and editing from the screen.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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

/**
 * Work-order write-offs are titled by the work order number alone. Other documents join the type
 * label with " №number" and " from date", and drop each part when it is blank. A document numbered
 * 12 with no date therefore reads as its type label followed by " №12".
 */
internal fun StockDocument.title(): String =
    if (isOrderDocument) "Списание по наряду №$workOrderNumber"
    else type.label + docNumber.takeIf { it.isNotBlank() }?.let { " №$it" }.orEmpty() + docDate.takeIf { it.isNotBlank() }?.let { " от $it" }.orEmpty()

@Composable
internal fun ColumnScope.StockDocumentsTab(store: ClientStore, onOpen: (Long) -> Unit) {
    // Null means no status filter; the chooser below shows it as the "all" option.
    var status by remember { mutableStateOf<StockDocumentStatus?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Re-read from the store whenever the status filter changes.
    val documents = remember(store, status) { store.stockDocuments(status) }
    // The options are the status db codes plus the "all" sentinel. The sentinel maps back to a
    // null filter, and every other code goes through StockDocumentStatus.of.
    ChoiceField(
        "Статус", status?.db ?: "all", listOf("all") + StockDocumentStatus.entries.map { it.db },
        optionTitle = { if (it == "all") "Все документы" else StockDocumentStatus.of(it).label },
    ) { status = if (it == "all") null else StockDocumentStatus.of(it) }
    Box(Modifier.weight(1f)) {
        // The bottom padding keeps the last card clear of the create button that floats over the
        // list.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(documents, key = { it.id }) { document ->
                AppCard(onClick = { onOpen(document.id) }) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(document.title(), Modifier.weight(1f), color = palette().text, fontWeight = FontWeight.SemiBold)
                        StatusChip(document.status.label, stockStatusChip(document.status))
                    }
                    // Supplier, line count and total are joined with " · ". Blank parts, such as a
                    // missing supplier or a null total, are filtered out first, so no empty
                    // separators appear.
                    HintText(
                        listOf(document.supplierName, "Позиций: ${document.items.size}", document.getTotalMinor()?.let { formatFinanceAmount(it) }.orEmpty())
                            .filter { it.isNotBlank() }.joinToString(" · "),
                    )
                }
            }
            if (documents.isEmpty()) item { EmptyState("Документов нет", "Приходы и списания со строками появятся здесь") }
        }
        CreateButton("Документ", { creating = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
    }
    // After a new header is saved, the sheet closes and the new id is opened directly.
    if (creating) StockDocumentHeaderSheet(store, null, { creating = false }) { creating = false; onOpen(it) }
}

/**
 * The when covers every status, so adding a status needs a chip kind here.
 */
private fun stockStatusChip(status: StockDocumentStatus) = when (status) {
    StockDocumentStatus.New -> ChipKind.Plain
    StockDocumentStatus.Ordered -> ChipKind.Today
    StockDocumentStatus.Posted -> ChipKind.Done
}

/** Шапка документа: тип (только у нового), поставщик, номер, дата и комментарий. */
@Composable
private fun StockDocumentHeaderSheet(store: ClientStore, document: StockDocument?, onDismiss: () -> Unit, onSaved: (Long) -> Unit) {
    // Fields are seeded from the document when editing. A new document starts as a Purchase dated
    // with the current date text.
    var type by remember { mutableStateOf(document?.type ?: StockDocumentType.Purchase) }
    var supplierId by remember { mutableStateOf(document?.supplierId) }
    var number by remember { mutableStateOf(document?.docNumber.orEmpty()) }
    var date by remember { mutableStateOf(document?.docDate ?: currentDateText) }
    var comment by remember { mutableStateOf(document?.comment.orEmpty()) }
    // Only counterparties of Supplier type are offered.
    val suppliers = remember(store) { store.counterparties().filter { it.type == CounterpartyType.Supplier } }
    // The store gets the document id (null creates a document) and the sheet's completion
    // callback. The saved value is cast to the Long id that onSaved receives.
    StockSheet(
        if (document == null) "Новый документ" else "Документ", onDismiss,
        save = { store.saveStockDocument(document?.id, type, supplierId, number, date, comment, it) },
        onSaved = { onSaved(it as Long) },
    ) {
        // The type can be chosen only while creating; editing keeps the stored type.
        if (document == null) StockDocumentType.entries.forEach { OptionRow(it.label, type == it) { type = it } }
        // The empty string stands for no supplier. toLongOrNull turns it back into null, and its
        // option title falls back to the placeholder.
        ChoiceField(
            "Поставщик", supplierId?.toString().orEmpty(), listOf("") + suppliers.map { it.id.toString() }, placeholder = "Без поставщика",
            optionTitle = { id -> suppliers.firstOrNull { it.id.toString() == id }?.name ?: "Без поставщика" },
        ) { supplierId = it.toLongOrNull() }
        AppTextField(number, { number = it }, "Номер")
        AppTextField(date, { date = it }, "Дата")
        AppTextField(comment, { comment = it }, "Комментарий")
    }
}

/**
 * Документ со строками и статусом. Новый или заказанный документ правится; проведённый — только
 * возвращается в новые. Документ списания наряда ведётся автоматически: в нём можно убрать лишь
 * строку, добавленную вручную.
 */
@Composable
internal fun StockDocumentScreen(store: ClientStore, documentId: Long, onBack: () -> Unit) {
    // Bumped after every store call so the remembered document is read again.
    var revision by remember { mutableStateOf(0) }
    val document = remember(store, documentId, revision) { store.stockDocument(documentId) }
    var message by remember { mutableStateOf<String?>(null) }
    var editingHeader by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // The line being edited: an existing item, or a new one for the picked material (id 0).
    var line by remember { mutableStateOf<StockDocumentItem?>(null) }
    var removing by remember { mutableStateOf<StockDocumentItem?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // An unknown id shows only a header saying the document was not found.
    if (document == null) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { StockHeader("Документы", onBack, "Документ не найден") }
        return
    }
    // Only documents that are neither work-order write-offs nor posted accept line edits, header
    // edits and deletion.
    val editable = !document.isOrderDocument && !document.isPosted
    // Wraps a store call. It clears the old message, then on completion reloads the document. It
    // shows the failure's message, or a generic one when the failure has none; success leaves the
    // message null.
    fun run(call: ((Result<Unit>) -> Unit) -> Unit) {
        message = null
        call { result -> revision++; message = result.exceptionOrNull()?.let { it.message ?: "Не удалось выполнить" } }
    }
    fun status(status: StockDocumentStatus) = run { store.setStockDocumentStatus(document.id, status, it) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader("Документы", onBack, document.title(), "${document.type.label} · ${document.status.label}")
        val facts = listOf("Поставщик" to document.supplierName, "Комментарий" to document.comment).filter { it.second.isNotBlank() }
        if (facts.isNotEmpty()) AppCard { facts.forEach { (label, value) -> ListContentRow(value, label) } }
        message?.let { ErrorBox(it) { message = null } }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { SectionLabel("ПОЗИЦИИ") }
            items(document.items, key = { it.id }) { item ->
                val onClick = when {
                    editable -> { { line = item } }
                    document.isOrderDocument && !item.auto -> { { removing = item } }
                    else -> null
                }
                AppCard(onClick = onClick) {
                    ListContentRow(
                        item.materialName,
                        listOfNotNull(item.priceMinor?.let { "${formatFinanceAmount(it)} за ед." }, "по нормам".takeIf { item.auto }).joinToString(" · ").ifBlank { null },
                        stockAmount(item.quantity, item.unit),
                    )
                }
            }
            if (document.items.isEmpty()) item { HintText("Позиций пока нет") }
            // The total row appears only when getTotalMinor returns a value.
            document.getTotalMinor()?.let { total -> item { ListContentRow("Итого", null, formatFinanceAmount(total)) } }
        }
        if (editable) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionButton("Добавить позицию", { picking = true }, Modifier.weight(1f), primary = false)
                ActionButton("Изменить", { editingHeader = true }, Modifier.weight(1f), primary = false)
            }
        }
        // Status controls exist only for documents that are not work-order write-offs.
        if (!document.isOrderDocument) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when (document.status) {
                    // Only a new Purchase can be marked Ordered; a new document of another type
                    // shows just the post button.
                    StockDocumentStatus.New -> if (document.type == StockDocumentType.Purchase) {
                        ActionButton("Заказан", { status(StockDocumentStatus.Ordered) }, Modifier.weight(1f), primary = false)
                    }
                    StockDocumentStatus.Ordered -> ActionButton("В новые", { status(StockDocumentStatus.New) }, Modifier.weight(1f), primary = false)
                    // Undoing a posting returns the document to New, which makes it editable
                    // again.
                    StockDocumentStatus.Posted -> ActionButton("Отменить проведение", { status(StockDocumentStatus.New) }, Modifier.weight(1f), primary = false)
                }
                if (!document.isPosted) ActionButton("Провести", { status(StockDocumentStatus.Posted) }, Modifier.weight(1f))
            }
            if (editable) TextButton({ confirmDelete = true }, Modifier.fillMaxWidth()) { Text("Удалить документ", color = palette().error) }
        }
    }
    if (editingHeader) StockDocumentHeaderSheet(store, document, { editingHeader = false }) { editingHeader = false; revision++ }
    if (picking) {
        // Tapping a material creates a draft line with id 0, quantity 0 and no price. The line
        // sheet treats id 0 as a new line.
        val materials = remember(store) { store.stockMaterials() }
        PickerScreen("Материал", { picking = false }, "Поиск") { query ->
            val list = materials.filter { matchesSearch(query, it.name, it.article) }
            items(list, key = { it.id }) { m ->
                AppCard(onClick = { picking = false; line = StockDocumentItem(0, m.id, m.name, m.unit, 0.0, null, false, null) }) {
                    ListContentRow(m.name, m.article.ifBlank { null }, stockAmount(m.stock, m.unit))
                }
            }
            if (list.isEmpty()) pickerEmpty(this, "Материалы не найдены")
        }
    }
    line?.let { item ->
        val existing = item.id > 0
        // Both fields are keyed by the line, so opening another line resets them. A new line
        // starts with an empty quantity rather than 0.
        var quantity by remember(item) { mutableStateOf(if (existing) formatStockQuantity(item.quantity) else "") }
        // Spaces are stripped from the formatted amount, so the field holds plain number text that
        // parseFinanceAmount reads back.
        var price by remember(item) { mutableStateOf(item.priceMinor?.let { financeAmountNumber(it).replace(" ", "") }.orEmpty()) }
        val close = { line = null }
        StockSheet(item.materialName, close, save = {
            val cost = price.takeIf { p -> p.isNotBlank() }?.let { p -> parseFinanceAmount(p) ?: throw IllegalArgumentException("Укажите цену числом") }
            store.saveStockDocumentItem(document.id, item.id.takeIf { existing }, item.materialId, stockNumber(quantity, "количество"), cost, it)
        }, onSaved = { close(); revision++ }) {
            AppTextField(quantity, { quantity = it }, "Количество, ${item.unit.label}")
            AppTextField(price, { price = it }, "Цена за единицу")
            // The sheet closes first; the deletion result then reaches the screen's own message
            // box through run.
            if (existing) TextButton({ close(); run { store.deleteStockDocumentItem(document.id, item.id, it) } }, Modifier.fillMaxWidth()) {
                Text("Удалить позицию", color = palette().error)
            }
        }
    }
    removing?.let { item ->
        ConfirmDialog("Убрать «${item.materialName}» из списания наряда? Материал вернётся на склад.", {
            removing = null
            run { store.deleteStockDocumentItem(document.id, item.id, it) }
        }, { removing = null })
    }
    if (confirmDelete) {
        ConfirmDialog("Удалить документ «${document.title()}»?", {
            confirmDelete = false
            // Deletion does not go through run. On success the screen leaves via onBack, since
            // there is no document left to reload; on failure only the message is set.
            store.deleteStockDocument(document.id) { result ->
                result.onSuccess { onBack() }.onFailure { message = it.message ?: "Не удалось удалить документ" }
            }
        }, { confirmDelete = false })
    }
}
