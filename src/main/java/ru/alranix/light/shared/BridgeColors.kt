/*
 * Compose fill, text and beam colors, visible only inside this module.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.Color

internal data class BridgeColors(
    val fill: Color,
    val text: Color,
    val beam: Color,
)
