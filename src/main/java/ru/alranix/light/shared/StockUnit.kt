/*
 * Measurement units, each with a stored code and a display label.
 */
package ru.alranix.light.shared

enum class StockUnit(val db: String, val label: String) {
    Pieces("pcs", "шт"),
    Grams("g", "г"),
    Millilitres("ml", "мл");

    companion object {
        /**
         * Unmatched codes fall back to Pieces, so of("kg") returns Pieces.
         */
        fun of(value: String): StockUnit = entries.firstOrNull { it.db == value } ?: Pieces
    }
}
