/*
 * Kinds of finance entry, each carrying its own display title text.
 */
package ru.alranix.light.shared

enum class FinanceKind(val title: String) {
    Income("Оплата клиента"),
    Expense("Расход"),
    Salary("Выплата зарплаты"),
}
