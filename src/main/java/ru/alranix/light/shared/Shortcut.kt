/*
 * Closed set of shortcut operations, so a `when` over them can be exhaustive; only Section carries
 * a value, its number.
 */
package ru.alranix.light.shared

/**
 * Операция, закреплённая за горячей клавишей.
 */
sealed interface Shortcut {
    data class Section(val number: Int) : Shortcut
    data object Next : Shortcut
    data object Previous : Shortcut

    data object Save : Shortcut
    data object Confirm : Shortcut
    data object NewOrder : Shortcut
    data object Search : Shortcut
    data object Print : Shortcut
}
