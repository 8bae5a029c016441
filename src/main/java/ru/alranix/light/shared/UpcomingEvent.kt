/*
 * Pairs a work order summary with a fitting flag, a Long day count and a time string.
 */
package ru.alranix.light.shared

data class UpcomingEvent(
    val order: WorkOrderSummary,
    val fitting: Boolean,
    val days: Long,
    val time: String,
)
