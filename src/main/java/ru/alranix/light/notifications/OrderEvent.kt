/*
 * Describes one timed notification with a key, epoch-millisecond start and expiry, and text;
 * expandedText defaults to text.
 */
package ru.alranix.light.notifications

data class OrderEvent(
    val key: String,
    val at: Long,
    val expires: Long,
    val title: String,
    val text: String,
    val expandedText: String = text
)
