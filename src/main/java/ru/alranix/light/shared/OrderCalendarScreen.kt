/*
 * Builds a calendar of order due dates and fittings with a week view and a month view.
 * calendarOrderEvents turns unfinished orders into dated events. OrderCalendarScreen groups those
 * events by date text and sorts each listed day's events with eventOrder. The selected day, the
 * shown month and the view mode live in OrderCalendarScreen. A shared grid, paged by arrows or
 * horizontal swipes, changes that state, and a LazyColumn below it lists either the selected
 * week's seven days or only the selected day. The cell, card, dot and legend composables only
 * render what they receive and report clicks through callbacks.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Indexed by month - 1, since ScheduleDate months run 1 to 12; used for the month-view title.
 */
private val monthsNominative = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
)

/**
 * Indexed directly by ScheduleDate.weekday in dayTitle and the grid header, so weekday 0 is taken
 * to be Monday and indices 5 and 6 are the weekend days.
 */
private val weekdaysShort = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/**
 * Genitive forms for "3 марта"-style titles, also indexed by month - 1.
 */
private val monthsGenitive = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря"
)

// Заголовок дня в списке: «Пн, 3 марта».
private fun dayTitle(date: String): String =
    ScheduleDate.parse(date)?.let { "${weekdaysShort[it.weekday]}, ${it.day} ${monthsGenitive[it.month - 1]}" } ?: date

/**
 * Orders whose status counts as done produce nothing. Each other order yields zero, one or two
 * events sharing its id, told apart only by the fitting flag. An order with a parsable due date
 * and a planned, unreturned fitting with a parsable date gives two events, possibly on the same
 * day.
 */
internal fun calendarOrderEvents(orders: List<WorkOrderSummary>): List<CalendarOrderEvent> =
    orders.filterNot { isOrderDone(it.status) }.flatMap { order ->
        buildList {
            // An unparsable or blank due date drops the due event silently rather than placing it
            // on some day.
            if (ScheduleDate.parse(order.dueDate) != null) {
                add(
                    CalendarOrderEvent(
                        orderId = order.id,
                        number = order.number,
                        client = order.clientName,
                        patient = order.patientName,
                        fitting = false,
                        date = order.dueDate,
                        time = order.dueTime
                    )
                )
            }
            // A fitting that was already returned no longer appears, even if its date is still
            // set.
            if (order.fittingPlanned && !order.fittingReturned && ScheduleDate.parse(order.fittingDate) != null) {
                add(
                    CalendarOrderEvent(
                        orderId = order.id,
                        number = order.number,
                        client = order.clientName,
                        patient = order.patientName,
                        fitting = true,
                        date = order.fittingDate,
                        time = order.fittingTime
                    )
                )
            }
        }
    }

/**
 * Pads the month so it starts on the column of its first weekday and fills whole weeks. Null marks
 * an empty cell.
 */
internal fun calendarMonthCells(year: Int, month: Int): List<ScheduleDate?> {
    val first = ScheduleDate(year, month, 1)
    val leading = List(first.weekday) { null }
    val days = (1..first.daysInMonth).map { ScheduleDate(year, month, it) }
    val allCells = leading + days
    // Example: a 31-day month starting on weekday 2 gives 2 + 31 = 33 cells and (7 - 5) % 7 = 2
    // trailing nulls, 35 in total. When the count is already a multiple of 7, the outer % 7 turns
    // 7 into 0, so no blank row is added.
    val trailing = List((7 - allCells.size % 7) % 7) { null }
    return allCells + trailing
}

/**
 * Russian plural agreement by the last digits: 1 and 21 give "событие", 2 to 4 and 22 give
 * "события", 5 and 11 to 14 and 112 give "событий".
 */
internal fun eventsCountText(count: Int): String {
    val lastTwo = count % 100
    val word = when {
        // Checked before the last-digit rules so that 11 does not match the "ends in 1" case.
        lastTwo in 11..14 -> "событий"
        count % 10 == 1 -> "событие"
        count % 10 in 2..4 -> "события"
        else -> "событий"
    }
    return "$count $word"
}

/**
 * Sorts by time first. A blank time becomes "99:99", which sorts after any HH:MM string. Order
 * numbers are compared by length and then as text, so "9" comes before "10". For equal keys the
 * due event (fitting = false) comes before the fitting.
 */
private fun eventOrder(): Comparator<CalendarOrderEvent> =
    compareBy<CalendarOrderEvent>({ it.time.ifBlank { "99:99" } }, { it.number.length }, { it.number })
        .thenBy { it.fitting }

/**
 * Within one month: "3–9 марта". Across months: "28 февраля – 6 марта". No year is shown.
 */
private fun weekTitle(first: ScheduleDate, last: ScheduleDate): String {
    if (first.month == last.month) {
        return "${first.day}–${last.day} ${monthsGenitive[last.month - 1]}"
    }
    return "${first.day} ${monthsGenitive[first.month - 1]} – ${last.day} ${monthsGenitive[last.month - 1]}"
}

@Composable
fun OrderCalendarScreen(
    store: ClientStore,
    onBack: () -> Unit,
    onOrder: (Long) -> Unit,
    backLabel: String = "Главная",
) {
    // If the current date text does not parse, the screen renders nothing at all.
    val today = ScheduleDate.parse(currentDateText) ?: return
    var selected by remember { mutableStateOf(today) }
    // Always day 1 of the month shown in month view, which lets it be compared with today.copy(day
    // = 1) and paged with plusMonths.
    var shownMonth by remember { mutableStateOf(today.copy(day = 1)) }
    // Holds the segment label itself, so it must match the strings passed to AppSegmented.
    var view by remember { mutableStateOf("Неделя") }
    val week = view == "Неделя"
    // Rebuilt on every recomposition from the store's orders and keyed by the event's date text,
    // which is the same form as ScheduleDate.text.
    val events = calendarOrderEvents(store.allWorkOrders()).groupBy { it.date }
    // Steps back by the weekday index to the Monday of the selected day's week.
    val weekFirst = selected.shift(-selected.weekday)
    val weekDays = (0..6).map { weekFirst.shift(it) }
    val p = palette()
    // The month view lists only the selected day. The week view lists all seven days.
    val shownDays = if (week) weekDays else listOf(selected)
    val dayEntries = shownDays.associateWith { events[it.text].orEmpty().sortedWith(eventOrder()) }
    val listState = rememberLazyListState()
    // List position of the selected day's header: each earlier day takes a header plus its events or an empty placeholder
    val selectedIndex = shownDays.takeWhile { it != selected }
        .sumOf { 1 + maxOf(1, dayEntries[it].orEmpty().size) }
    // Runs again when the mode or the selection changes. In week mode it brings the selected day's
    // header to the top. In month mode the grid is list item 0, so it scrolls to the top instead.
    // selectedIndex assumes the week-mode list has no grid item.
    LaunchedEffect(week, selected) {
        listState.scrollToItem(if (week) selectedIndex else 0)
    }

    // Keeps the shown month in step with the selection, so picking a day or stepping a week that
    // crosses a month boundary also moves the month view.
    fun select(date: ScheduleDate) {
        selected = date
        shownMonth = date.copy(day = 1)
    }

    // In week mode both the selection and the shown month move by seven days. In month mode only
    // the shown month pages, and the selected day stays where it was.
    fun step(forward: Boolean) {
        val direction = if (forward) 1 else -1
        if (week) select(selected.shift(7 * direction))
        else shownMonth = shownMonth.plusMonths(direction)
    }

    PlatformBackHandler(true, onBack)

    // Defined once and placed in two ways. In week mode it sits fixed above the list. In month
    // mode it is the first lazy item and scrolls away with the list.
    val grid = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .pointerInput(week) {
                    // The detector is keyed on week because step reads the captured week value.
                    // Restarting on a mode change keeps swipes paging by weeks or months
                    // correctly. There is no distance threshold: any net leftward drag goes
                    // forward, any rightward drag goes back, and a net zero does nothing.
                    var dragTotal = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragTotal = 0f },
                        onDragEnd = {
                            if (dragTotal < 0f) step(true) else if (dragTotal > 0f) step(false)
                        }
                    ) { _, dragAmount -> dragTotal += dragAmount }
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppIconButton(
                    AppIcons.chevronLeft,
                    if (week) "Предыдущая неделя" else "Предыдущий месяц"
                ) { step(false) }
                // The week view shows the range of the seven displayed days. The month view shows
                // shownMonth, which need not contain the selected day.
                Text(
                    if (week) weekTitle(weekDays.first(), weekDays.last())
                    else "${monthsNominative[shownMonth.month - 1]} ${shownMonth.year}",
                    Modifier.weight(1f),
                    color = p.text,
                    fontSize = if (largeUi) 19.sp else 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                AppIconButton(
                    AppIcons.chevronRight,
                    if (week) "Следующая неделя" else "Следующий месяц"
                ) { step(true) }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Indices 5 and 6 (Сб, Вс) take the error colour to mark weekends.
                weekdaysShort.forEachIndexed { index, label ->
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = if (index >= 5) p.error else p.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // The week view is one row of real dates. The month view is the padded month split
            // into rows of seven, so null cells keep the columns aligned.
            val rows = if (week) listOf(weekDays)
            else calendarMonthCells(shownMonth.year, shownMonth.month).chunked(7)
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // A cell counts as past only when daysUntil returns a negative value; a null
                    // result counts as not past. Null cells ignore clicks.
                    row.forEach { date ->
                        CalendarDayCell(
                            date = date,
                            selected = date == selected,
                            today = date == today,
                            past = date != null && (daysUntil(date.text, today.text) ?: 0L) < 0L,
                            dayEvents = date?.let { events[it.text] }.orEmpty(),
                            modifier = Modifier.weight(1f),
                            compact = !week,
                        ) { date?.let { select(it) } }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 6.dp,
                        top = if (week) 6.dp else 2.dp,
                        bottom = if (week) 2.dp else 0.dp
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                LegendItem(p.warn, "Сдача")
                LegendItem(p.fitting, "Примерка")
                LegendItem(p.error, "Просрочено", Modifier.weight(1f))
                // Shown whenever the view has moved away from today. Paging the month view to
                // another month while today stays selected is enough to show it.
                if (selected != today || shownMonth != today.copy(day = 1)) {
                    StatusChipButton("Сегодня") { select(today) }
                }
            }
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        BackLink(backLabel, onBack)
        // Switching modes re-syncs the shown month to the selected day, undoing any month paging
        // done without selecting a day.
        AppSegmented(
            listOf("Неделя", "Месяц"),
            view
        ) { value ->
            view = value
            shownMonth = selected.copy(day = 1)
        }
        if (week) grid()
        // Measures the space left under the header and grid so the bottom spacer can size itself
        // from it.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val viewport = maxHeight
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(if (week) 10.dp else 8.dp)
            ) {
                // In month view the grid is the first item, which is why the scroll effect targets
                // index 0 in that mode.
                if (!week) item(key = "grid") { grid() }
                val groups = shownDays.map { date ->
                    Triple(
                        date,
                        dayEntries[date].orEmpty(),
                        ((daysUntil(date.text, today.text) ?: 0L) < 0L)
                    )
                }
                // Each day contributes a header, then either one placeholder or its events.
                // selectedIndex counts the items in the same way.
                groups.forEach { (date, dayEvents, past) ->
                    item(key = "day:${date.text}") {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = if (week) 6.dp else 2.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            Text(
                                dayTitle(date.text) + if (date == today) " · сегодня" else "",
                                Modifier.weight(1f),
                                color = if (date == today) p.text else p.muted,
                                fontSize = if (largeUi) 15.sp else 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (dayEvents.isNotEmpty()) {
                                Text(
                                    eventsCountText(dayEvents.size),
                                    color = p.muted,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                    // The placeholder item exists only when the day has no events, which is why
                    // each earlier day adds at least one item after its header.
                    if (dayEvents.isEmpty()) {
                        item(key = "empty:${date.text}") {
                            Text(
                                "Сдач и примерок нет",
                                Modifier
                                    .fillMaxWidth()
                                    .cardSurface()
                                    .padding(
                                        horizontal = 14.dp,
                                        vertical = if (week) 10.dp else 18.dp
                                    ),
                                p.muted,
                                fontSize = if (largeUi) 15.sp else 14.sp
                            )
                        }
                    }
                    // The key includes the fitting flag because a due event and a fitting from the
                    // same order can fall on the same day, and LazyColumn keys must be unique.
                    items(dayEvents, key = { "event:${date.text}:${it.orderId}:${it.fitting}" }) { event ->
                        CalendarEventCard(event, past, compact = week) { onOrder(event.orderId) }
                    }
                }
                // In week mode the spacer is about the viewport height minus 80dp, and never less
                // than 8dp. This leaves enough scroll room for scrollToItem to lift a late
                // weekday's header near the top instead of stopping at the list end.
                item(key = "bottom") {
                    Spacer(
                        Modifier.height(if (week) (viewport - 80.dp).coerceAtLeast(8.dp) else 8.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun CalendarDayCell(
    date: ScheduleDate?,
    selected: Boolean,
    today: Boolean,
    past: Boolean,
    dayEvents: List<CalendarOrderEvent>,
    modifier: Modifier,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    val p = palette()
    // Compact cells are used in month view. Null cells use the same height, so every row lines up.
    val height = when {
        compact && largeUi -> 34.dp
        compact -> 29.dp
        largeUi -> 54.dp
        else -> 46.dp
    }
    // Padding cells draw nothing and attach no click handler.
    if (date == null) {
        Spacer(modifier.height(height))
        return
    }
    val shape = RoundedCornerShape(12.dp)
    // The outline marks today only when it is not selected. A selected day is already marked by
    // the filled background.
    Column(
        modifier
            .height(height)
            .padding(2.dp)
            .clip(shape)
            .background(if (selected) p.primary else Color.Transparent)
            .then(
                if (today && !selected) Modifier.border(1.5.dp, p.primary, shape)
                else Modifier
            )
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            date.day.toString(),
            color = if (selected) p.onPrimary else if (past) p.muted else p.text,
            fontSize = when {
                compact && largeUi -> 15.sp
                compact -> 13.sp
                largeUi -> 17.sp
                else -> 15.sp
            },
            fontWeight = if (selected || today) FontWeight.Bold else FontWeight.Normal,
            lineHeight = if (compact) 15.sp else TextUnit.Unspecified
        )
        // The dot row keeps a fixed height whether or not it has dots, so day numbers stay at the
        // same position in every cell.
        Row(
            modifier = Modifier
                .height(if (compact) 7.dp else 8.dp)
                .padding(top = if (compact) 1.dp else 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Due events on past days get the error colour. On a selected cell both dots switch to
            // onPrimary so they stay visible on the filled background.
            if (dayEvents.any { !it.fitting }) {
                EventDot(
                    if (selected) p.onPrimary else if (past) p.error else p.warn
                )
            }
            if (dayEvents.any { it.fitting }) {
                EventDot(if (selected) p.onPrimary else p.fitting)
            }
        }
    }
}

@Composable
private fun EventDot(color: Color) {
    Box(Modifier.size(6.dp).clip(CircleShape).background(color))
}

@Composable
private fun LegendItem(color: Color, label: String, modifier: Modifier = Modifier) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EventDot(color)
        Text(label, color = palette().muted, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
private fun CalendarEventCard(
    event: CalendarOrderEvent,
    overdue: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    val p = palette()
    // Fittings are never labelled overdue. On a past day only due events become "Сдача ·
    // просрочена", and the chosen kind then sets both the icon and the accent colour.
    val (status, kind) = when {
        event.fitting -> "Примерка" to ChipKind.Fitting
        overdue -> "Сдача · просрочена" to ChipKind.Overdue
        else -> "Сдача" to ChipKind.Today
    }
    val icon = when (kind) {
        ChipKind.Fitting -> AppIcons.tooth
        ChipKind.Overdue -> AppIcons.warning
        else -> AppIcons.clock
    }
    val accent = when (kind) {
        ChipKind.Fitting -> p.fitting
        ChipKind.Overdue -> p.error
        else -> p.warn
    }
    // Overdue events are always tinted with their accent, and every kind is tinted in the large
    // interface.
    AppCard(
        color = if (largeUi || kind == ChipKind.Overdue) accent else null,
        onClick = onClick
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing time shows "Без времени" in muted, smaller text so it does not look like a
            // real time.
            Text(
                event.time.ifBlank { "Без времени" },
                Modifier.weight(1f),
                color = if (event.time.isBlank()) p.muted else p.text,
                fontSize = when {
                    event.time.isBlank() && largeUi -> 18.sp
                    event.time.isBlank() -> 15.sp
                    compact && largeUi -> 22.sp
                    compact -> 18.sp
                    largeUi -> 28.sp
                    else -> 22.sp
                },
                fontWeight = FontWeight.ExtraBold
            )
            StatusChip(status, kind, icon)
        }
        // Compact mode is used in the week view and packs the order and client into one line. The
        // month view shows labelled fields instead.
        if (compact) {
            Text(
                "Наряд №${event.number} · ${event.client}",
                color = p.text,
                fontSize = if (largeUi) 17.sp else 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "Пациент: ${event.patient.ifBlank { "не указан" }}",
                color = p.muted,
                fontSize = if (largeUi) 15.sp else 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            Text(
                "Наряд №${event.number}",
                color = p.text,
                fontSize = if (largeUi) 19.sp else 16.sp,
                fontWeight = FontWeight.Bold
            )
            EventField("Клиника", event.client)
            EventField(
                "Пациент",
                event.patient.ifBlank { "не указан" },
                muted = event.patient.isBlank()
            )
        }
    }
}

@Composable
private fun EventField(label: String, value: String, muted: Boolean = false) {
    val p = palette()
    Row(verticalAlignment = Alignment.Top) {
        // The fixed label width lines the values up in a column. Values wrap to at most two lines
        // before being cut off.
        Text(
            label,
            Modifier.width(if (largeUi) 84.dp else 70.dp),
            color = p.muted,
            fontSize = if (largeUi) 15.sp else 13.sp
        )
        Text(
            value,
            Modifier.weight(1f),
            color = if (muted) p.muted else p.text,
            fontSize = if (largeUi) 17.sp else 15.sp,
            fontWeight = if (muted) FontWeight.Normal else FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
