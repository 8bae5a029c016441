package ru.alranix.light.shared

/**
 * Метаданные файла, прикреплённого к заказу-наряду (без содержимого).
 */
data class OrderFile(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
)
