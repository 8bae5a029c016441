/*
 * Four filter constants, each holding a Russian label string.
 */
package ru.alranix.light.shared

enum class WarehouseFilter(val label: String) {
    All("Все"), Low("Заканчивается"), Deficit("Дефицит"), Archived("Архивные")
}
