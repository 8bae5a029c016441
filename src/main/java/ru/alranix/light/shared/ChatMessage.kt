/*
 * Holds one chat message with its text, time string and admin flag.
 */
package ru.alranix.light.shared

data class ChatMessage(
    val id: String,
    val text: String,
    val at: String,
    val admin: Boolean,
)
