/*
 * Edits consumption norms: how much of each stock material goes into one price-list service or one
 * work operation. StockNormsPage lists services or operations; once one is picked,
 * StockNormsEditor replaces the list, given that owner's id and name. The editor lists the owner's
 * norms, adds materials from a picker or as a newly created material, and sets or removes a
 * quantity. finishNormMaterialCreation applies the store's result for a new material to the
 * editor's form state, and the editor then opens the norm sheet for that material.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Нормы расхода: выбор услуги прайса или операции, затем её материалы. */
@Composable
internal fun StockNormsPage(store: ClientStore, onBack: () -> Unit) {
    var operations by remember { mutableStateOf(false) }
    // Id and name of the chosen service or operation; while this is set, the editor replaces the
    // page.
    var owner by remember { mutableStateOf<Pair<Long, String>?>(null) }
    var search by remember { mutableStateOf("") }
    // Copied into a local val so the delegated state can be smart-cast after the null check.
    val opened = owner
    if (opened != null) {
        StockNormsEditor(store, operations, opened.first, opened.second) { owner = null }
        return
    }
    // Rows are (id, name, section). Operations have no section, so their subtitle and section
    // search text stay blank.
    val rows = remember(store, operations) {
        if (operations) store.operations().map { Triple(it.id, it.name, "") } else store.priceServices(false).map { Triple(it.id, it.name, it.sectionName.orEmpty()) }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader("Склад", onBack, "Нормы расхода", "Сколько материала уходит на одну услугу или операцию наряда")
        AppSegmented(listOf("Услуги", "Операции"), if (operations) "Операции" else "Услуги") { operations = it == "Операции" }
        OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
        // The search matches either the name or the service's section.
        val visible = rows.filter { matchesSearch(search, it.second, it.third) }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(visible, key = { it.first }) { (id, name, section) ->
                AppCard(onClick = { owner = id to name }) { ListContentRow(name, section.ifBlank { null }) }
            }
            if (visible.isEmpty()) item { HintText(if (operations) "Операций нет" else "Услуг нет") }
        }
    }
}

@Composable
private fun StockNormsEditor(store: ClientStore, operation: Boolean, ownerId: Long, name: String, onBack: () -> Unit) {
    // System back returns to the list rather than leaving the page.
    PlatformBackHandler(true, onBack)
    var revision by remember { mutableStateOf(0) }
    // Reads an operation's or a service's norms depending on the flag. It reads again whenever
    // revision is bumped after a change.
    val norms = remember(store, operation, ownerId, revision) { if (operation) store.operationStockNorms(ownerId) else store.serviceStockNorms(ownerId) }
    var picking by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<StockNorm?>(null) }
    // The new-material form: its fields, its error and the sheet itself (open while not null).
    val newName = remember { mutableStateOf("") }
    val newArticle = remember { mutableStateOf("") }
    val createError = remember { mutableStateOf<String?>(null) }
    // Holds the trimmed search text the sheet was opened with.
    val creating = remember { mutableStateOf<String?>(null) }
    var newUnit by remember { mutableStateOf(StockUnit.Pieces) }
    // True while the new material is being saved; it blocks dismissal and both buttons.
    var saving by remember { mutableStateOf(false) }
    // Routes to the operation or the service store call. A null quantity is what the remove button
    // sends.
    fun setNorm(materialId: Long, quantity: Double?, done: (Result<Unit>) -> Unit) =
        if (operation) store.setOperationStockNorm(ownerId, materialId, quantity, done) else store.setServiceStockNorm(ownerId, materialId, quantity, done)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader("Нормы расхода", onBack, name, if (operation) "Операция" else "Услуга")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(norms, key = { it.materialId }) { norm ->
                AppCard(onClick = { editing = norm }) { ListContentRow(norm.materialName, null, stockAmount(norm.quantity, norm.unit)) }
            }
            if (norms.isEmpty()) item { EmptyState("Норм нет", "Добавьте материал, который уходит на одну единицу") }
        }
        ActionButton("Добавить материал", { picking = true }, Modifier.fillMaxWidth())
    }
    if (picking) {
        val materials = remember(store) { store.stockMaterials() }
        PickerScreen("Материал", { picking = false }, "Поиск") { query ->
            val list = materials.filter { m -> norms.none { it.materialId == m.id } && matchesSearch(query, m.name, m.article) }
            items(list, key = { it.id }) { m ->
                AppCard(onClick = { picking = false; editing = StockNorm(m.id, m.name, m.unit, 0.0) }) {
                    ListContentRow(m.name, m.article.ifBlank { null }, stockAmount(m.stock, m.unit))
                }
            }
            if (list.isEmpty()) pickerEmpty(this, "Материалы не найдены")
            // Opens the new-material sheet with the trimmed search text as its name.
            pickerCreate(this, "Новый материал") { picking = false; newName.value = query.trim(); creating.value = query.trim() }
        }
    }
    if (creating.value != null) {
        AppSheet(
            onDismiss = { if (!saving) creating.value = null },
            confirmButton = {
                TextButton({
                    saving = true
                    // Name and unit are captured before the asynchronous save, so the result is
                    // built from the values that were submitted.
                    val title = newName.value
                    val unit = newUnit
                    store.saveStockMaterial(null, title, newArticle.value, unit, null, null) { result ->
                        finishNormMaterialCreation(title, unit, { material ->
                            saving = false
                            material?.let { editing = StockNorm(it.id, it.name, it.unit, 0.0) }
                        }, newName, newArticle, createError, creating, result)
                    }
                }, enabled = !saving && newName.value.isNotBlank()) { Text(if (saving) "Сохранение…" else "Создать") }
            },
            dismissButton = { TextButton({ creating.value = null }, enabled = !saving) { Text("Отмена") } },
            title = { Text("Новый материал") },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppTextField(newName.value, { newName.value = it }, "Название")
                AppTextField(newArticle.value, { newArticle.value = it }, "Артикул")
                ChoiceField("Единица", newUnit.db, StockUnit.entries.map { it.db }, optionTitle = { StockUnit.of(it).label }) { newUnit = StockUnit.of(it) }
                createError.value?.let { NoticeBox(it, isError = true) }
            }
        }
    }
    editing?.let { norm ->
        var quantity by remember(norm) { mutableStateOf(if (norm.quantity > 0) formatStockQuantity(norm.quantity) else "") }
        var removeError by remember(norm) { mutableStateOf<String?>(null) }
        val close = { editing = null }
        StockSheet(norm.materialName, close, save = { setNorm(norm.materialId, stockNumber(quantity, "норму"), it) }, onSaved = { close(); revision++ }) {
            AppTextField(quantity, { quantity = it }, "Норма на единицу, ${norm.unit.label}")
            // Removal is offered only for a norm with a positive quantity; a blank new norm has
            // nothing stored to remove.
            if (norm.quantity > 0) {
                TextButton({
                    // On success the sheet closes and the list reloads. On failure the message
                    // stays inside the sheet.
                    setNorm(norm.materialId, null) { result -> result.onSuccess { close(); revision++ }.onFailure { removeError = it.message } }
                }, Modifier.fillMaxWidth()) { Text("Убрать норму", color = palette().error) }
                removeError?.let { NoticeBox(it, isError = true) }
            }
        }
    }
}

/**
 * Итог создания материала из норм. Успех: поля формы очищаются, лист закрывается, а новый материал
 * (без остатка и раздела) уходит в [onDone]. Ошибка остаётся в листе, [onDone] получает null.
 */
internal fun finishNormMaterialCreation(
    name: String,
    unit: StockUnit,
    onDone: (StockMaterial?) -> Unit,
    nameField: MutableState<String>,
    articleField: MutableState<String>,
    error: MutableState<String?>,
    creating: MutableState<String?>,
    result: Result<Long>,
) {
    result.onSuccess { id ->
        val article = articleField.value.trim()
        nameField.value = ""
        articleField.value = ""
        error.value = null
        // Clearing creating closes the sheet before onDone runs, so onDone can open the next
        // sheet.
        creating.value = null
        onDone(StockMaterial(id, name.trim(), article, unit, null, 0.0, true, null, ""))
    }.onFailure {
        error.value = it.message ?: "Не удалось создать материал"
        onDone(null)
    }
}
