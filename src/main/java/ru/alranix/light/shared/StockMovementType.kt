/*
 * Maps movement types to stored codes; any unrecognized code decodes as Adjust.
 */
package ru.alranix.light.shared

enum class StockMovementType(val db: String) {
    Purchase("purchase"),
    Consume("consume"),
    Return("return"),
    Adjust("adjust");

    companion object {
        fun of(value: String): StockMovementType = entries.firstOrNull { it.db == value } ?: Adjust
    }
}
