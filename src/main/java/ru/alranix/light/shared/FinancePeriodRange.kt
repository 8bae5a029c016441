/*
 * Bounds month navigation between the first month with a dated record and today's month, plus an
 * all-time entry past the current month. from builds the range from a snapshot, while previous and
 * next step one month, stopping at the first month and moving between the current month and all
 * time.
 */
package ru.alranix.light.shared

data class FinancePeriodRange(val first: FinanceMonth, val current: FinanceMonth) {
    fun allowed(month: FinanceMonth): Boolean = month.allTime || month.index in first.index..current.index
    fun previous(month: FinanceMonth): FinanceMonth = when {
        month.allTime -> current
        month.index > first.index -> month.shift(-1)
        else -> month
    }
    fun next(month: FinanceMonth): FinanceMonth = when {
        month.allTime -> month
        // Stepping past the current month goes to all time, and previous from all time returns to
        // the current month.
        month.index >= current.index -> FinanceMonth.ALL
        else -> month.shift(1)
    }
    companion object {
        fun from(snapshot: FinanceSnapshot): FinancePeriodRange {
            val current = FinanceMonth.fromDate(snapshot.today)
            val dates = snapshot.orders.flatMap { listOf(it.createdDate, it.completedDate) } +
                snapshot.transactions.map { it.date } + snapshot.salary.map { it.date }
            // Earliest valid date not later than today marks the first month
            val first = dates.mapNotNull { financeDateInput(it.take(10)) }
                .filter { it <= snapshot.today }.minOrNull()?.let { FinanceMonth.fromDate(it) } ?: current
            return FinancePeriodRange(first, current)
        }
    }
}
