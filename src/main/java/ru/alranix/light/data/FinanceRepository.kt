package ru.alranix.light.data

import ru.alranix.light.shared.financeDateInput

fun financeLocalDate(timestamp: String): String =
    runCatching { instantLocalDateText(timestamp) }
        .getOrElse { financeDateInput(timestamp.take(10)) ?: "" }

fun completedFinanceStatus(status: String): Boolean =
    status.trim().lowercase() in setOf("завершен", "завершён", "завершенный", "завершённый")
