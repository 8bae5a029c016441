package ru.alranix.light.shared

/**
 * Согласия на рассылки. По умолчанию все три выключены.
 */
data class MailingConsents(
    val marketing: Boolean = false,
    val updates: Boolean = false,
    val techno: Boolean = false,
)
