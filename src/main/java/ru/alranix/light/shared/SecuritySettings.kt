/*
 * Three lock and privacy flags, all off by default.
 */
package ru.alranix.light.shared

data class SecuritySettings(
    val lockOnBackground: Boolean = false,
    val lockOnScreenOff: Boolean = false,
    val hideRecents: Boolean = false
)
