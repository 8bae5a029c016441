/*
 * A support chat's status, messages and attachments; more defaults to false.
 */
package ru.alranix.light.shared

data class SupportThread(
    val status: String,
    val messages: List<ChatMessage>,
    val attachments: List<ChatAttachment>,
    val more: Boolean = false,
)
