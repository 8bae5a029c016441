/*
 * Holds a calendar month, or all-time mode when month is 0. Dates are matched by the "YYYY-MM-"
 * prefix, and stepping goes through a linear month index.
 */
package ru.alranix.light.shared

data class FinanceMonth(
    val year: Int,
    val month: Int, // 1..12, или 0 — режим «Всё время»
) {
    val allTime: Boolean get() = month == 0

    val key: String
        get() = if (allTime) "all" else "$year-${month.toString().padStart(2, '0')}"

    val index: Int get() = year * 12 + (month - 1)

    val title: String
        get() = if (allTime) "За всё время" else "${names[month - 1]} $year"

    /**
     * In all-time mode every date matches.
     */
    fun contains(date: String): Boolean = allTime || date.startsWith("$key-")

    /**
     * Index counts months linearly. For example, 2024-12 has index 24299, so shift(1) gives 24300,
     * which is 2025-01.
     */
    fun shift(delta: Int): FinanceMonth {
        val next = index + delta
        return FinanceMonth(next / 12, next % 12 + 1)
    }

    companion object {
        val ALL = FinanceMonth(0, 0)

        val names = listOf(
            "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
        )

        /** Месяц из ISO-даты YYYY-MM-DD. */
        fun fromDate(date: String): FinanceMonth =
            FinanceMonth(date.take(4).toInt(), date.substring(5, 7).toInt())
    }
}
