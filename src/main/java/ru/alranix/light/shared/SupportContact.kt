/*
 * Checks the contact a user picks for a support request and builds the text to send.
 * supportMessageBody requires a non-blank body and a valid contact through supportContactValid,
 * then appends a contact line.
 */
package ru.alranix.light.shared

val supportTopics = listOf("Не работает", "Предложение", "Другое")
val supportContactMethods = listOf("Ответить в программе", "Телефон", "Почта")

fun validSupportEmail(raw: String): Boolean {
    val value = raw.trim()
    if (value.length !in 3..254 || value.count { it == '@' } != 1) return false
    val local = value.substringBefore('@')
    val domain = value.substringAfter('@')
    if (local.length !in 1..64 ||
        local.startsWith('.') ||
        local.endsWith('.') ||
        local.contains("..") ||
        !local.all { it.isLetterOrDigit() && it.code < 128 || it in ".!#\$%&'*+/=?^_`{|}~-" }
    ) return false
    val labels = domain.split('.')
    return labels.size >= 2 &&
        labels.last().length >= 2 &&
        labels.last().all { it in 'a'..'z' || it in 'A'..'Z' } &&
        labels.all {
            it.length in 1..63 &&
                it.first().isLetterOrDigit() &&
                it.last().isLetterOrDigit() &&
                it.all { char -> char.code < 128 && (char.isLetterOrDigit() || char == '-') }
        }
}

/**
 * Unknown method strings are rejected, and the in-app reply option needs no phone or email.
 */
fun supportContactValid(method: String, phone: String, email: String): Boolean = when (method) {
    "Телефон" -> validSupportPhone(phone)
    "Почта" -> validSupportEmail(email)
    "Ответить в программе" -> true
    else -> false
}

fun supportMessageBody(body: String, method: String, phone: String, email: String): String {
    require(body.isNotBlank() && body.trim().length <= supportMessageLimit && supportContactValid(method, phone, email))
    return body.trim() + "\n\nКак со мной связаться: " + when (method) {
        "Телефон" -> "Телефон: ${phone.trim()}"
        "Почта" -> "Почта: ${email.trim()}"
        else -> "Ответить в программе"
    }
}
