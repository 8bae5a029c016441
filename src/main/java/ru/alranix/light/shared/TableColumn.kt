/*
 * Describes a table column over rows of type T: a title, a width weight with a minimum width, an
 * optional sort key and per-row color, and the cell text.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class TableColumn<T>(
    val title: String,
    val weight: Float,
    val minWidth: Dp,
    val number: Boolean = false,
    val sortKey: ((T) -> Comparable<*>)? = null,
    val color: (@Composable (T) -> Color)? = null,
    val bold: Boolean = false,
    val position: Int = 0,
    val text: (T) -> String,
)
