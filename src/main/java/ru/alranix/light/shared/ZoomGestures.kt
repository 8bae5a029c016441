/*
 * Handles one touch sequence of pinch-zoom and pan, from the first press until every pointer lifts
 * or another handler consumes an event. One-finger drags pan only once zoomed in.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.handleZoomGestures(
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
) {
    awaitFirstDown(requireUnconsumed = false)
    var event = awaitPointerEvent()
    while (true) {
        // Another handler took this event, so the gesture is abandoned.
        if (event.changes.any { it.isConsumed }) return
        val scale = event.calculateZoom()
        val offsetChange = event.calculatePan()
        val pressedCount = event.changes.count { it.pressed }
        if (pressedCount >= 2 || zoom.floatValue > 1f) {
            // For example, zoom 4 times a pinch factor of 1.5 gives 6, which is clamped to 5.
            zoom.floatValue = (zoom.floatValue * scale).coerceIn(1f, 5f)
            // Keeps the zoomed image from being panned past its edges.
            val maxX = size.width * (zoom.floatValue - 1f) / 2f
            // For a height of 1000 at zoom 3, maxY is 1000; at zoom 1 both limits are zero, so
            // panning is locked.
            val maxY = size.height * (zoom.floatValue - 1f) / 2f
            offset.value = Offset(
                x = (offset.value.x + offsetChange.x).coerceIn(-maxX, maxX),
                y = (offset.value.y + offsetChange.y).coerceIn(-maxY, maxY),
            )
            event.changes.forEach { it.consume() }
        }
        if (event.changes.any { it.pressed }) {
            event = awaitPointerEvent()
        } else {
            return
        }
    }
}
