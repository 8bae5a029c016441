package ru.alranix.light.shared

/**
 * Day may be null, while month and year are always set.
 */
internal data class CalendarDate(
    val day: Int?,
    val month: Int,
    val year: Int,
)
