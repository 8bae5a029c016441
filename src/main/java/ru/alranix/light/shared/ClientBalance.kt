/*
 * Holds a client's debt, prepaid and advance amounts as Long values.
 */
package ru.alranix.light.shared

data class ClientBalance(
    val debtMinor: Long,
    val prepaidMinor: Long,
    val advanceMinor: Long,
)
