/*
 * Tracks whether a create button is expanded. Scrolling that moves content toward its end
 * collapses the button, and scrolling the other way expands it. The connection must be attached
 * through a nested-scroll modifier for the state to update.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class CreateButtonState {
    var expanded by mutableStateOf(true)
        private set

    val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Every scroll is passed through unconsumed. Movements within one pixel either way
            // leave the state unchanged.
            when {
                available.y < -1f -> expanded = false
                available.y > 1f -> expanded = true
            }
            return Offset.Zero
        }
    }
}
