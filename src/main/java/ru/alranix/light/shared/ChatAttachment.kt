/*
 * Describes a chat attachment, tied to its message through the messageId string.
 */
package ru.alranix.light.shared

data class ChatAttachment(
    val id: String,
    val messageId: String,
    val name: String,
    val type: String,
)
