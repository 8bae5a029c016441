/*
 * Formats and parses money kept as Long minor units (hundredths), builds Russian count phrases and
 * payment-status labels, and converts dates between ISO YYYY-MM-DD and DD.MM.YYYY. salaryReport
 * combines these helpers. It filters the snapshot's accruals and salary payments through
 * FinanceMonth.contains and takes opening and closing balances from the snapshot. It then renders
 * each amount with formatFinanceAmount and each date with financeDateLabel into an ordered list of
 * report rows.
 */
package ru.alranix.light.shared

/**
 * The sign is stripped and the digits padded to at least three, so there is always one whole digit
 * and two fraction digits. For example, -123456 becomes "−1 234,56", 5 becomes "0,05" and 1200
 * becomes "12".
 */
fun financeAmountNumber(minor: Long): String {
    val digits = minor.toString().removePrefix("-").padStart(3, '0')
    // The whole part is reversed before chunking so that groups of three are counted from the
    // right. For "1234", the reversed "4321" is split into "432" and "1", then reversed back to "1
    // 234".
    val whole = digits.dropLast(2).reversed().chunked(3).joinToString(" ").reversed()
    val fraction = digits.takeLast(2)
    val sign = if (minor < 0L) "−" else ""
    val tail = if (fraction == "00") "" else ",$fraction"
    return "$sign$whole$tail"
}

fun formatFinanceAmount(minor: Long, currency: String = activeCurrencySymbol()): String =
    "${financeAmountNumber(minor)} $currency".trimEnd()

/**
 * Teens (11..14 mod 100) are checked before the last digit, so 11 takes the plural form while 21
 * takes the singular.
 */
fun financeOrderCount(count: Int): String {
    val word = when {
        count % 100 in 11..14 -> "нарядов"
        count % 10 == 1 -> "наряд"
        count % 10 in 2..4 -> "наряда"
        else -> "нарядов"
    }
    return "$count $word"
}

fun financePaymentCount(count: Int): String {
    val word = when {
        count % 100 in 11..14 -> "оплат"
        count % 10 == 1 -> "оплата"
        count % 10 in 2..4 -> "оплаты"
        else -> "оплат"
    }
    return "$count $word"
}

/**
 * A zero total counts as fully paid, and so does any overpayment.
 */
fun financeOrderPaymentStatus(totalMinor: Long, paidMinor: Long): String = when {
    paidMinor >= totalMinor -> "Оплачен"
    paidMinor > 0L -> "Частично оплачен"
    else -> "Не оплачен"
}

/**
 * Spaces, no-break and narrow no-break spaces are removed and a comma counts as the decimal point,
 * so "1 234,5" becomes 123450.
 */
fun parseFinanceAmount(raw: String): Long? {
    val normalized = raw
        .trim()
        .replace(" ", "")
        .replace("\u00A0", "")
        .replace("\u202F", "")
        .replace(',', '.')
    // No sign is accepted, so negative input returns null. At most 12 whole digits and 2 fraction
    // digits are allowed, which keeps the result well inside Long.
    if (!Regex("[0-9]{1,12}(\\.[0-9]{1,2})?").matches(normalized)) return null
    val whole = normalized.substringBefore('.').toLongOrNull() ?: return null
    // A single fraction digit is padded on the right, so ".5" means 50. With no fraction the empty
    // string pads to "00".
    val fraction = normalized
        .substringAfter('.', "")
        .padEnd(2, '0')
        .toLongOrNull() ?: return null
    return whole * 100L + fraction
}

/**
 * "2024-03-05" becomes "05.03.2024". Strings shorter than 10 characters are returned unchanged.
 */
fun financeDateLabel(date: String): String =
    if (date.length >= 10) "${date.substring(8, 10)}.${date.substring(5, 7)}.${date.take(4)}" else date

fun financeDateInput(raw: String): String? {
    val source = raw.trim()
    val normalized = when {
        source.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> source
        source.matches(Regex("\\d{2}\\.\\d{2}\\.\\d{4}")) ->
            "${source.substring(6)}-${source.substring(3, 5)}-${source.take(2)}"
        else -> return null
    }
    val year = normalized.take(4).toInt()
    val month = normalized.substring(5, 7).toInt()
    val day = normalized.substring(8).toInt()
    // Only the ISO form goes on, since the dotted form is reordered above. "29.02.2023" fails the
    // day check here, while "29.02.2024" returns "2024-02-29".
    if (year !in 1900..9999 || month !in 1..12) return null
    val days = when (month) {
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
    return normalized.takeIf { day in 1..days }
}

fun salaryReport(
    snapshot: FinanceSnapshot,
    technician: Technician,
    month: FinanceMonth,
    company: CompanyProfile,
): SalaryReport {
    // Sorting by date and then id gives a stable order when several entries share a date.
    val accruals = snapshot.salary
        .filter { it.technicianId == technician.id && month.contains(it.date) }
        .sortedWith(compareBy({ it.date }, { it.id }))
    val payments = snapshot.transactions
        .filter { it.kind == FinanceKind.Salary && it.technicianId == technician.id && month.contains(it.date) }
        .sortedWith(compareBy({ it.date }, { it.id }))
    // Opening is read at the first day of the month and closing at the first day of the next
    // month. In all-time mode opening is 0 and closing gets null.
    val opening = if (month.allTime) 0L else snapshot.salaryBalance(technician.id, "${month.key}-01")
    val closing = snapshot.salaryBalance(
        technician.id,
        if (month.allTime) null else "${month.shift(1).key}-01",
    )
    val rows = buildList {
        add(FinanceReportRow(company.laboratoryName.ifBlank { "Техно-учёт Лайт" }, null, true))
        add(FinanceReportRow("Техник: ${technician.name}", null, false))
        add(FinanceReportRow("Период: ${month.title}", null, false))
        // A non-negative balance is shown as a debt to the technician and a negative one as an
        // advance. Either way the absolute value is printed.
        add(
            FinanceReportRow(
                if (opening >= 0L) "Долг на начало периода" else "Аванс на начало периода",
                formatFinanceAmount(kotlin.math.abs(opening)),
                false,
            ),
        )
        add(FinanceReportRow("Начисления и корректировки", null, true))
        if (accruals.isEmpty()) add(FinanceReportRow("Нет начислений за период", null, false))
        accruals.forEach { accrual ->
            add(
                FinanceReportRow(
                    "${financeDateLabel(accrual.date)} · Наряд №${accrual.orderNumber} · ${accrual.clientName}",
                    null,
                    false,
                ),
            )
            // Corrections keep their own amount and get a prefix, so they change the "Итого
            // начислено" sum by that amount.
            val title = if (accrual.correction) "Отмена начисления: " else ""
            add(
                FinanceReportRow(
                    "$title${accrual.operation} · ${accrual.quantity} × ${formatFinanceAmount(accrual.unitPriceMinor)}",
                    formatFinanceAmount(accrual.amountMinor),
                    false,
                ),
            )
        }
        add(FinanceReportRow("Итого начислено", formatFinanceAmount(accruals.sumOf { it.amountMinor }), true))
        add(FinanceReportRow("Выплаты", null, true))
        if (payments.isEmpty()) add(FinanceReportRow("Нет выплат за период", null, false))
        payments.forEach { payment ->
            add(
                FinanceReportRow(
                    "${financeDateLabel(payment.date)}${if (payment.notes.isBlank()) "" else " · ${payment.notes}"}",
                    formatFinanceAmount(payment.amountMinor),
                    false,
                ),
            )
            // Each allocation of a payment is listed under it and does not add to the paid total.
            payment.allocations.forEach { allocation ->
                add(FinanceReportRow("Зачтено: ${allocation.label}", formatFinanceAmount(allocation.amountMinor), false))
            }
        }
        add(FinanceReportRow("Итого выплачено", formatFinanceAmount(payments.sumOf { it.amountMinor }), true))
        add(
            FinanceReportRow(
                if (closing >= 0L) "Осталось выплатить на конец периода" else "Аванс на конец периода",
                formatFinanceAmount(kotlin.math.abs(closing)),
                true,
            ),
        )
        add(
            FinanceReportRow(
                "Непогашенные начисления за всё время на ${financeDateLabel(snapshot.today)}",
                null,
                true,
            ),
        )
        // This section ignores the chosen month and lists every accrual with a remaining balance.
        val outstanding = snapshot.salary.filter { it.technicianId == technician.id && it.remainingMinor > 0L }
        if (outstanding.isEmpty()) add(FinanceReportRow("Нет непогашенных начислений", null, false))
        outstanding.forEach { accrual ->
            add(
                FinanceReportRow(
                    "Наряд №${accrual.orderNumber} · ${accrual.operation}",
                    formatFinanceAmount(accrual.remainingMinor),
                    false,
                ),
            )
        }
        add(FinanceReportRow("Сформировано: ${financeDateLabel(snapshot.today)}", null, false))
    }
    return SalaryReport(
        title = "Расчётный лист · ${technician.name}",
        fileName = "Зарплата_${technician.name}_${month.key}.pdf",
        rows = rows,
    )
}
