/*
 * Names which panes are shown: the list, the detail, or both.
 */
package ru.alranix.light.shared

enum class PaneMode { List, Detail, Both }
