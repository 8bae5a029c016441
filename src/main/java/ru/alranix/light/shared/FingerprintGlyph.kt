/*
 * Draws a fingerprint icon by parsing eight SVG path strings, written in a 64-unit space, into
 * Paths once and stroking them on a 40 dp canvas scaled to fit.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Контуры отпечатка в рабочем viewport 64×64; Canvas масштабируем
// до рамки.
private val fingerprintContours = listOf(
    "M 9 27 C 11 15 20 7 32 7 C 39 7 45 9 49 13",
    "M 54 21 C 57 27 57 33 57 38",
    "M 8 37 L 8 46",
    "M 18 26 C 21 20 26 17 32 17 C 41 17 48 24 48 33 L 48 48",
    "M 17 35 L 17 52",
    "M 25 55 L 25 34 C 25 29 28 26 32 26 C 37 26 40 29 40 34 L 40 43",
    "M 40 51 L 40 57",
    "M 32 36 L 32 60",
)

@Composable
fun FingerprintGlyph(color: Color) {
    // remember keeps the parsed paths across recompositions, so parsing runs only on the first
    // composition.
    val paths = remember {
        fingerprintContours.map { PathParser().parsePathString(it).toPath() }
    }
    Canvas(Modifier.size(40.dp)) {
        // Scaling about the top-left corner maps the 64 units onto the canvas; 40 dp at density 2
        // is 80 px, so each unit becomes 1.25 px.
        scale(size.width / 64f, size.height / 64f, pivot = Offset.Zero) {
            // The width is in path units and scales too, so in that example it becomes 3.6 × 1.25
            // = 4.5 px.
            val stroke = Stroke(
                width = 3.6f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            paths.forEach { drawPath(it, color = color, style = stroke) }
        }
    }
}
