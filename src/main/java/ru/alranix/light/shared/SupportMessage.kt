/*
 * One support request with its reply. number defaults to empty and status to "new".
 */
package ru.alranix.light.shared

data class SupportMessage(
    val id: String,
    val topic: String,
    val text: String,
    val createdAt: String,
    val reply: String,
    val repliedAt: String,
    val number: String = "",
    val status: String = "new",
)
