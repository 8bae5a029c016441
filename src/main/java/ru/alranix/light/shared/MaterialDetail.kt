/*
 * Shows one stock material with its balance, its movement history and the actions that change it.
 * A revision counter keys the remembered material and movements, so any successful purchase,
 * write-off, adjustment, edit, archive toggle or row refresh reloads both from ClientStore. The
 * action buttons only set which bottom sheet is open. Each sheet's save calls a store method and,
 * on success, closes the sheet and bumps the revision. Errors from the archive toggle and from
 * movement rows land in one shared message state shown above the list.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Which sheet is open; a null action state means none.
 */
private enum class MaterialAction { Purchase, Consume, Adjust, Edit }

/** Карточка материала: остаток, приход, списание, корректировка, правка, архив и движения. */
@Composable
internal fun MaterialDetail(store: ClientStore, materialId: Long, onBack: () -> Unit, onOpenOrder: (Long) -> Unit) {
    var revision by remember { mutableStateOf(0) }
    // Archived materials are included so that an archived item still opens and can be returned
    // from the archive.
    val material = remember(store, materialId, revision) { store.stockMaterials(includeArchived = true).firstOrNull { it.id == materialId } }
    val movements = remember(store, materialId, revision) { store.stockMovements(materialId) }
    // Kept as a MutableState object rather than a delegated var, so the same holder can be passed
    // to every movement row, which writes its errors into it.
    val message = remember { mutableStateOf<String?>(null) }
    var action by remember { mutableStateOf<MaterialAction?>(null) }
    // One lambda for the whole screen, so the rows' remembered delete actions stay valid.
    val onRefresh: () -> Unit = remember { { revision++ } }
    // An id not found in the store shows only the header with a not-found note; nothing else is
    // composed.
    if (material == null) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { StockHeader("Склад", onBack, "Материал не найден") }
        return
    }
    val p = palette()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader(
            "Склад", onBack, material.name,
            listOf(material.article, material.sectionName, if (material.isActive) "" else "в архиве").filter { it.isNotBlank() }.joinToString(" · "),
        )
        AppCard {
            // Deficit materials show the balance in the error colour; the flag comes from the
            // material itself, not from a comparison with minStock here.
            Text(
                "Остаток: ${stockAmount(material.stock, material.unit)}",
                color = if (material.isDeficit) p.error else navy,
                fontSize = if (largeUi) 26.sp else 24.sp,
                fontWeight = FontWeight.Bold,
            )
            material.minStock?.let { HintText("Минимальный остаток: ${stockAmount(it, material.unit)}") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("Приход", { action = MaterialAction.Purchase }, Modifier.weight(1f))
            ActionButton("Списать", { action = MaterialAction.Consume }, Modifier.weight(1f), primary = false)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton("Корректировка", { action = MaterialAction.Adjust }, Modifier.weight(1f), primary = false)
            ActionButton("Изменить", { action = MaterialAction.Edit }, Modifier.weight(1f), primary = false)
        }
        // Dismissing the error box clears the shared message.
        message.value?.let { ErrorBox(it) { message.value = null } }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { SectionLabel("ДВИЖЕНИЯ") }
            // Movement ids are the item keys, so each row keeps its own state across reloads.
            items(movements, key = { it.id }) { movement ->
                AppCard { MaterialDetailMovementContent(movement, p, onOpenOrder, store, onRefresh, message) }
            }
            if (movements.isEmpty()) item { HintText("Движений пока нет") }
            item {
                TextButton({
                    // Sets the opposite of the current active state; success reloads the material,
                    // and failure shows the exception message.
                    store.setStockMaterialActive(material.id, !material.isActive) { result ->
                        result.onSuccess { revision++ }.onFailure { message.value = it.message }
                    }
                }, Modifier.fillMaxWidth()) { Text(if (material.isActive) "Убрать в архив" else "Вернуть из архива") }
            }
        }
    }
    // close only hides the sheet, while done also bumps the revision; done accepts Any? so it can
    // serve as the onSaved callback whatever value it receives.
    val close = { action = null }
    val done: (Any?) -> Unit = { action = null; revision++ }
    // At most one sheet is composed. Each branch remembers its own fields, so leaving a sheet
    // discards what was typed and reopening starts fresh.
    when (action) {
        MaterialAction.Purchase -> {
            var quantity by remember { mutableStateOf("") }
            var price by remember { mutableStateOf("") }
            var supplierId by remember { mutableStateOf<Long?>(null) }
            var comment by remember { mutableStateOf("") }
            // Only counterparties of type Supplier can be chosen; the list is read once per store.
            val suppliers = remember(store) { store.counterparties().filter { it.type == CounterpartyType.Supplier } }
            // A blank price sends no cost. A non-blank price that parseFinanceAmount rejects
            // throws IllegalArgumentException inside save.
            StockSheet("Приход", close, save = {
                val cost = price.takeIf { it.isNotBlank() }?.let { parseFinanceAmount(it) ?: throw IllegalArgumentException("Укажите цену числом") }
                store.stockPurchase(material.id, stockNumber(quantity, "количество"), cost, supplierId, comment, it)
            }, onSaved = done) {
                AppTextField(quantity, { quantity = it }, "Количество, ${material.unit.label}")
                AppTextField(price, { price = it }, "Цена за единицу")
                // The empty string is the first option and stands for no supplier; picking it
                // makes toLongOrNull return null.
                ChoiceField(
                    "Поставщик", supplierId?.toString().orEmpty(), listOf("") + suppliers.map { it.id.toString() }, placeholder = "Без поставщика",
                    optionTitle = { id -> suppliers.firstOrNull { it.id.toString() == id }?.name ?: "Без поставщика" },
                ) { supplierId = it.toLongOrNull() }
                AppTextField(comment, { comment = it }, "Комментарий")
            }
        }
        MaterialAction.Consume -> {
            var quantity by remember { mutableStateOf("") }
            var orderId by remember { mutableStateOf<Long?>(null) }
            var comment by remember { mutableStateOf("") }
            // Orders are listed with the highest id first.
            val orders = remember(store) { store.allWorkOrders().sortedByDescending { it.id } }
            StockSheet("Списание", close, save = {
                store.stockConsumeManual(material.id, stockNumber(quantity, "количество"), orderId, comment, it)
            }, onSaved = done) {
                AppTextField(quantity, { quantity = it }, "Количество, ${material.unit.label}")
                ChoiceField(
                    "Наряд", orderId?.toString().orEmpty(), listOf("") + orders.map { it.id.toString() }, placeholder = "Без наряда",
                    optionTitle = { id -> orders.firstOrNull { it.id.toString() == id }?.let { "№${it.number} · ${it.clientName}" } ?: "Без наряда" },
                ) { orderId = it.toLongOrNull() }
                AppTextField(comment, { comment = it }, "Комментарий")
            }
        }
        MaterialAction.Adjust -> {
            // Prefilled with the current balance; the store receives the target balance, not a
            // difference.
            var target by remember { mutableStateOf(formatStockQuantity(material.stock)) }
            var comment by remember { mutableStateOf("") }
            StockSheet("Корректировка", close, save = {
                store.stockAdjust(material.id, stockNumber(target, "остаток"), comment, it)
            }, onSaved = done) {
                HintText("Укажите фактический остаток: разница запишется движением корректировки.")
                AppTextField(target, { target = it }, "Фактический остаток, ${material.unit.label}")
                AppTextField(comment, { comment = it }, "Комментарий")
            }
        }
        MaterialAction.Edit -> {
            // Read once per store, when the edit sheet opens.
            val useSections = remember(store) { store.stockSettings().useSections }
            MaterialEditor(store, material, useSections, close) { done(it) }
        }
        null -> Unit
    }
}
