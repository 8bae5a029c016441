/*
 * Three tab constants, each holding a Russian label string.
 */
package ru.alranix.light.shared

enum class WarehouseTab(val label: String) {
    Materials("Материалы"), Documents("Документы"), Reports("Отчёты")
}
