/*
 * Derives money figures from one set of orders, transactions and salary accruals: unpaid completed
 * orders, monthly income, expense and balance, a technician's salary balance and a client's debt
 * and advances. Each figure is recomputed from the lists on every call.
 */
package ru.alranix.light.shared

data class FinanceSnapshot(
    val today: String,
    val orders: List<FinanceOrder>,
    val transactions: List<FinanceTransaction>,
    val salary: List<SalaryEntry>,
) {
    /**
     * An order counts only once completed and still owing; orders in progress never appear.
     */
    val unpaid: List<FinanceOrder>
        get() = orders.filter { it.completed && it.remainingMinor > 0 }

    fun income(month: FinanceMonth) = transactions
        .filter { it.kind == FinanceKind.Income && month.contains(it.date) }
        .sumOf { it.amountMinor }

    /**
     * Any kind other than Income counts as expense, so salary payouts also lower the month's
     * balance.
     */
    fun expense(month: FinanceMonth) = transactions
        .filter { it.kind != FinanceKind.Income && month.contains(it.date) }
        .sumOf { it.amountMinor }

    fun balance(month: FinanceMonth) = income(month) - expense(month)

    /** Баланс сотрудника: начислено - выплачено.
     *  [before] (ISO-дата) если задано, считает только записи строго раньше этой даты. */
    fun salaryBalance(technicianId: Long, before: String? = null): Long {
        // The before cutoff compares plain strings, which matches calendar order only for
        // same-format ISO dates.
        val accrued = salary.filter { it.technicianId == technicianId && (before == null || it.date < before) }
            .sumOf { it.amountMinor }
        val paid = transactions
            .filter {
                it.technicianId == technicianId && it.kind == FinanceKind.Salary &&
                    (before == null || it.date < before)
            }
            .sumOf { it.amountMinor }
        // Positive means the technician is still owed, e.g. accrued 500 minus paid 300 gives 200.
        return accrued - paid
    }

    /** Поступления клиента, не распределённые по заказам. */
    fun clientAdvance(clientId: Long): Long = transactions
        .filter { it.kind == FinanceKind.Income && it.clientId == clientId }
        .sumOf { it.amountMinor - it.allocations.sumOf { part -> part.amountMinor } }

    fun clientBalance(clientId: Long): ClientBalance {
        // Debt comes only from completed orders.
        val debt = orders.filter { it.clientId == clientId && it.completed }.sumOf { it.remainingMinor }
        // Предоплата: сумма оплат по ещё не выполненным заказам.
        val advance = orders.filter { it.clientId == clientId && !it.completed }.sumOf { it.paidMinor }
        // Авансы вне заказов, не меньше нуля.
        val cashAdvance = clientAdvance(clientId).coerceAtLeast(0)
        return ClientBalance(debtMinor = debt, prepaidMinor = advance, advanceMinor = cashAdvance)
    }
}
