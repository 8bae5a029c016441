/*
 * Summarizes one client work order as an id, number, status text and Long total.
 */
package ru.alranix.light.shared

data class ClientWorkOrder(
    val id: Long,
    val number: String,
    val status: String,
    val totalMinor: Long,
)
