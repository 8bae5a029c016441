package ru.alranix.light.shared

/**
 * Настройки счёта: обязателен ли номер и вести ли нумерацию отдельно
 * для каждого клиента.
 */
data class InvoiceSettings(
    val numberRequired: Boolean = false,
    val perClient: Boolean = false,
)
