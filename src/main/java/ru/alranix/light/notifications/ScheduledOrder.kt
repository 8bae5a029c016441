/*
 * Plain order data read by OrderReminderPlanner; dates and times stay strings.
 */
package ru.alranix.light.notifications

data class ScheduledOrder(
    val id: Long,
    val number: String,
    val date: String,
    val time: String,
    val fitting: Boolean,
    val fittingDate: String,
    val fittingTime: String,
    val client: String = "",
    val patient: String = ""
)
