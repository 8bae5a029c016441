/*
 * Lists the two counterparty kinds, each carrying a Russian display title.
 */
package ru.alranix.light.shared

enum class CounterpartyType(val title: String) {
    Client("Клиент"),
    Supplier("Поставщик"),
}
