package ru.alranix.light.shared

/**
 * Запись истории заказа-наряда.
 */
data class OrderHistoryEntry(
    val id: Long,
    val date: String,
    val title: String,
    val detail: String,
    /** Сумма в минимальных единицах валюты, если запись денежная. */
    val amountMinor: Long?,
)
