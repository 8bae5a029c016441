/*
 * Defines the fixed set of chip kinds; ordinals follow declaration order.
 */
package ru.alranix.light.shared

enum class ChipKind {
    Today,
    Overdue,
    Fitting,
    Done,
    Plain,
}
