/*
 * Holds a calendar date and formats it as zero-padded day.month.year text, with month lengths
 * following the Gregorian leap rule. shift and plusMonths build new dates from daysInMonth, so
 * results stay valid whenever the start date is valid. parse reads the text format back and
 * returns null for any malformed or out-of-range input.
 */
package ru.alranix.light.shared

internal data class ScheduleDate(val year: Int, val month: Int, val day: Int) {
    val text: String get() = "${day.toString().padStart(2, '0')}.${month.toString().padStart(2, '0')}.$year"
    val daysInMonth: Int get() = when (month) {
        2 -> if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    // Zeller's congruence, shifted so that Monday is 0
    val weekday: Int get() {
        val adjustedYear = year - if (month < 3) 1 else 0
        val adjustedMonth = month + if (month < 3) 12 else 0
        val zellerDay = (day + ((adjustedMonth + 1) * 13) / 5 + adjustedYear % 100 + adjustedYear % 100 / 4 + adjustedYear / 100 / 4 + 5 * (adjustedYear / 100)) % 7
        // Zeller's 0 is Saturday, so adding 5 maps Saturday to 5 and Monday (2) to 0.
        return (zellerDay + 5) % 7
    }

    fun shift(days: Int): ScheduleDate {
        var result = this
        // Walks one day per step, so cost grows with the size of days; zero returns this
        // unchanged.
        repeat(kotlin.math.abs(days)) {
            result = if (days > 0) {
                when {
                    result.day < result.daysInMonth -> result.copy(day = result.day + 1)
                    result.month < 12 -> result.copy(month = result.month + 1, day = 1)
                    else -> ScheduleDate(result.year + 1, 1, 1)
                }
            } else {
                when {
                    result.day > 1 -> result.copy(day = result.day - 1)
                    // Moves to day 1 first so that daysInMonth is read for the earlier month
                    // before taking its last day.
                    result.month > 1 -> result.copy(month = result.month - 1, day = 1).let { it.copy(day = it.daysInMonth) }
                    else -> ScheduleDate(result.year - 1, 12, 1).let { it.copy(day = it.daysInMonth) }
                }
            }
        }
        return result
    }

    fun plusMonths(count: Int): ScheduleDate {
        // Example: 31.01.2024 plus 1 gives month 2 of 2024, then the day is clamped to 29;
        // floorDiv and mod keep negative counts correct.
        val totalMonths = year * 12 + (month - 1) + count
        val targetYear = totalMonths.floorDiv(12)
        val targetMonth = totalMonths.mod(12) + 1
        val target = ScheduleDate(targetYear, targetMonth, 1)
        return target.copy(day = minOf(day, target.daysInMonth))
    }

    companion object {
        /**
         * runCatching turns number-format and require failures into null.
         */
        fun parse(text: String): ScheduleDate? = runCatching {
            val parts = text.split('.')
            require(parts.size == 3)
            ScheduleDate(parts[2].toInt(), parts[1].toInt(), parts[0].toInt()).also { date ->
                require(date.year in 1600..9999 && date.month in 1..12 && date.day in 1..date.daysInMonth)
            }
        }.getOrNull()
    }
}
