/*
 * Pairs each document status with its stored code and display label; unknown codes decode as New.
 */
package ru.alranix.light.shared

enum class StockDocumentStatus(val db: String, val label: String) {
    New("new", "Новый"),
    Ordered("ordered", "Заказан"),
    Posted("posted", "Проведен");

    companion object {
        fun of(value: String): StockDocumentStatus = entries.firstOrNull { it.db == value } ?: New
    }
}
