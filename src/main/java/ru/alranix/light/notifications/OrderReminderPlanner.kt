/*
 * Builds reminder and daily summary notifications for orders whose dates and times are held as
 * "dd.MM.yyyy" and "HH:mm" strings. In plan, each order yields up to two reminders through
 * eventTime, and each of today and tomorrow yields a summary whose long text comes from
 * summaryDetails. The results are OrderEvent values sorted by firing time, each with a key built
 * from its inputs. quiet separately checks a time against the settings' quiet window.
 */
package ru.alranix.light.notifications

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

import ru.alranix.light.shared.OrderNotificationSettings

object OrderReminderPlanner {
    /**
     * STRICT resolving with uuuu rejects dates that do not exist, such as 31.02.2024, so eventTime
     * returns null for them.
     */
    private val dates = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

    // Returns null when the date or the time cannot be parsed; a blank time uses defaultTime.
    fun eventTime(date: String, time: String, zone: ZoneId, defaultTime: String = "09:00"): Long? = runCatching {
        LocalDate.parse(date, dates).atTime(LocalTime.parse(time.ifBlank { defaultTime })).atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()

    fun quiet(settings: OrderNotificationSettings, time: LocalTime): Boolean {
        if (!settings.quietEnabled) return false
        // An unparseable bound counts as not quiet, so the reminder run goes on.
        val start = runCatching { LocalTime.parse(settings.quietStart) }.getOrNull() ?: return false
        val end = runCatching { LocalTime.parse(settings.quietEnd) }.getOrNull() ?: return false
        // When start is before end the window is [start, end). When start is after end it wraps
        // past midnight: with 22:00–07:00, 23:30 and 06:59 are quiet but 07:00 is not. Equal
        // bounds are never quiet.
        return if (start < end) time >= start && time < end else start > end && (time >= start || time < end)
    }

    // Lists the fittings and deliveries of the given day, ordered by time and number.
    fun summaryDetails(orders: List<ScheduledOrder>, date: String): String = buildString {
        // Writes one titled, numbered block; the calls below put fittings before deliveries, with
        // a blank line between the blocks.
        fun group(title: String, kind: String, items: List<ScheduledOrder>, time: (ScheduledOrder) -> String) {
            if (items.isEmpty()) return
            if (isNotEmpty()) append("\n\n")
            append(title).append(":")
            // Orders without a time go last.
            items.sortedWith(compareBy<ScheduledOrder> { time(it).ifBlank { "99:99" } }.thenBy { it.number }).forEachIndexed { i, order ->
                append(if (i == 0) "\n" else "\n\n")
                append("${i + 1}) ").append("Наряд №").append(order.number).append(" ")
                append(listOf(order.client, order.patient).filter { it.isNotBlank() }.joinToString(" "))
                append("\n").append(kind).append(" ").append(date)
                val t = time(order); if (t.isNotBlank()) append(" в ").append(t)
            }
        }
        group("Примерки", "Примерка", orders.filter { it.fitting && it.fittingDate == date }) { it.fittingTime }
        group("Сдачи", "Сдача", orders.filter { it.date == date }) { it.time }
    }

    fun plan(orders: List<ScheduledOrder>, settings: OrderNotificationSettings, now: Instant, zone: ZoneId): List<OrderEvent> {
        if (!settings.enabled) return emptyList()
        val result = mutableListOf<OrderEvent>(); val today = now.atZone(zone).toLocalDate()
        if (settings.remindersEnabled) orders.forEach { order ->
            fun add(kind: String, date: String, time: String) {
                val event = eventTime(date, time, zone, settings.defaultTime) ?: return
                // Subtracts reminderHours in the zone, so an event at 10.03 14:00 with 24 hours
                // gives 09.03 14:00.
                val reminder = Instant.ofEpochMilli(event).atZone(zone).minusHours(settings.reminderHours.toLong())
                // A blank time places the event at defaultTime, so the reminder moves to
                // defaultTime on its own day. With 09:00 and 3 hours, the 06:00 result becomes
                // 09:00 on 10.03.
                val at = if (time.isBlank()) reminder.toLocalDate().atTime(LocalTime.parse(settings.defaultTime)).atZone(zone).toInstant().toEpochMilli() else reminder.toInstant().toEpochMilli()
                // The key changes whenever the event moment or reminderHours changes.
                val key = buildString { append(order.id).append(':').append(kind).append(':').append(event).append(':').append(settings.reminderHours); if (time.isBlank()) append(':').append(at) }
                // The reminder stays valid until 15 minutes after the event.
                val expires = event + 15 * 60_000L
                // Only events already over are dropped; a reminder whose firing time has passed is
                // still returned.
                if (expires <= now.toEpochMilli()) return
                result.add(
                    OrderEvent(
                        key,
                        at,
                        expires,
                        listOf("Наряд №${order.number}", order.client, order.patient).filter { it.isNotBlank() }.joinToString(" "),
                        "$kind $date${if (time.isNotBlank()) " в $time" else ""}"
                    )
                )
            }
            // A fitting is planned only when its flag is set, and an unparseable date skips just
            // that event.
            add("Сдача", order.date, order.time); if (order.fitting) add("Примерка", order.fittingDate, order.fittingTime)
        }
        // Plans summaries for today and tomorrow in the zone and skips a day with no orders.
        if (settings.summaryEnabled) listOf(today, today.plusDays(1)).forEach { day ->
            val date = day.format(dates); val at = day.atTime(LocalTime.parse(settings.summaryTime)).atZone(zone).toInstant().toEpochMilli()
            val deliveries = orders.count { it.date == date }; val fittings = orders.count { it.fitting && it.fittingDate == date }
            if (deliveries + fittings == 0) return@forEach
            // The summary expires at the start of the following day in the zone.
            val key = "summary:$day:${settings.summaryTime}"; val nextMidnight = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            val title = when { fittings == 0 -> "Сегодняшние сдачи"; deliveries == 0 -> "Сегодняшние примерки"; else -> "Сегодняшние сдачи и примерки" }
            val details = listOfNotNull(if (fittings > 0) "Примерки: $fittings" else null, if (deliveries > 0) "Сдач — $deliveries" else null)
                .joinToString(", ")
            result.add(OrderEvent(key, at, nextMidnight, title, details, summaryDetails(orders, date)))
        }
        return result.sortedBy { it.at }
    }
}
