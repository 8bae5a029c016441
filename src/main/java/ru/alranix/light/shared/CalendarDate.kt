package ru.alranix.light.shared

/**
 * Private to this file; day may be null, while month and year are always set.
 */
private data class CalendarDate(
    val day: Int?,
    val month: Int,
    val year: Int,
)
