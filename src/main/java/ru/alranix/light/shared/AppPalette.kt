/*
 * Bundles every Compose color a theme needs into one immutable value, so switching palettes
 * switches all colors together.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.Color

/**
 * Each palette must supply the sixteen colors from bg to fittingBg. The eight bridge, bridge2,
 * bridgeSplit and link colors fall back to fixed ARGB constants unless a caller passes them or
 * uses copy.
 */
data class AppPalette(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val text: Color,
    val muted: Color,
    val line: Color,
    val primary: Color,
    val onPrimary: Color,
    val tint: Color,
    val tintText: Color,
    val warn: Color,
    val warnBg: Color,
    val error: Color,
    val errorBg: Color,
    val fitting: Color,
    val fittingBg: Color,
    val bridge: Color = Color(0xFFFFD28A),
    val bridgeText: Color = Color(0xFF4A2C00),
    val bridgeBeam: Color = Color(0xFFC26A00),
    val link: Color = Color(0xFF1F6FD1),
    val bridge2: Color = Color(0xFFBFE0F5),
    val bridge2Text: Color = Color(0xFF0B3A5C),
    val bridge2Beam: Color = Color(0xFF1F6FA8),
    val bridgeSplit: Color = Color(0xFF10263B),
)
