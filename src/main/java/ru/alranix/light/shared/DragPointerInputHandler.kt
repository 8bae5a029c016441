package ru.alranix.light.shared

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drags one button after a long press; grid changes live during the drag, but onConfigChange runs
 * only from onDragEnd, and a cancelled drag puts the grid back.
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
    private var before: List<List<NavButton>> = grid.value

    override suspend fun PointerInputScope.invoke() {
        // Targets the dragged cell's centre plus the offset: with 100 px cells, column 1 and
        // offset 80, x = 100 + 50 + 80 = 230, so column 2.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                dragButton.value = button
                dragOffset.value = Offset.Zero
                before = grid.value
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
                grid.value = before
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

/**
 * Переносит лишние кнопки каждой строки длиннее [columns] в начало следующей строки, при
 * необходимости новой.
 */
private fun reflow(columns: Int, grid: MutableList<MutableList<NavButton>>) {
    var row = 0
    while (row < grid.size) {
        val extra = grid[row].drop(columns)
        if (extra.isNotEmpty()) {
            grid[row].subList(columns, grid[row].size).clear()
            if (row + 1 == grid.size) grid.add(mutableListOf())
            grid[row + 1].addAll(0, extra)
        }
        row++
    }
}

/** Раскладка после перетаскивания: строки не длиннее [columns], пустые строки убраны. */
internal fun normalize(columns: MutableState<Int>, grid: MutableList<MutableList<NavButton>>) {
    reflow(columns.value, grid)
    grid.removeAll { it.isEmpty() }
}

/**
 * Передаёт раскладку в [onConfigChange], если её принимают правила [NavMenuConfig]; иначе
 * возвращает их отказ и ничего не передаёт.
 */
internal fun commit(
    onConfigChange: (NavMenuConfig) -> Unit,
    grid: MutableState<List<List<NavButton>>>,
    disabled: MutableState<List<NavButton>>,
    columns: MutableState<Int>,
): Result<NavMenuConfig> = runCatching { NavMenuConfig(grid.value, disabled.value, columns.value) }.onSuccess(onConfigChange)

/** Строка и столбец кнопки в сетке или null, если её там нет. */
internal fun locate(grid: MutableState<List<List<NavButton>>>, button: NavButton): Pair<Int, Int>? =
    grid.value.withIndex().firstNotNullOfOrNull { (row, buttons) -> buttons.indexOf(button).takeIf { it >= 0 }?.let { row to it } }

/** Ширина ячейки в пикселях: ширина панели, делённая на число кнопок в строке. */
internal fun cellWidth(panelWidthPx: MutableState<Int>, columns: MutableState<Int>): Float =
    panelWidthPx.value.toFloat() / columns.value

/**
 * Ставит кнопку в строку [row] на место [col] (строка за последней — новая строка); полная
 * строка отдаёт последнюю кнопку следующей. Опустевшие строки остаются до [normalize], чтобы
 * номера строк не менялись посреди перетаскивания.
 */
internal fun move(grid: MutableState<List<List<NavButton>>>, columns: MutableState<Int>, button: NavButton, row: Int, col: Int) {
    val rows = grid.value.map { it.toMutableList() }.toMutableList()
    rows.forEach { it.remove(button) }
    if (row >= rows.size) rows.add(mutableListOf())
    rows[row].add(col.coerceIn(0, rows[row].size), button)
    reflow(columns.value, rows)
    grid.value = rows
}
