/*
 * Enumerates the finance pages in a fixed order, each with a Russian title string.
 */
package ru.alranix.light.shared

enum class FinancePage(val title: String) {
    Overview("Обзор"),
    Received("Поступившие наряды"),
    Completed("Завершённые наряды"),
    Unpaid("Неоплаченные"),
    Income("Оплаты клиентов"),
    Expenses("Расходы"),
    Salary("Зарплата"),
}
