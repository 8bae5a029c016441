/*
 * Due states of an item, from done or overdue to later, or unknown.
 */
package ru.alranix.light.shared

enum class DueUrgency {
    Done,
    Overdue,
    Today,
    Tomorrow,
    Later,
    Unknown,
}
