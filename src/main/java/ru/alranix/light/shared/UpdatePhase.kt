/*
 * Eight phase constants from IDLE to ERROR; ordinals follow this declared order.
 */
package ru.alranix.light.shared

enum class UpdatePhase {
    IDLE,
    CHECKING,
    AVAILABLE,
    DOWNLOADING,
    READY,
    CURRENT,
    UNAVAILABLE,
    ERROR,
}
