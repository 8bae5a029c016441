package ru.alranix.light.shared

/**
 * Файл, выбранный для прикрепления к заказу, вместе с содержимым.
 */
data class OrderFileDraft(
    val id: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
