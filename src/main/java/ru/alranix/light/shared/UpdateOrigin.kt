/*
 * Three origin constants; ordinals follow declaration order, with LOGIN at zero.
 */
package ru.alranix.light.shared

enum class UpdateOrigin {
    LOGIN,
    BANNER,
    MANUAL,
}
