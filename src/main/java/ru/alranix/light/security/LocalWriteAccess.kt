/*
 * Outcome of a write-permission check: either allowed, or blocked with a message.
 */
package ru.alranix.light.security

sealed class LocalWriteAccess {
    object Allowed : LocalWriteAccess()
    data class Blocked(val message: String) : LocalWriteAccess()
}
