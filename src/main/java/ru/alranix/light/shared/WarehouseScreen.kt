/*
 * Builds the warehouse section's Compose UI. WarehouseScreen decides what to show by checking, in
 * order, an open material, an open document, a sub-page and finally the tabbed lists, and one
 * back() function closes these in the same order. The materials, sections and shortages pages read
 * from ClientStore inside remember blocks keyed by a local revision counter, which is bumped after
 * a save or delete callback so the store is read again. The materials editor and the section sheet
 * save through StockSheet, which wraps a store call that reports back through a Result callback.
 * The reports tab turns a month into a UTC text range with stockPeriod and asks the store for
 * consumption per material or per work order.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.data.localDateStartUtcText
import ru.alranix.light.data.todayText

/**
 * These are the sub-pages reached from the materials tab's chips; a null page in WarehouseScreen
 * means the tabs are shown.
 */
private enum class WarehousePage { Sections, Norms, Shortages, Settings }

/**
 * Раздел «Склад»: вкладки [WarehouseTab]. Открытый материал, документ или страница раздела (разделы,
 * нормы, «докупить», настройки) показываются вместо вкладок; «назад» закрывает их по одному.
 * [onOpenOrder] открывает наряд, к которому относится движение материала.
 */
@Composable
fun WarehouseScreen(store: ClientStore, onBack: () -> Unit, onOpenOrder: (Long) -> Unit = {}) {
    // The chosen tab lives here, above the tab content, so it is still set when a material or page
    // closes; state remembered inside MaterialsTab (filter, search) leaves composition with it and
    // starts over.
    var tab by remember { mutableStateOf(WarehouseTab.Materials) }
    var page by remember { mutableStateOf<WarehousePage?>(null) }
    var materialId by remember { mutableStateOf<Long?>(null) }
    var documentId by remember { mutableStateOf<Long?>(null) }
    // Closes the innermost layer first. For example, a material opened from the shortages page
    // sets materialId while page stays Shortages, so one back press returns to the shortages list,
    // a second to the tabs, and a third calls onBack.
    fun back() {
        when {
            materialId != null -> materialId = null
            documentId != null -> documentId = null
            page != null -> page = null
            else -> onBack()
        }
    }
    // back() is also handed to every sub-page and detail screen, so their back links and this
    // handler close the same layers in the same order.
    PlatformBackHandler(true, ::back)
    // The state is copied into locals because delegated state properties cannot be smart-cast to
    // Long in the branches below.
    val openMaterial = materialId
    val openDocument = documentId
    // The material branch must come first because a material can be opened while a page is still
    // set (from Shortages); with page checked first, the material would never show.
    when {
        openMaterial != null -> MaterialDetail(store, openMaterial, ::back, onOpenOrder)
        openDocument != null -> StockDocumentScreen(store, openDocument, ::back)
        page == WarehousePage.Sections -> StockSectionsPage(store, ::back)
        page == WarehousePage.Norms -> StockNormsPage(store, ::back)
        // Opening a material here only sets materialId, which outranks the page, so the shortages
        // page comes back when the material closes.
        page == WarehousePage.Shortages -> StockShortagesPage(store, ::back) { materialId = it }
        page == WarehousePage.Settings -> StockSettingsPage(store, ::back)
        else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // This link calls onBack directly, so it leaves the whole screen instead of going
            // through back().
            StockHeader("Ещё", onBack, "Склад")
            // The tab is found again by its label; first() throws if nothing matches, but the
            // labels offered come from the same entries, so a match exists as long as no two
            // labels are equal.
            AppSegmented(WarehouseTab.entries.map { it.label }, tab.label) { label -> tab = WarehouseTab.entries.first { it.label == label } }
            when (tab) {
                WarehouseTab.Materials -> MaterialsTab(store, { materialId = it }, { page = it })
                WarehouseTab.Documents -> StockDocumentsTab(store) { documentId = it }
                WarehouseTab.Reports -> StockReportsTab(store)
            }
        }
    }
}

/**
 * Shows the back link and the title; the subtitle appears only when it is non-null and not blank.
 */
@Composable
internal fun StockHeader(back: String, onBack: () -> Unit, title: String, subtitle: String? = null) {
    BackLink(back, onBack)
    Text(title, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
    subtitle?.takeIf { it.isNotBlank() }?.let { HintText(it) }
}

/**
 * Joins the formatted quantity and the unit's label with one space.
 */
internal fun stockAmount(quantity: Double, unit: StockUnit): String = "${formatStockQuantity(quantity)} ${unit.label}"

/** Количество из поля ввода: запятая читается как точка; иначе — ошибка с названием поля. */
internal fun stockNumber(raw: String, what: String): Double =
    raw.trim().replace(',', '.').toDoubleOrNull() ?: throw IllegalArgumentException("Укажите $what числом")

/**
 * Лист с формой. Кнопка подтверждения запускает [save] (ошибка проверки, брошенная в нём, тоже
 * показывается в листе); успешный результат уходит в [onSaved].
 */
@Composable
internal fun StockSheet(
    title: String,
    onDismiss: () -> Unit,
    save: ((Result<Any?>) -> Unit) -> Unit,
    onSaved: (Any?) -> Unit,
    confirm: String = "Сохранить",
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // While busy is true, both buttons are disabled and dismissing the sheet does nothing, so the
    // sheet stays open until the save callback arrives.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AppSheet(
        onDismiss = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton({
                // The previous error is cleared so each attempt shows only its own outcome.
                busy = true
                error = null
                // An exception thrown by save before it reaches the store (such as stockNumber's
                // validation) never reaches the callback, so busy is reset and the message is
                // shown here.
                runCatching {
                    // The callback may arrive later. On success its value goes to onSaved; on
                    // failure its message, or a fallback text, is shown in the sheet.
                    save { result ->
                        busy = false
                        result.onSuccess(onSaved).onFailure { error = it.message ?: "Не удалось сохранить" }
                    }
                }.onFailure { busy = false; error = it.message }
            }, enabled = enabled && !busy) { Text(if (busy) "Сохранение…" else confirm) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text(title) },
    ) {
        // The error notice sits below the form fields, inside the sheet.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            content()
            error?.let { NoticeBox(it, isError = true) }
        }
    }
}

@Composable
private fun ColumnScope.MaterialsTab(store: ClientStore, onOpen: (Long) -> Unit, onPage: (WarehousePage) -> Unit) {
    // This counter is increased after a material is created; it is a key of the remembered store
    // reads below, so they run again.
    var revision by remember { mutableStateOf(0) }
    var filter by remember { mutableStateOf(WarehouseFilter.All) }
    var search by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    val settings = remember(store, revision) { store.stockSettings() }
    val shortages = remember(store, revision) { store.stockShortages().size }
    // Materials are also keyed by filter because only the Archived filter asks the store for
    // archived materials as well.
    val materials = remember(store, revision, filter) { store.stockMaterials(includeArchived = filter == WarehouseFilter.Archived) }
    // A material is kept when it passes the filter and matches the search by name or article. For
    // example, with Low and an empty search, every material with isLow is kept; with Archived,
    // only materials that are not active are kept.
    val visible = materials.filter {
        val shown = when (filter) {
            WarehouseFilter.All -> true
            WarehouseFilter.Low -> it.isLow
            WarehouseFilter.Deficit -> it.isDeficit
            WarehouseFilter.Archived -> !it.isActive
        }
        shown && matchesSearch(search, it.name, it.article)
    }
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip shows the number of shortages when there are any, for example "Докупить · 3".
        StatusChipButton(if (shortages > 0) "Докупить · $shortages" else "Докупить") { onPage(WarehousePage.Shortages) }
        // The sections page can only be reached while sections are turned on in the settings.
        if (settings.useSections) StatusChipButton("Разделы") { onPage(WarehousePage.Sections) }
        StatusChipButton("Нормы") { onPage(WarehousePage.Norms) }
        StatusChipButton("Настройки") { onPage(WarehousePage.Settings) }
    }
    ChoiceField("Показать", filter.label, WarehouseFilter.entries.map { it.label }) { label -> filter = WarehouseFilter.entries.first { it.label == label } }
    OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true, colors = fieldColors())
    // The weighted box takes the column's remaining height; the list scrolls inside it, and its 80
    // dp bottom padding lets the last card scroll clear of the create button floating at the
    // bottom end.
    Box(Modifier.weight(1f)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The store sorts by section name, so each section's materials come together.
            val groups = if (settings.useSections) visible.groupBy { it.sectionName } else mapOf("" to visible)
            // Section labels appear only when there is more than one group. With sections off
            // there is a single "" group, and with every material in one section there is still
            // one group, so neither case shows a label. Label keys are strings and card keys are
            // ids, so they cannot clash.
            groups.forEach { (section, list) ->
                if (groups.size > 1) item(key = "section:$section") { SectionLabel(section.ifBlank { "Без раздела" }.uppercase()) }
                items(list, key = { it.id }) { material -> MaterialCard(material) { onOpen(material.id) } }
            }
            // With a search typed, the title says nothing was found; with any filter other than
            // All, the hint says the list is empty instead of suggesting a new material.
            if (visible.isEmpty()) item {
                EmptyState(
                    if (search.isBlank()) "Материалов нет" else "Ничего не найдено",
                    if (filter == WarehouseFilter.All) "Добавьте материал, чтобы вести его остаток" else "В этом списке пока пусто",
                )
            }
        }
        CreateButton("Материал", { creating = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
    }
    // Passing null as the material means a new one; on save the sheet closes and revision is
    // increased, and the returned id is not used here.
    if (creating) MaterialEditor(store, null, settings.useSections, { creating = false }) { creating = false; revision++ }
}

@Composable
private fun MaterialCard(material: StockMaterial, onClick: () -> Unit) {
    // A card shows at most one chip: archived outranks deficit, which outranks low.
    AppCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(material.name, color = palette().text, fontSize = if (largeUi) 17.sp else 15.sp, fontWeight = FontWeight.SemiBold)
                // The hint joins the article and the minimum with " · " and drops blank parts;
                // with article "A-1" and a minimum set, it reads "A-1 · мин. …", and with neither
                // set there is no hint.
                listOf(material.article, material.minStock?.let { "мин. ${stockAmount(it, material.unit)}" }.orEmpty())
                    .filter { it.isNotBlank() }.joinToString(" · ").takeIf { it.isNotEmpty() }?.let { HintText(it) }
            }
            when {
                !material.isActive -> StatusChip("Архив", ChipKind.Plain)
                material.isDeficit -> StatusChip("Дефицит", ChipKind.Overdue)
                material.isLow -> StatusChip("Мало", ChipKind.Today)
            }
            Text(stockAmount(material.stock, material.unit), color = palette().text, fontWeight = FontWeight.Bold)
        }
    }
}

/** Создание ([material] = null) или правка материала; [onSaved] получает его id. */
@Composable
internal fun MaterialEditor(store: ClientStore, material: StockMaterial?, useSections: Boolean, onDismiss: () -> Unit, onSaved: (Long) -> Unit) {
    // The fields are filled from the edited material once, when the editor enters composition; the
    // minimum is turned back into text with formatStockQuantity, and an empty string means no
    // minimum.
    var name by remember { mutableStateOf(material?.name.orEmpty()) }
    var article by remember { mutableStateOf(material?.article.orEmpty()) }
    var unit by remember { mutableStateOf(material?.unit ?: StockUnit.Pieces) }
    var minStock by remember { mutableStateOf(material?.minStock?.let(::formatStockQuantity).orEmpty()) }
    var sectionId by remember { mutableStateOf(material?.sectionId) }
    // Sections are read once per store for the choice below.
    val sections = remember(store) { store.stockSections() }
    // A blank minimum is saved as null; any other text goes through stockNumber, which throws
    // inside save, so StockSheet shows "Укажите минимальный остаток числом" without calling the
    // store.
    StockSheet(
        if (material == null) "Новый материал" else "Материал",
        onDismiss,
        save = { done ->
            val min = minStock.takeIf { it.isNotBlank() }?.let { stockNumber(it, "минимальный остаток") }
            store.saveStockMaterial(material?.id, name, article, unit, min, sectionId, done)
        },
        onSaved = { onSaved(it as Long) },
        enabled = name.isNotBlank(),
    ) {
        AppTextField(name, { name = it }, "Название")
        AppTextField(article, { article = it }, "Артикул")
        // The choice stores a unit by its db value and shows its label; StockUnit.of maps the
        // picked value back to a unit.
        ChoiceField("Единица", unit.db, StockUnit.entries.map { it.db }, optionTitle = { StockUnit.of(it).label }) { unit = StockUnit.of(it) }
        AppTextField(minStock, { minStock = it }, "Минимальный остаток")
        if (useSections) {
            // The empty option stands for no section: "" turns into null through toLongOrNull. An
            // id with no matching section is titled "Без раздела".
            ChoiceField(
                "Раздел", sectionId?.toString().orEmpty(), listOf("") + sections.map { it.id.toString() }, placeholder = "Без раздела",
                optionTitle = { id -> sections.firstOrNull { it.id.toString() == id }?.name ?: "Без раздела" },
            ) { sectionId = it.toLongOrNull() }
        }
    }
}

@Composable
private fun StockSectionsPage(store: ClientStore, onBack: () -> Unit) {
    var revision by remember { mutableStateOf(0) }
    val sections = remember(store, revision) { store.stockSections() }
    var editing by remember { mutableStateOf<StockSection?>(null) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<StockSection?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader("Склад", onBack, "Разделы склада")
        error?.let { ErrorBox(it) { error = null } }
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(sections, key = { it.id }) { section -> AppCard(onClick = { editing = section }) { ListContentRow(section.name) } }
                if (sections.isEmpty()) item { EmptyState("Разделов нет", "Разделы группируют материалы в списке склада") }
            }
            CreateButton("Раздел", { creating = true }, Modifier.align(Alignment.BottomEnd).padding(bottom = 12.dp))
        }
    }
    // One sheet serves both creating (editing is null) and editing a section.
    if (creating || editing != null) {
        val section = editing
        // The name is keyed by the section, so opening another section fills the field from that
        // section instead of keeping the old text.
        var name by remember(section) { mutableStateOf(section?.name.orEmpty()) }
        // Both flags are cleared, whichever one opened the sheet.
        val close = { creating = false; editing = null }
        StockSheet(
            if (section == null) "Новый раздел" else "Раздел", close,
            save = { store.saveStockSection(section?.id, name, it) },
            onSaved = { close(); revision++ },
            enabled = name.isNotBlank(),
        ) {
            AppTextField(name, { name = it }, "Название")
            // The sheet closes before the confirmation opens; deleting is its own state, so the
            // dialog stays up after editing is cleared.
            if (section != null) TextButton({ close(); deleting = section }, Modifier.fillMaxWidth()) { Text("Удалить раздел", color = palette().error) }
        }
    }
    deleting?.let { section ->
        ConfirmDialog("Удалить раздел «${section.name}»? Его материалы останутся без раздела.", {
            deleting = null
            // revision is increased after either outcome so the list is read again; error gets the
            // failure's message, or null on success, which hides an earlier error.
            store.deleteStockSection(section.id) { result -> revision++; error = result.exceptionOrNull()?.message }
        }, { deleting = null })
    }
}

@Composable
private fun StockShortagesPage(store: ClientStore, onBack: () -> Unit, onOpenMaterial: (Long) -> Unit) {
    var revision by remember { mutableStateOf(0) }
    val shortages = remember(store, revision) { store.stockShortages() }
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        StockHeader("Склад", onBack, "Докупить", "Недостача записывается, когда при списании материала не хватило; приход её погашает.")
        error?.let { ErrorBox(it) { error = null } }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shortages, key = { it.id }) { shortage ->
                AppCard(onClick = { onOpenMaterial(shortage.materialId) }) {
                    ListContentRow(
                        shortage.materialName,
                        if (shortage.workOrderId != null) "Наряд №${shortage.workOrderNumber}" else "Без наряда",
                        stockAmount(shortage.quantity, shortage.unit),
                    )
                    TextButton({
                        // The list is read again after the store answers, and a failure's message
                        // is shown above the list.
                        store.deleteStockShortage(shortage.id) { result -> revision++; error = result.exceptionOrNull()?.message }
                    }) { Text("Убрать из списка") }
                }
            }
            if (shortages.isEmpty()) item { EmptyState("Докупать нечего", "Недостач материалов нет") }
        }
    }
}

@Composable
private fun StockSettingsPage(store: ClientStore, onBack: () -> Unit) {
    // Changes are made to this local copy and reach the store only through the save button below;
    // the copy is filled from the store again only when store changes.
    var settings by remember(store) { mutableStateOf(store.stockSettings()) }
    var saving by remember { mutableStateOf(false) }
    // The pair holds the notice text and whether it reports a failure.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StockHeader("Склад", onBack, "Настройки склада")
        SectionCard("Когда списывать материалы по нормам") {
            // Option rows and the switch are disabled while saving, so the settings being sent
            // cannot change midway.
            StockConsumeMoment.entries.forEach { moment ->
                OptionRow(moment.label.replaceFirstChar { it.uppercase() }, settings.consumeMoment == moment, !saving) { settings = settings.copy(consumeMoment = moment) }
            }
        }
        SectionCard("Если материала не хватает") {
            StockDeficitMode.entries.forEach { mode ->
                OptionRow(mode.label.replaceFirstChar { it.uppercase() }, settings.deficitMode == mode, !saving) { settings = settings.copy(deficitMode = mode) }
            }
        }
        SectionCard("Разделы") {
            SwitchRow("Делить материалы по разделам", settings.useSections, !saving) { settings = settings.copy(useSections = it) }
        }
        message?.let { (text, failed) -> NoticeBox(text, kind = if (failed) NoticeKind.Error else NoticeKind.Success) }
        ActionButton(if (saving) "Сохранение…" else "Сохранить", {
            saving = true
            // After either outcome the button is enabled again; the result becomes a success
            // notice or the failure's message (or a fallback), marked as an error.
            store.saveStockSettings(settings) { result ->
                saving = false
                message = result.fold({ "Настройки сохранены" to false }, { (it.message ?: "Не удалось сохранить настройки") to true })
            }
        }, Modifier.fillMaxWidth(), enabled = !saving)
    }
}

/** Период отчёта в UTC: [начало месяца, начало следующего) по часовому поясу устройства; «всё время» — без границ. */
private fun stockPeriod(month: FinanceMonth): Pair<String, String> =
    if (month.allTime) "" to "9999" else localDateStartUtcText("${month.key}-01") to localDateStartUtcText("${month.shift(1).key}-01")

@Composable
private fun ColumnScope.StockReportsTab(store: ClientStore) {
    // Months can be chosen from January 1900 up to the month of todayText(), taken once when the
    // tab enters composition.
    val range = remember { FinancePeriodRange(FinanceMonth(1900, 1), FinanceMonth.fromDate(todayText())) }
    var month by remember { mutableStateOf(range.current) }
    var byOrders by remember { mutableStateOf(false) }
    // The period is recomputed on each recomposition, but both reports are read again only when
    // the month changes.
    val (from, to) = stockPeriod(month)
    val rows = remember(store, month) { store.stockReport(from, to) }
    val orders = remember(store, month) { store.stockOrderConsumptionReport(from, to) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppIconButton(AppIcons.chevronLeft, "Предыдущий месяц") { month = range.previous(month) }
        Text(month.title, Modifier.weight(1f), color = palette().text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        AppIconButton(AppIcons.chevronRight, "Следующий месяц") { month = range.next(month) }
    }
    AppSegmented(listOf("Расход материалов", "По нарядам"), if (byOrders) "По нарядам" else "Расход материалов") { byOrders = it == "По нарядам" }
    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!byOrders) {
            // Rows are keyed by materialId, so the report must give one row per material.
            items(rows, key = { it.materialId }) { row ->
                AppCard {
                    ListContentRow(row.materialName, row.averagePriceMinor?.let { "Средняя цена прихода ${formatFinanceAmount(it)}" }, stockAmount(row.quantity, row.unit))
                    row.totalMinor?.let { HintText("На сумму ${formatFinanceAmount(it)}") }
                }
            }
            // The total row appears only when at least one row has a sum, and rows without a sum
            // are left out of it; sums of 100 and 250 minor units give one total of 350.
            rows.mapNotNull { it.totalMinor }.takeIf { it.isNotEmpty() }?.let { totals ->
                item { ListContentRow("Итого", null, formatFinanceAmount(totals.sum())) }
            }
        } else {
            // Rows are grouped by work order into one card each; the card's number is taken from
            // the group's first row.
            orders.groupBy { it.workOrderId }.forEach { (orderId, list) ->
                item(key = orderId) {
                    AppCard {
                        Text("Наряд №${list.first().workOrderNumber}", color = palette().text, fontWeight = FontWeight.Bold)
                        list.forEach { ListContentRow(it.materialName, it.totalMinor?.let { total -> formatFinanceAmount(total) }, stockAmount(it.quantity, it.unit)) }
                    }
                }
            }
        }
        // The empty state checks whichever report is on screen.
        if (if (byOrders) orders.isEmpty() else rows.isEmpty()) item { EmptyState("Расхода нет", "За этот период материалы не списывались") }
    }
}
