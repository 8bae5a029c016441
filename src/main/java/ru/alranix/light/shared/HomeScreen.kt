/*
 * Builds the signed-in shell: it reads the account's menu layout from the `nav_menu` preference,
 * holds a set of remembered visibility flags, and uses them to choose the section, the opened
 * screen, the highlighted bar button and what Back does. Every navigation goes through `open`,
 * which first clears all flags through `homeScreenReturnToDirectories` and then sets one section
 * and at most one flag, so the derived values stay consistent. `navMenuConfig` and `navMenuText`
 * convert the layout to and from its stored text. The private composables draw the bottom bar
 * items, the hub and placeholder pages, and the Home agenda with its order chips.
 */
package ru.alranix.light.shared

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Раскладка меню из настройки аккаунта `nav_menu`: строки ключей кнопок через «;», ключи в строке
 * через «,», затем через «|» выключенные кнопки и число кнопок в строке, например
 * "home,orders,clients,finance;warehouse,tasks|counterparties|5". Нет записи или она негодна — DEFAULT.
 */
internal fun navMenuConfig(saved: String?): NavMenuConfig = saved?.let { text ->
    runCatching {
        // Destructuring needs at least three `|` parts; a shorter text throws inside `runCatching`
        // and yields DEFAULT, and any parts after the third are ignored.
        val (rows, disabled, columns) = text.split('|')
        // Each key is matched against `NavButton.key`; keys that match no entry are dropped
        // silently instead of failing the whole parse.
        fun buttons(keys: String) = keys.split(',').mapNotNull { key -> NavButton.entries.firstOrNull { it.key == key } }
        // Rows left empty after dropping unknown keys are removed; a columns part that is not an
        // integer, such as "4x", throws NumberFormatException, and the result falls back to
        // DEFAULT.
        NavMenuConfig(rows.split(';').map(::buttons).filter { it.isNotEmpty() }, buttons(disabled), columns.toInt())
    }.getOrNull()
} ?: NavMenuConfig.DEFAULT

/** Раскладка меню для настройки `nav_menu` в том виде, который читает [navMenuConfig]. */
internal fun navMenuText(config: NavMenuConfig): String =
    config.rows.joinToString(";") { row -> row.joinToString(",") { it.key } } + "|" + config.disabled.joinToString(",") { it.key } + "|" + config.columns

/** «Назад» экранов справочников: закрывает открытые экраны и редактор врача и показывает «Справочники». */
internal fun homeScreenReturnToDirectories(
    supportVisible: MutableState<Boolean>,
    directoriesVisible: MutableState<Boolean>,
    section: MutableState<Section>,
    counterpartiesVisible: MutableState<Boolean>,
    priceCatalogVisible: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    backupVisible: MutableState<Boolean>,
    techniciansVisible: MutableState<Boolean>,
    operationsVisible: MutableState<Boolean>,
    companyVisible: MutableState<Boolean>,
    accountVisible: MutableState<Boolean>,
    aboutVisible: MutableState<Boolean>,
    roadmapVisible: MutableState<Boolean>,
    debugVisible: MutableState<Boolean>,
    doctorsVisible: MutableState<Boolean>,
    creatingDirectoryDoctor: MutableState<Boolean>,
    editingDirectoryDoctor: MutableState<ClientContact?>,
) {
    // Resets every listed flag in one pass; the calendar and warehouse flags are not parameters
    // here, so callers that must close them, such as `open`, clear them separately.
    listOf(
        supportVisible, counterpartiesVisible, priceCatalogVisible, settingsVisible, backupVisible, techniciansVisible,
        operationsVisible, companyVisible, accountVisible, aboutVisible, roadmapVisible, debugVisible, doctorsVisible,
        creatingDirectoryDoctor,
    ).forEach { it.value = false }
    // Clearing the doctor under edit means the doctors screen opens without its editor the next
    // time it is shown.
    editingDirectoryDoctor.value = null
    // Leaves the Directories hub showing inside the More section, which is the state every
    // directory screen returns to.
    directoriesVisible.value = true
    section.value = Section.More
}

/** Кнопки меню разделов в порядке [Section.entries]; «Ещё» — это «Управление». */
private val sectionButtons = listOf(NavButton.Home, NavButton.Orders, NavButton.Clients, NavButton.Finance, NavButton.Management)
/**
 * These buttons live under the Directories hub: `open` keeps `directoriesVisible` true for them,
 * and the hub lists them in this order.
 */
private val directoryButtons = listOf(NavButton.Price, NavButton.Operations, NavButton.Technicians, NavButton.Doctors, NavButton.Counterparties)

/**
 * Оболочка после входа: разделы, нижняя панель по раскладке меню аккаунта ([settings] — его
 * настройки), хабы «Ещё» и «Справочники» и экраны, которые они открывают. Логотип компании
 * выбирают и показывают [onChooseLogo] и [decodeLogo] хозяина, страницу «Аккаунт» — [account] хозяина.
 */
@Composable
fun HomeScreen(
    store: ClientStore,
    settings: SharedPreferences,
    onChooseLogo: ((Result<String>) -> Unit) -> Unit = { done -> done(Result.failure(IllegalStateException("Выбор логотипа недоступен"))) },
    decodeLogo: (String) -> ImageBitmap? = { null },
    debugInfo: () -> List<Pair<String, String>> = { emptyList() },
    account: (@Composable (onBack: () -> Unit) -> Unit)? = null,
) {
    // Supplies the backup open request and the optional update service that this shell reacts to.
    val services = LocalAppServices.current
    // Several flags can be true at once; the `detail` chain takes the first true one in its own
    // order, and `current` and `back()` read the same flags.
    val supportVisible = remember { mutableStateOf(false) }
    val directoriesVisible = remember { mutableStateOf(false) }
    val section = remember { mutableStateOf(Section.Home) }
    val counterpartiesVisible = remember { mutableStateOf(false) }
    val priceCatalogVisible = remember { mutableStateOf(false) }
    val settingsVisible = remember { mutableStateOf(false) }
    val backupVisible = remember { mutableStateOf(false) }
    val techniciansVisible = remember { mutableStateOf(false) }
    val operationsVisible = remember { mutableStateOf(false) }
    val companyVisible = remember { mutableStateOf(false) }
    val accountVisible = remember { mutableStateOf(false) }
    val aboutVisible = remember { mutableStateOf(false) }
    val roadmapVisible = remember { mutableStateOf(false) }
    val debugVisible = remember { mutableStateOf(false) }
    val doctorsVisible = remember { mutableStateOf(false) }
    val creatingDirectoryDoctor = remember { mutableStateOf(false) }
    val editingDirectoryDoctor = remember { mutableStateOf<ClientContact?>(null) }
    val calendarVisible = remember { mutableStateOf(false) }
    val warehouseVisible = remember { mutableStateOf(false) }
    // What the Orders section is asked to show: an order's card (from the agenda or the calendar) or a new order.
    val orderRequest = remember { mutableStateOf<Long?>(null) }
    // Set by the new-order shortcut and cleared together with `orderRequest` when OrdersScreen
    // reports that it handled them.
    val newOrderRequest = remember { mutableStateOf(false) }
    // Keyed on `settings`, so another preferences instance re-reads `nav_menu`; within one
    // instance, SettingsScreen replaces the value through its callback.
    var menu by remember(settings) { mutableStateOf(navMenuConfig(settings.getString("nav_menu", null))) }
    // Buttons in the bar get their own bar items and are left out of the More hub.
    val bar = menu.bar()

    // Wraps the helper in a plain `() -> Unit` so it can be passed to screens as their back
    // action.
    val returnToDirectories = {
        homeScreenReturnToDirectories(
            supportVisible, directoriesVisible, section, counterpartiesVisible, priceCatalogVisible, settingsVisible,
            backupVisible, techniciansVisible, operationsVisible, companyVisible, accountVisible, aboutVisible,
            roadmapVisible, debugVisible, doctorsVisible, creatingDirectoryDoctor, editingDirectoryDoctor,
        )
    }
    // The destination each button opens on top of its section.
    val flags = mapOf(
        NavButton.Warehouse to warehouseVisible, NavButton.Price to priceCatalogVisible,
        NavButton.Operations to operationsVisible, NavButton.Technicians to techniciansVisible,
        NavButton.Doctors to doctorsVisible, NavButton.Counterparties to counterpartiesVisible,
        NavButton.Settings to settingsVisible, NavButton.Account to accountVisible, NavButton.Backup to backupVisible,
        NavButton.Support to supportVisible, NavButton.About to aboutVisible, NavButton.Tasks to calendarVisible,
    )
    // Example: open(Price) clears everything, sets `directoriesVisible` because Price is a
    // directory button, sets the section to More and sets `priceCatalogVisible`, so `detail` shows
    // PriceCatalogScreen.
    fun open(button: NavButton) {
        // Closes whatever is open, then shows the button's section and destination.
        returnToDirectories()
        // These two flags are not reset by `returnToDirectories`, so they are cleared here to keep
        // exactly the new destination open.
        calendarVisible.value = false
        warehouseVisible.value = false
        // Overrides the `true` that `returnToDirectories` just set; for Orders, for example, it
        // becomes false.
        directoriesVisible.value = button == NavButton.Directories || button in directoryButtons
        // Tasks opens the calendar on top of Home; every button without a listed section,
        // including Management and the directory buttons, lands in More.
        section.value = when (button) {
            NavButton.Home, NavButton.Tasks -> Section.Home
            NavButton.Orders -> Section.Orders
            NavButton.Clients -> Section.Clients
            NavButton.Finance -> Section.Finance
            else -> Section.More
        }
        // A button without an entry in `flags`, such as Home or Management, only switches the
        // section.
        flags[button]?.value = true
    }
    // Flag–title pairs used for the placeholder fallback in `detail` and to decide in `back()`
    // which hub to return to.
    val toDirectories = listOf(
        priceCatalogVisible to "Прайс", operationsVisible to "Операции", techniciansVisible to "Техники", doctorsVisible to "Врачи",
    )
    // For example, when the account flag is set but the host passed no `account` composable, the
    // `else` branch finds it here and shows a placeholder page under "Ещё".
    val toMore = listOf(
        warehouseVisible to "Склад", settingsVisible to "Настройки", accountVisible to "Аккаунт", backupVisible to "Резервная копия",
        supportVisible to "Техподдержка", debugVisible to "Отладка",
    )
    // The order of the branches sets priority when more than one flag is true; null means nothing
    // is open, and on a narrow window the list then takes the whole pane.
    val detail: (@Composable () -> Unit)? = when {
        counterpartiesVisible.value -> { { CounterpartiesScreen(store, returnToDirectories) } }
        companyVisible.value -> { { CompanyScreen(store, returnToDirectories, onChooseLogo, decodeLogo) } }
        priceCatalogVisible.value -> { { PriceCatalogScreen(store, returnToDirectories) } }
        operationsVisible.value -> { { OperationsScreen(store, returnToDirectories) } }
        techniciansVisible.value -> { { TechniciansScreen(store, returnToDirectories) } }
        // Back from the roadmap returns to About, not to the hub.
        roadmapVisible.value -> { { RoadmapScreen { roadmapVisible.value = false; aboutVisible.value = true } } }
        aboutVisible.value -> { {
            // The first callback goes back to Management, the second opens the roadmap, and the
            // trailing lambda opens the debug screen.
            AboutScreen({ open(NavButton.Management) }, { aboutVisible.value = false; roadmapVisible.value = true }) { aboutVisible.value = false; debugVisible.value = true }
        } }
        // The account page appears only when the host supplied it.
        accountVisible.value && account != null -> { { account { open(NavButton.Management) } } }
        supportVisible.value -> { { SupportScreen { open(NavButton.Management) } } }
        debugVisible.value -> { { DebugScreen(debugInfo) { debugVisible.value = false; aboutVisible.value = true } } }
        // The trailing lambda swaps in the edited menu layout, which recomputes `bar` and the More
        // hub on the next composition.
        settingsVisible.value -> { { SettingsScreen(store, settings, { open(NavButton.Management) }) { menu = it } } }
        // Back here clears only the calendar flag and keeps the section; choosing an order
        // switches to Orders and then hands over its id, which `open` does not reset.
        calendarVisible.value -> { { OrderCalendarScreen(store, { calendarVisible.value = false }, { open(NavButton.Orders); orderRequest.value = it }) } }
        warehouseVisible.value -> { { WarehouseScreen(store, { open(NavButton.Management) }) { open(NavButton.Orders); orderRequest.value = it } } }
        // The doctor editor states are shared with `back()`, so Back first closes the editor
        // before leaving the directory.
        doctorsVisible.value -> { { DoctorsDirectoryScreen(store, returnToDirectories, creatingDirectoryDoctor, editingDirectoryDoctor) } }
        backupVisible.value -> { {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BackLink("Ещё", { open(NavButton.Management) })
                Text("Резервная копия", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
                BackupSettingsScreen()
            }
        } }
        else -> toDirectories.firstOrNull { it.first.value }?.let { (_, title) -> @Composable { PlaceholderPage("Справочники", title, returnToDirectories) } }
            ?: toMore.firstOrNull { it.first.value }?.let { (_, title) -> @Composable { PlaceholderPage("Ещё", title, { open(NavButton.Management) }) } }
    }
    // `mapOf` keeps insertion order, so the first true flag in the listing above wins; for
    // example, an open price catalog highlights Price, or the More item if Price is not in the
    // bar.
    val current = flags.entries.firstOrNull { it.value.value }?.key ?: when {
        // The company screen and the Directories hub have no flag entry of their own, so both
        // highlight Directories.
        companyVisible.value || directoriesVisible.value -> NavButton.Directories
        // The roadmap and debug screens open from About, so they keep About highlighted.
        roadmapVisible.value || debugVisible.value -> NavButton.About
        else -> sectionButtons[section.value.ordinal]
    }

    // Back unwinds one level: editor, then roadmap or debug to About, directory screens to their
    // hub, More destinations to Management, and anything else to Home; an open calendar, for
    // example, falls to the last case, where `open(Home)` clears it.
    fun back() = when {
        creatingDirectoryDoctor.value || editingDirectoryDoctor.value != null -> {
            creatingDirectoryDoctor.value = false
            editingDirectoryDoctor.value = null
        }
        roadmapVisible.value || debugVisible.value -> { roadmapVisible.value = false; debugVisible.value = false; aboutVisible.value = true }
        companyVisible.value || counterpartiesVisible.value || toDirectories.any { it.first.value } -> returnToDirectories()
        directoriesVisible.value || aboutVisible.value || toMore.any { it.first.value } -> open(NavButton.Management)
        else -> open(NavButton.Home)
    }
    // The shell counts as at its root only on Home with nothing opened; a Home with the calendar
    // open is not the root.
    val atRoot = detail == null && section.value == Section.Home
    // The two handlers have opposite enabled states, so exactly one of them receives each Back
    // press.
    PlatformBackHandler(!atRoot) { back() }
    // Back on Home leaves the app (after asking, where the platform asks); Escape never does.
    val exit = rememberPlatformExitApplication()
    // Drives the confirmation dialog below; cancelling only clears it.
    var exitAsked by remember { mutableStateOf(false) }
    PlatformBackHandler(atRoot) { if (!backFromEscape) { if (platformAsksBeforeExit) exitAsked = true else exit() } }
    // Confirming clears the flag and then exits.
    if (exitAsked) ConfirmDialog("Выйти из приложения?", { exitAsked = false; exit() }, { exitAsked = false })
    ShortcutHandler { shortcut ->
        if (shortcut == Shortcut.NewOrder) { open(NavButton.Orders); newOrderRequest.value = true; return@ShortcutHandler true }
        // Section shortcuts are numbered from 1: number 2 selects `Section.entries[1]`; 0 or a
        // number past the last section gives null.
        val target = (shortcut as? Shortcut.Section)?.let { Section.entries.getOrNull(it.number - 1) }
        // Returns true only when a section was opened, so other shortcuts stay unconsumed.
        target?.let { open(sectionButtons[it.ordinal]) } != null
    }
    // A notification's "open the backup" request (handed on by the activity).
    LaunchedEffect(services.backup.openRequested) {
        // The effect is keyed on the flag, so it runs again each time the flag changes and acts
        // only when it is true.
        if (services.backup.openRequested) {
            open(NavButton.Backup)
            // Resetting after opening lets a later request raise the flag again and trigger
            // another open.
            services.backup.openRequested = false
        }
    }
    AnnouncementDialog(enabled = true)
    // The update dialog is shown only when an update service is present.
    services.updates?.let { AppUpdateDialog(it, enabled = true) }

    val p = palette()
    // Remembered across recompositions; children receive it only on wide windows, and its content
    // fills the detail side when no flag chooses a screen.
    val pane = remember { DetailPane() }
    // Keys reach the shortcuts through the focused node, so the shell takes focus on each move.
    val focus = remember { FocusRequester() }
    // Lets nested screens open the backup page through the same `open`, with the same resets.
    CompositionLocalProvider(LocalOpenBackup provides { open(NavButton.Backup) }) {
        ProvideWindowWidth {
            // Inside the width's subcomposition, so the focus target below is attached when this runs.
            LaunchedEffect(current) { focus.requestFocus() }
            // On a wide window the section stays on the left and what it opens shows on the right.
            val wide = LocalWindowWidth.current == WindowWidth.Wide
            // Key events are previewed here before children see them, and the column is made
            // focusable so the focus request above has a target.
            Column(Modifier.fillMaxSize().background(p.bg).onPreviewKeyEvent(::handleShortcutKey).focusRequester(focus).focusable()) {
                Box(Modifier.weight(1f).statusBarsPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp)) {
                    // On narrow windows the pane is provided as null.
                    CompositionLocalProvider(LocalDetailPane provides pane.takeIf { wide }) {
                        // Wide windows show list and detail together; narrow windows show the
                        // detail only while something is open, otherwise the list.
                        ListDetailLayout(
                            mode = if (wide) PaneMode.Both else if (detail != null) PaneMode.Detail else PaneMode.List,
                            listWidth = 380.dp,
                            list = {
                                when (section.value) {
                                    // The calendar is reached through the Tasks button, whose flag
                                    // is the calendar; tapping an order opens Orders with that
                                    // order's id.
                                    Section.Home -> HomePane(store, { open(NavButton.Tasks) }, { open(NavButton.Orders); orderRequest.value = it })
                                    Section.More -> if (directoriesVisible.value) {
                                        // Company has no NavButton, so its entry resets to the hub
                                        // itself and then sets its own flag.
                                        HubPage("Ещё", { open(NavButton.Management) }, "Справочники",
                                            directoryButtons.map { Triple(it.icon, it.label) { open(it) } } +
                                                Triple(AppIcons.company, "Компания") { returnToDirectories(); companyVisible.value = true })
                                    } else {
                                        // The More hub lists the enabled buttons that are not
                                        // already on the bar, and never the Management entry that
                                        // leads to the hub itself.
                                        HubPage(null, {}, Section.More.label, menu.enabled().filter { it !in bar && it != NavButton.Management }
                                            .map { Triple(it.icon, it.label) { open(it) } })
                                    }
                                    Section.Finance -> FinanceScreen(store)
                                    // The requests are passed in as values; the first callback
                                    // clears both once OrdersScreen has handled them, and the
                                    // second opens a section by its Section.
                                    Section.Orders -> OrdersScreen(store, orderRequest.value, newOrderRequest.value,
                                        { orderRequest.value = null; newOrderRequest.value = false }, { open(sectionButtons[it.ordinal]) })
                                    Section.Clients -> ClientsScreen(store) { open(NavButton.Orders); orderRequest.value = it }
                                    else -> PlaceholderPage(null, section.value.label, {})
                                }
                            },
                            detail = {
                                Box(Modifier.padding(start = if (wide) 16.dp else 0.dp)) {
                                    (detail ?: pane.content)?.invoke() ?: PanePlaceholder("Выберите, что открыть")
                                }
                            },
                        )
                    }
                }
                // The bottom bar sits below the panes and stays above the navigation bar insets.
                Row(Modifier.fillMaxWidth().background(p.surface).safeNavigationBarsPadding().padding(vertical = 4.dp)) {
                    // Each bar button is highlighted when it is the `current` one.
                    bar.forEach { BarItem(it.icon, it.label, it == current) { open(it) } }
                    // The More item is highlighted whenever the current button is not on the bar,
                    // for example a hub destination.
                    BarItem(Section.More.vector, Section.More.label, current !in bar) { open(NavButton.Management) }
                }
            }
        }
    }
}

@Composable
private fun RowScope.BarItem(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected items use the primary colour; all others are muted.
    val color = if (selected) palette().primary else palette().muted
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), color)
        // Items share the row width equally, so labels are kept to one line and cut with an
        // ellipsis.
        Text(label, color = color, fontSize = if (largeUi) 12.sp else 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Хаб: заголовок и пункты, каждый открывает свой экран. */
@Composable
private fun HubPage(back: String?, onBack: () -> Unit, title: String, entries: List<Triple<ImageVector, String, () -> Unit>>) {
    // The hub scrolls, so long lists of entries stay reachable.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With a null `back`, as on the root More hub, no back link is drawn.
        back?.let { BackLink(it, onBack) }
        Text(title, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        // Each entry is an icon, a label and the action run when its card is tapped.
        entries.forEach { (icon, label, onClick) ->
            AppCard(onClick = onClick) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(icon, null, Modifier.size(22.dp), palette().primary)
                    Text(label, Modifier.weight(1f), color = palette().text, fontSize = if (largeUi) 18.sp else 16.sp, fontWeight = FontWeight.SemiBold)
                    Icon(AppIcons.chevronRight, null, Modifier.size(18.dp), palette().muted)
                }
            }
        }
    }
}

/** Экран, которого ещё нет: заголовок, «назад» и спокойная заглушка. */
@Composable
private fun PlaceholderPage(back: String?, title: String, onBack: () -> Unit, extra: @Composable () -> Unit = {}) {
    // The title and back link stay at the top, and the message fills the space that is left.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        back?.let { BackLink(it, onBack) }
        Text(title, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        // An optional slot between the title and the placeholder message, empty by default.
        extra()
        Box(Modifier.weight(1f)) { PanePlaceholder("Раздел «$title» пока не готов") }
    }
}

/** «Главная»: напоминание о копии, что сдать и примерить, ближайшие события и вход в календарь. */
@Composable
private fun HomePane(store: ClientStore, onCalendar: () -> Unit, onOrder: (Long) -> Unit) {
    // The agenda is recomputed only when the store or today's date text changes.
    val today = currentDateText
    // If reading the orders fails, the agenda is built from an empty list rather than failing the
    // page.
    val agenda = remember(store, today) { homeAgenda(runCatching { store.allWorkOrders() }.getOrDefault(emptyList()), today, 3) }
    // Today and Tomorrow share the Today chip style; urgencies without a listed case get the plain
    // style.
    fun dueChip(order: WorkOrderSummary) = dueChipText(order, today) to when (dueUrgency(order, today)) {
        DueUrgency.Overdue -> ChipKind.Overdue
        DueUrgency.Today, DueUrgency.Tomorrow -> ChipKind.Today
        DueUrgency.Done -> ChipKind.Done
        else -> ChipKind.Plain
    }
    // Only the first five characters of the fitting date are shown; `trim` drops the trailing
    // space when the time is empty.
    fun fittingChip(order: WorkOrderSummary) = "Примерка ${order.fittingDate.take(5)} ${order.fittingTime}".trim() to ChipKind.Fitting
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(Section.Home.label, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        BackupReminderBanner(store)
        LocalAppServices.current.updates?.let { AppUpdateBanner(it) }
        // `ordersWord` picks the word form that matches the count.
        HintText(if (agenda.inWork == 0) "Нарядов в работе нет" else "В работе ${agenda.inWork} ${ordersWord(agenda.inWork)}")
        // Blocks with no rows are filtered out; in the upcoming block each event uses the fitting
        // chip or the due chip according to its `fitting` flag.
        listOf(
            Triple("Сдать сегодня", agenda.dueToday.map { it to dueChip(it) }, AppIcons.clock),
            Triple("Просрочено", agenda.overdue.map { it to dueChip(it) }, AppIcons.warning),
            Triple("Примерки сегодня и завтра", agenda.fittingsSoon.map { it to fittingChip(it) }, AppIcons.tooth),
            Triple("Ближайшие события", agenda.upcoming.map { it.order to if (it.fitting) fittingChip(it.order) else dueChip(it.order) }, AppIcons.calendar),
        ).filter { it.second.isNotEmpty() }.forEach { (title, rows, icon) ->
            SectionCard(title, icon) {
                rows.forEach { (order, chip) ->
                    AppCard(onClick = { onOrder(order.id) }) {
                        // A blank patient name is passed as null, so no second line is requested.
                        ListContentRow("№${order.number} · ${order.clientName}", order.patientName.ifBlank { null })
                        StatusChip(chip.first, chip.second)
                    }
                }
            }
        }
        // The calendar button stays at the end of the page, below any agenda blocks.
        ActionButton("Календарь сдач и примерок", onCalendar, Modifier.fillMaxWidth(), false)
    }
}
