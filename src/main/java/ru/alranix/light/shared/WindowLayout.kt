package ru.alranix.light.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Текущая ширина окна, доступная через CompositionLocal. */
val LocalWindowWidth = compositionLocalOf { WindowWidth.Narrow }

/**
 * Правая панель, в которую экран на широком окне может положить свою
 * детальную карточку. Null вне двухпанельной раскладки.
 */
val LocalDetailPane = staticCompositionLocalOf<DetailPane?>{ null }

/**
 * Lower bounds are inclusive: 599dp is Narrow, 600dp is Medium, 840dp is Wide.
 */
fun windowWidthFor(width: Dp): WindowWidth = when {
    width < 600.dp -> WindowWidth.Narrow
    width < 840.dp -> WindowWidth.Medium
    else -> WindowWidth.Wide
}

/** Раздаёт ширину окна вниз по дереву. */
@Composable
fun ProvideWindowWidth(content: @Composable () -> Unit) {
    // The width is taken from the space given to this box, not the display.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalWindowWidth provides windowWidthFor(maxWidth)) {
            content()
        }
    }
}

/**
 * Двухпанельный лейаут. PaneMode.Both: список шириной [listWidth]
 * (не больше половины окна) слева, деталь в оставшейся ширине с линией
 * разделителя по её левому краю. PaneMode.List: всё окно занимает список,
 * деталь измеряется нулевого размера. PaneMode.Detail: всё окно занимает
 * деталь.
 */
@Composable
fun ListDetailLayout(
    mode: PaneMode,
    listWidth: Dp,
    list: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Цвет линии разделителя панелей.
    val line = palette().line
    Layout(
        contents = listOf<@Composable () -> Unit>(
            { Box(Modifier.fillMaxSize()) { list() } },
            {
                // Разделитель рисуется только в режиме Both.
                val drawDivider: DrawScope.() -> Unit = remember(mode, line) {
                    {
                        if (mode == PaneMode.Both) {
                            // x = 0 is the detail's left edge, the border with the list.
                            drawLine(line, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1.dp.toPx())
                        }
                    }
                }
                Box(Modifier.fillMaxSize().drawBehind(drawDivider)) { detail() }
            },
        ),
        modifier = modifier,
        measurePolicy = remember(mode, listWidth) {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Each slot wraps its content in one Box, so every part has exactly one
                    // measurable and first() has something to take.
                    val listPart = measurables[0]
                    val detailPart = measurables[1]
                    // Both sizes are used as fixed sizes, so the parent must give bounded
                    // constraints.
                    val width = constraints.maxWidth
                    val height = constraints.maxHeight
                    return when (mode) {
                        PaneMode.Both -> {
                            // The list never gets more than half the window. Example: listWidth
                            // 360dp at density 2 is 720px; in a 1000px window left becomes 500 and
                            // the detail also gets 500.
                            val left = listWidth.roundToPx().coerceAtMost(width / 2)
                            val listPlaceable = listPart.first().measure(
                                Constraints.fixed(left, height),
                            )
                            val detailPlaceable = detailPart.first().measure(
                                Constraints.fixed(width - left, height),
                            )
                            layout(width, height) {
                                listPlaceable.place(0, 0)
                                detailPlaceable.place(left, 0)
                            }
                        }
                        PaneMode.List -> {
                            // Деталь всё равно измеряется и размещается, но нулевого размера.
                            val listPlaceable = listPart.first().measure(Constraints.fixed(width, height))
                            val detailPlaceable = detailPart.first().measure(Constraints.fixed(0, 0))
                            layout(width, height) {
                                listPlaceable.place(0, 0)
                                detailPlaceable.place(0, 0)
                            }
                        }
                        // The list stays composed but is neither measured nor placed.
                        PaneMode.Detail -> {
                            val detailPlaceable = detailPart.first().measure(Constraints.fixed(width, height))
                            layout(width, height) {
                                detailPlaceable.place(0, 0)
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Кладёт карточку в правую панель, пока этот вызов в композиции, и убирает
 * её при уходе, если панель всё ещё показывает именно её. Без панели
 * рисует содержимое на месте.
 */
@Composable
fun ShowInDetailPane(content: @Composable () -> Unit) {
    val pane = LocalDetailPane.current
    if (pane == null) {
        content()
        return
    }
    // The effect restarts only when the pane changes; the pane still draws the latest content
    // through this state.
    val current = rememberUpdatedState(content)
    DisposableEffect(pane) {
        val show: @Composable () -> Unit = { current.value() }
        // The last call to enter composition takes the pane.
        pane.content = show
        // Clears only if the pane still holds this exact lambda, so a card from a newer call that
        // has already replaced it is not wiped.
        onDispose { if (pane.content === show) pane.content = null }
    }
}

/** Спокойное состояние пустой правой панели. */
@Composable
fun PanePlaceholder(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = palette().muted, fontSize = 15.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
    }
}
