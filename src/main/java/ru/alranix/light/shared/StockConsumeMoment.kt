/*
 * Maps each moment when stock is consumed to its stored code and display label.
 */
package ru.alranix.light.shared

/** Когда заявка реально списывает материалы со склада. */
enum class StockConsumeMoment(val db: String, val label: String) {
    OnCreate("on_create", "при создании наряда"),
    OnStart("on_start", "при переводе в работу"),
    OnClose("on_close", "при завершении наряда");

    companion object {
        /**
         * Matching is exact on db: "on_close" gives OnClose, and any unmatched code gives OnStart.
         */
        fun of(value: String): StockConsumeMoment = entries.firstOrNull { it.db == value } ?: OnStart
    }
}
