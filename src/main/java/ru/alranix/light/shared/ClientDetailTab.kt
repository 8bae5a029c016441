/*
 * Lists the client detail tabs in declaration order, each carrying its display label.
 */
package ru.alranix.light.shared

enum class ClientDetailTab(val label: String) {
    Main("Основной"),
    Orders("Наряды"),
    Contacts("Врачи"),
    Prices("Свои цены"),
}
