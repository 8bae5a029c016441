/*
 * Pairs document types with stored codes and display labels; unrecognized codes decode as
 * Purchase.
 */
package ru.alranix.light.shared

enum class StockDocumentType(val db: String, val label: String) {
    Purchase("purchase", "Приход"),
    Writeoff("writeoff", "Списание");

    companion object {
        fun of(value: String): StockDocumentType = entries.firstOrNull { it.db == value } ?: Purchase
    }
}
