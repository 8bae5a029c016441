package ru.alranix.light.shared

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drags one button after a long press; grid changes live during the drag, but onConfigChange runs
 * only from onDragEnd.
 */
internal class DragPointerInputHandler(
    private val button: NavButton,
    private val dragButton: MutableState<NavButton?>,
    private val dragOffset: MutableState<Offset>,
    private val grid: MutableState<List<List<NavButton>>>,
    private val columns: MutableState<Int>,
    private val onConfigChange: (NavMenuConfig) -> Unit,
    private val disabled: MutableState<List<NavButton>>,
    private val cellHeightPx: Float,
    private val panelWidthPx: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Targets the dragged cell's centre plus the offset: with 100 px cells, column 1 and
        // offset 80, x = 100 + 50 + 80 = 230, so column 2.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                dragButton.value = button
                dragOffset.value = Offset.Zero
            },
            onDragEnd = {
                dragButton.value = null
                dragOffset.value = Offset.Zero
                val settled = grid.value.map { it.toMutableList() }.toMutableList()
                normalize(columns, settled)
                grid.value = settled
                commit(onConfigChange, grid, disabled, columns)
            },
            onDragCancel = {
                dragButton.value = null
                dragOffset.value = Offset.Zero
            },
            onDrag = { change, amount ->
                change.consume()
                dragOffset.value += amount
                val from = locate(grid, button) ?: return@detectDragGesturesAfterLongPress
                val flatX = from.second * cellWidth(panelWidthPx, columns) + cellWidth(panelWidthPx, columns) / 2f + dragOffset.value.x
                val flatY = from.first * cellHeightPx + cellHeightPx / 2f + dragOffset.value.y
                val targetRow = (flatY / cellHeightPx).toInt().coerceIn(0, grid.value.size)
                val targetCol = (flatX / cellWidth(panelWidthPx, columns)).toInt().coerceIn(0, columns.value - 1)
                if (targetRow != from.first || targetCol != from.second) {
                    // The target row can equal grid.value.size, one past the last row, while the
                    // column stops at the last column.
                    move(grid, columns, button, targetRow, targetCol)
                    // The cell is looked up again because move decides where the button lands. If
                    // the button is not found, no offset is compensated.
                    val to = locate(grid, button) ?: return@detectDragGesturesAfterLongPress
                    // Compensate for the cell shift so the dragged button stays under the pointer.
                    dragOffset.value += -(Offset(
                        (to.second - from.second) * cellWidth(panelWidthPx, columns),
                        (to.first - from.first) * cellHeightPx,
                    ))
                }
            },
        )
    }
}
