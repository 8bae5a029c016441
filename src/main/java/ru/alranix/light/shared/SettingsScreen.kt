/*
 * Shows the account settings screen and the navigation menu editor, both backed by the account's
 * SharedPreferences. themeModeSetting reads the theme, falling back to the older boolean key.
 * SettingsScreen renders either the menu editor or the order notification screen in place of
 * itself while their flags are set. Otherwise it writes each choice through save(), whose revision
 * counter makes later reads return the new values. NavMenuEditor keeps rows, disabled buttons and
 * column count in state objects that it shares with DragPointerInputHandler. Its change()
 * normalizes the rows and commits them, and restores the previous layout if commit fails.
 */
package ru.alranix.light.shared

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/** Тема аккаунта: `theme_mode`, а без него прежний ключ `dark_theme` (true — тёмная, false — светлая). */
internal fun themeModeSetting(settings: SharedPreferences?): ThemeMode = ThemeMode.from(
    settings?.getString("theme_mode", null)
        ?: settings?.takeIf { it.contains("dark_theme") }?.let { if (it.getBoolean("dark_theme", false)) ThemeMode.Dark.key else ThemeMode.Light.key },
)

/**
 * «Настройки»: тема и вид, меню, валюта и страна телефонов, наряды, блокировка и напоминания о
 * копиях. Всё, кроме напоминаний (они в [store]), пишется сразу в настройки аккаунта [settings];
 * [onMenuChange] получает сохранённую раскладку меню.
 */
@Composable
fun SettingsScreen(store: ClientStore, settings: SharedPreferences, onBack: () -> Unit, onMenuChange: (NavMenuConfig) -> Unit = {}) {
    var menuOpen by remember { mutableStateOf(false) }
    PlatformBackHandler(menuOpen) { menuOpen = false }
    if (menuOpen) {
        // The editor is seeded from the stored "nav_menu" text. Each accepted layout is stored in
        // text form before the caller is told.
        NavMenuEditor(navMenuConfig(settings.getString("nav_menu", null)), { menuOpen = false }) { config ->
            settings.edit().putString("nav_menu", navMenuText(config)).apply()
            onMenuChange(config)
        }
        return
    }
    var notificationsOpen by remember { mutableStateOf(false) }
    PlatformBackHandler(notificationsOpen) { notificationsOpen = false }
    if (notificationsOpen) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BackLink("Настройки", { notificationsOpen = false })
            OrderNotificationSettingsScreen(store)
        }
        return
    }
    // Keys are read afresh after each write, which bumps the revision.
    var revision by remember(settings) { mutableIntStateOf(0) }
    fun save(change: SharedPreferences.Editor.() -> Unit) {
        val editor = settings.edit()
        editor.change()
        editor.apply()
        revision++
    }
    // Reading revision inside let ties this read to that state. After save() bumps it, the
    // composition reruns and getBoolean returns the new value.
    fun flag(key: String, default: Boolean) = revision.let { settings.getBoolean(key, default) }
    val theme = revision.let { themeModeSetting(settings) }
    val style = revision.let { UiStyle.from(settings.getString("ui_style", null)) }
    // Loaded once per store. It is replaced only after the store confirms a save.
    var reminders by remember(store) { mutableStateOf(store.orderNotificationSettings()) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("Ещё", onBack)
        Text("Настройки", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        SectionCard("Тема", AppIcons.visibility) {
            // Both keys are written: theme_mode gets the mode key, and dark_theme is true only for
            // Dark. themeModeSetting prefers theme_mode and falls back to dark_theme.
            ThemeMode.entries.forEach { mode ->
                OptionRow(mode.title, theme == mode) { save { putString("theme_mode", mode.key); putBoolean("dark_theme", mode == ThemeMode.Dark) } }
            }
            HintText(theme.description)
        }
        SectionCard("Вид интерфейса", AppIcons.settings) {
            UiStyle.entries.forEach { option -> OptionRow(option.title, style == option) { save { putString("ui_style", option.key) } } }
            HintText(style.description)
        }
        SectionCard("Меню", AppIcons.more) {
            HintText("Порядок кнопок, их число в строке и кнопки, убранные из меню.")
            ActionButton("Настроить меню", { menuOpen = true }, Modifier.fillMaxWidth(), false)
        }
        SectionCard("Валюта и телефон", AppIcons.finance) {
            CurrencyField(settings)
            PhoneCountryField(settings)
        }
        SectionCard("Наряды", AppIcons.orders) {
            SwitchRow("Выбор врача в наряде", flag("doctor_selection_enabled", true)) { save { putBoolean("doctor_selection_enabled", it) } }
            // The "doctor required" switch is shown only while doctor selection is on. Its stored
            // value is kept while it is hidden.
            if (flag("doctor_selection_enabled", true)) {
                SwitchRow("Врач обязателен", flag("doctor_required", false)) { save { putBoolean("doctor_required", it) } }
            }
            SwitchRow("Разделы прайса при выборе работ", flag("use_price_sections", false)) { save { putBoolean("use_price_sections", it) } }
            SwitchRow("Разделы операций при выборе операций", flag("use_operation_sections", false)) { save { putBoolean("use_operation_sections", it) } }
        }
        InvoiceSettingsScreen(store)
        SecuritySettingsScreen()
        SectionCard("Уведомления", AppIcons.clock) {
            HintText("Сводка дня, напоминания о сдачах и примерках, тихое время.")
            ActionButton("Уведомления о нарядах", { notificationsOpen = true }, Modifier.fillMaxWidth(), false)
        }
        // The new value is shown only when the result succeeds. On failure the old value stays and
        // the error text appears below.
        BackupReminderSettings(reminders) { next ->
            store.saveOrderNotificationSettings(next) { result ->
                result.onSuccess { reminders = next; message = null }.onFailure { message = it.message ?: "Не удалось сохранить настройку" }
            }
        }
        message?.let { NoticeBox(it, true) }
    }
}

/**
 * Редактор меню: после долгого нажатия кнопку перетаскивают между строками, «×» убирает её в
 * выключенные, нажатие на выключенную возвращает её в конец меню; в строке 5–7 кнопок. Раскладку,
 * которую принимают правила [NavMenuConfig], получает [onConfigChange]; отказ показывается.
 */
@Composable
internal fun NavMenuEditor(config: NavMenuConfig, onBack: () -> Unit, onConfigChange: (NavMenuConfig) -> Unit) {
    // These states are remembered without a key, so a later change to the config parameter does
    // not reset a layout already being edited.
    val grid = remember { mutableStateOf(config.rows) }
    val disabled = remember { mutableStateOf(config.disabled) }
    val columns = remember { mutableStateOf(config.columns) }
    val dragButton = remember { mutableStateOf<NavButton?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Stays 0 until onSizeChanged measures the panel. Cell positions and sizes depend on it.
    val panelWidthPx = remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val cellHeight = if (largeUi) 84.dp else 72.dp
    val density = LocalDensity.current
    val cellHeightPx = with(density) { cellHeight.toPx() }
    val cellWidthDp = with(density) { cellWidth(panelWidthPx, columns).toDp() }
    val p = palette()

    // A layout the rules refuse (fewer than MIN_ENABLED buttons) is put back as it was.
    fun change(rows: List<List<NavButton>>, off: List<NavButton>) {
        // Snapshot of rows and disabled buttons, restored if commit refuses the new layout.
        val before = grid.value to disabled.value
        // Copies every row into mutable lists before normalize reflows them for the current column
        // count.
        grid.value = rows.map { it.toMutableList() }.toMutableList().also { normalize(columns, it) }
        disabled.value = off
        // commit receives the same state holders. Success clears any earlier refusal message.
        commit(onConfigChange, grid, disabled, columns).onSuccess { message = null }.onFailure {
            grid.value = before.first
            disabled.value = before.second
            message = it.message
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackLink("Настройки", onBack)
        Text("Меню", color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
        SectionLabel("Кнопок в строке")
        AppSegmented((NavMenuConfig.MIN_COLUMNS..NavMenuConfig.MAX_COLUMNS).map { it.toString() }, columns.value.toString()) {
            // The current rows and disabled list are passed back through change(), so a new column
            // count reflows the grid and is committed.
            columns.value = it.toInt()
            change(grid.value, disabled.value)
        }
        HintText("Выделенные кнопки — в нижней панели, остальные — в «Ещё». Удерживайте кнопку и перетащите её; «×» убирает кнопку из меню.")
        // In the flattened order, the first columns−1 cells get the thick primary border, e.g.
        // with 5 columns, indices 0 to 3.
        val bar = columns.value - 1
        // Flattens the grid into (button, row, column) triples; the index in this list drives the
        // border choice.
        val cells = grid.value.flatMapIndexed { row, buttons -> buttons.mapIndexed { col, button -> Triple(button, row, col) } }
        // The panel is one cell high per row. Its measured width is stored for cellWidth.
        Box(Modifier.fillMaxWidth().height(cellHeight * grid.value.size).onSizeChanged { panelWidthPx.value = it.width }) {
            cells.forEachIndexed { index, (button, row, col) ->
                // Keyed by button, so a cell keeps its gesture while the drag moves it to another place.
                key(button) {
                    val dragging = dragButton.value == button
                    // The handler gets the shared state holders, so the drag reads and writes the
                    // live grid, columns and offset.
                    val handler = remember(button, cellHeightPx) {
                        DragPointerInputHandler(button, dragButton, dragOffset, grid, columns, onConfigChange, disabled, cellHeightPx, panelWidthPx)
                    }
                    Box(
                        Modifier
                            .offset {
                                // Only the dragged cell adds the drag offset. For example, column
                                // 2 with 100 px cells and a shift of 15 px gives x = 215.
                                val shift = if (dragging) dragOffset.value else Offset.Zero
                                IntOffset((col * cellWidth(panelWidthPx, columns) + shift.x).roundToInt(), (row * cellHeightPx + shift.y).roundToInt())
                            }
                            .zIndex(if (dragging) 1f else 0f)
                            .size(cellWidthDp, cellHeight)
                            .padding(3.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (dragging) p.tint else p.surface)
                            .border(if (index < bar) 2.dp else 1.dp, if (index < bar) p.primary else p.line, RoundedCornerShape(12.dp))
                            .pointerInput(button, handler),
                    ) {
                        Column(Modifier.fillMaxSize().padding(horizontal = 2.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                            Icon(button.icon, null, Modifier.size(22.dp), p.primary)
                            Text(button.label, color = p.text, fontSize = if (largeUi) 12.sp else 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Icon(
                            AppIcons.close, "Убрать «${button.label}»",
                            Modifier.align(Alignment.TopEnd).size(18.dp).clickable {
                                // Removes the button from whichever row holds it and appends it to
                                // the disabled list. If the rules refuse the result, change() puts
                                // it back.
                                change(grid.value.map { it - button }, disabled.value + button)
                            }.padding(2.dp),
                            p.muted,
                        )
                    }
                }
            }
        }
        message?.let { NoticeBox(it, true) }
        SectionLabel("Убраны из меню")
        if (disabled.value.isEmpty()) HintText("Все кнопки в меню.")
        // Tapping a disabled button appends it to the last row and removes it from the disabled
        // list. normalize then reflows the rows.
        disabled.value.forEach { button ->
            AppCard(onClick = { change(grid.value.dropLast(1) + listOf(grid.value.last() + button), disabled.value - button) }) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(button.icon, null, Modifier.size(22.dp), p.muted)
                    Text(button.label, Modifier.weight(1f), color = p.text, fontSize = if (largeUi) 17.sp else 15.sp)
                    Text("Вернуть", color = p.primary, fontSize = if (largeUi) 15.sp else 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
