/*
 * Pairs a server link and a write flag, each with a text hint.
 */
package ru.alranix.light.shared

data class AccessStatus(
    val link: ServerLink,
    val linkHint: String,
    val canWrite: Boolean,
    val writeHint: String,
)
