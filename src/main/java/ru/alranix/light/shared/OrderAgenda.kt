/*
 * Turns work-order summaries and "dd.mm.yyyy" date strings into a home-screen agenda, urgency
 * levels and Russian chip labels. Every date comparison goes through daysUntil, which turns both
 * dates into day numbers and subtracts them. An unreadable date yields null, and each caller
 * handles that in its own way: it skips the order, sorts it last, or reports Unknown. Completed
 * orders, as judged by isCompletedWorkOrderStatus, are dropped before any date logic. Blank times
 * sort as "99:99", so timed events come first within a day.
 */
package ru.alranix.light.shared

import ru.alranix.light.data.instantLocalLabel

/**
 * Returns the due day minus today in days. For example, "05.07.2024" against "03.07.2024" gives 2.
 * It returns null if either string fails to parse.
 */
internal fun daysUntil(date: String, today: String): Long? {
    // Дата «дд.мм.гггг» -> номер дня от 01.01.1970 (без проверки дня месяца).
    fun epochDay(value: String): Long? {
        val parts = value.trim().split('.')
        val day = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return null
        if (month !in 1..12) return null
        val year = parts.getOrNull(2)?.toIntOrNull() ?: return null
        // January and February count as the last months of the previous year, so a leap day falls
        // at the end of the shifted year. Worked example: 01.03.2000 gives era 5, yearOfEra 0,
        // dayOfYear 0, so 5*146097 - 719468 = 11017.
        val adjustedYear = if (month <= 2) year - 1 else year
        // Floors the division for negative years, which Kotlin's truncating division would
        // otherwise round toward zero.
        val era = if (adjustedYear >= 0) adjustedYear / 400 else (adjustedYear - 399) / 400
        val yearOfEra = adjustedYear - era * 400
        val monthPrime = month + if (month > 2) -3 else 9
        val dayOfYear = (153 * monthPrime + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        return (era * 146097 + dayOfEra - 719468).toLong()
    }

    val dueDay = epochDay(date) ?: return null
    val todayDay = epochDay(today) ?: return null
    return dueDay - todayDay
}

// Ближайшее предстоящее событие незавершённого заказа: запланированная
// и не возвращённая примерка либо сдача — что наступит раньше.
// Берутся только события с days >= 0; пустое время сортируется как «99:99».
internal fun upcomingEvent(order: WorkOrderSummary, today: String): UpcomingEvent? {
    if (isCompletedWorkOrderStatus(order.status)) return null
    val fitting = if (order.fittingPlanned && !order.fittingReturned) {
        daysUntil(order.fittingDate, today)?.let {
            UpcomingEvent(order, fitting = true, days = it, time = order.fittingTime.ifBlank { "99:99" })
        }
    } else null
    val due = daysUntil(order.dueDate, today)?.let {
        UpcomingEvent(order, fitting = false, days = it, time = order.dueTime.ifBlank { "99:99" })
    }
    // Past events are dropped. An order whose fitting and due date are both past yields null. Ties
    // break by time, then by order number.
    return listOfNotNull(fitting, due)
        .filter { it.days >= 0 }
        .minWithOrNull(compareBy<UpcomingEvent> { it.days }.thenBy { it.time }.thenBy { it.order.number })
}

// Сводка для «Главной» по незавершённым заказам: сдача сегодня, просроченные,
// примерки сегодня/завтра, общее число и ближайшие события.
internal fun homeAgenda(orders: List<WorkOrderSummary>, today: String, upcomingLimit: Int = 3): HomeAgenda {
    val active = orders.filterNot { isCompletedWorkOrderStatus(it.status) }

    val timeKey: (WorkOrderSummary) -> String = { it.dueTime.ifBlank { "99:99" } }
    // An order with an unparsed due date sorts after all others.
    val dueKey: (WorkOrderSummary) -> Long = { daysUntil(it.dueDate, today) ?: Long.MAX_VALUE }
    val byTime = compareBy<WorkOrderSummary>(dueKey, timeKey, { it.number })

    val dueToday = active.filter { daysUntil(it.dueDate, today) == 0L }.sortedWith(byTime)
    // Заказ без распознанной даты сдачи просроченным не считается.
    val dueLate = active.filter { (daysUntil(it.dueDate, today) ?: 0L) < 0 }.sortedWith(byTime)

    // Keeps fittings due today or tomorrow. An unparsed fitting date maps to Long.MAX_VALUE and
    // falls outside 0..1.
    val fittingsSoon = active.filter {
        it.fittingPlanned && !it.fittingReturned &&
            (daysUntil(it.fittingDate, today) ?: Long.MAX_VALUE) in 0L..1L
    }.sortedWith(compareBy<WorkOrderSummary>({ daysUntil(it.fittingDate, today) }, { it.fittingTime.ifBlank { "99:99" } }))

    val totalCount = active.size

    // Orders with no future or current event are absent here, so the list can be shorter than
    // upcomingLimit.
    val upcoming = active
        .mapNotNull { upcomingEvent(it, today) }
        .sortedWith(compareBy<UpcomingEvent> { it.days }.thenBy { it.time }.thenBy { it.order.number })
        .take(upcomingLimit)

    return HomeAgenda(dueToday, dueLate, fittingsSoon, totalCount, upcoming)
}

internal fun dueUrgency(order: WorkOrderSummary, today: String): DueUrgency {
    if (isCompletedWorkOrderStatus(order.status)) return DueUrgency.Done
    val days = daysUntil(order.dueDate, today) ?: return DueUrgency.Unknown
    return when {
        days < 0 -> DueUrgency.Overdue
        days == 0L -> DueUrgency.Today
        days == 1L -> DueUrgency.Tomorrow
        else -> DueUrgency.Later
    }
}

// Время к сдаче: «Сдача сегодня 16:00», «Сдача завтра 12:00», «Сдача 03.07 13:00».
internal fun dueChipText(order: WorkOrderSummary, today: String): String {
    val time = order.dueTime.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
    return when (dueUrgency(order, today)) {
        DueUrgency.Done -> {
            val completedAt = workOrderLocalDate(order.completedAtUtc).takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
            "Выполнен$completedAt"
        }
        DueUrgency.Overdue -> {
            // Negated to give a positive count. A due date two days ago gives "Просрочено на 2
            // дня".
            val overdue = -(daysUntil(order.dueDate, today) ?: 0L)
            "Просрочено на $overdue ${daysWord(overdue)}"
        }
        DueUrgency.Today -> "Сдача сегодня$time"
        DueUrgency.Tomorrow -> "Сдача завтра$time"
        // take(5) keeps only the "dd.mm" part of the due date.
        DueUrgency.Later -> "Сдача ${order.dueDate.take(5)}$time"
        DueUrgency.Unknown -> "Срок сдачи не указан"
    }
}

internal fun ordersWord(count: Int): String {
    // Russian plural rule: 11–14 use the genitive plural, otherwise the last digit decides. So 21
    // gives "наряд", 22 gives "наряда", and 112 gives "нарядов".
    val n = count % 100
    return when {
        n in 11..14 -> "нарядов"
        count % 10 == 1 -> "наряд"
        count % 10 in 2..4 -> "наряда"
        else -> "нарядов"
    }
}

// Дата «дд.мм.гггг» по времени устройства из отметки UTC; пусто, если отметки нет или она не читается.
internal fun workOrderLocalDate(utc: String): String =
    runCatching { instantLocalLabel(utc).take(10) }.getOrDefault("")

internal fun daysWord(n: Long): String {
    // Same plural rule as ordersWord, applied to the Long day count from the overdue label.
    val last = n % 100
    return when {
        last in 11..14 -> "дней"
        n % 10 == 1L -> "день"
        n % 10 in 2..4 -> "дня"
        else -> "дней"
    }
}
