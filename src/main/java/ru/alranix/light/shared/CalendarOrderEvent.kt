/*
 * Holds one order's calendar entry, with its date and time kept as strings.
 */
package ru.alranix.light.shared

data class CalendarOrderEvent(
    val orderId: Long,
    val number: String,
    val client: String,
    val patient: String,
    val fitting: Boolean,
    val date: String,
    val time: String,
)
