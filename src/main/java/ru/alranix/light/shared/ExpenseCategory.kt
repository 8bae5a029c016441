/*
 * A named expense category identified by a numeric id.
 */
package ru.alranix.light.shared

data class ExpenseCategory(
    val id: Long,
    val name: String,
)
