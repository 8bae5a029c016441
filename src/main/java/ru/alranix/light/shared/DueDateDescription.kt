/*
 * Pairs a due date's display text with whether it is urgent.
 */
package ru.alranix.light.shared

private data class DueDateDescription(
    val text: String,
    val urgent: Boolean,
)
