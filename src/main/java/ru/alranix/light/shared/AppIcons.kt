/*
 * Builds every app icon once as a black-filled 24×24 ImageVector made from a simple shape, when
 * AppIcons is first accessed. Each val calls a shape helper. The fixed-shape helpers and triangle
 * pass corner coordinates to polygon, and circle draws arcs itself. Both polygon and circle hand a
 * PathBuilder lambda to shape, which wraps it in a single filled path.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Значки приложения. Рисунков значков нет, поэтому каждый — заглушка из одной сплошной простой
 * фигуры (круг, квадрат, треугольник, ромб, полоса); соседние значки отличаются фигурой.
 * Цвет задаёт tint у Icon.
 */
object AppIcons {
    val addPhoto = circle("addPhoto")
    val aiStar = diamond("aiStar")
    val attach = pillar("attach")
    val book = square("book")
    /**
     * Triangle coordinates are three x,y pairs in the 24-unit viewport; this one is
     * upward-pointing with its apex at (12,4) and its base along y=19.
     */
    val build = triangle("build", 12f, 4f, 20f, 19f, 4f, 19f)
    val calendar = bar("calendar")
    val check = circle("check")
    /**
     * For the chevrons the lone vertex gives the direction: here (12,18) sits below the edge from
     * (4,7) to (20,7), so the shape points down.
     */
    val chevronDown = triangle("chevronDown", 4f, 7f, 20f, 7f, 12f, 18f)
    val chevronLeft = triangle("chevronLeft", 17f, 4f, 17f, 20f, 6f, 12f)
    val chevronRight = triangle("chevronRight", 7f, 4f, 18f, 12f, 7f, 20f)
    val chevronUp = triangle("chevronUp", 12f, 6f, 20f, 17f, 4f, 17f)
    val clients = circle("clients")
    val clock = diamond("clock")
    val close = square("close")
    val cloud = bar("cloud")
    val company = pillar("company")
    val delete = triangle("delete", 4f, 5f, 20f, 5f, 12f, 20f)
    val finance = diamond("finance")
    val help = circle("help")
    val history = square("history")
    val home = triangle("home", 12f, 4f, 20f, 19f, 4f, 19f)
    val info = pillar("info")
    val lock = square("lock")
    val mail = bar("mail")
    val management = diamond("management")
    val medical = triangle("medical", 4f, 5f, 20f, 5f, 12f, 20f)
    val microphone = pillar("microphone")
    val more = bar("more")
    val orders = square("orders")
    val person = circle("person")
    val refresh = diamond("refresh")
    val settings = triangle("settings", 12f, 4f, 20f, 19f, 4f, 19f)
    val store = square("store")
    val tag = diamond("tag")
    val tasks = bar("tasks")
    val tooth = triangle("tooth", 4f, 5f, 20f, 5f, 12f, 20f)
    val visibility = circle("visibility")
    val visibilityOff = bar("visibilityOff")
    val warehouse = pillar("warehouse")
    val warning = triangle("warning", 12f, 4f, 20f, 19f, 4f, 19f)
}

// Один сплошной контур в поле 24×24.
private fun shape(name: String, draw: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = draw)
        .build()

/**
 * The first pair starts the contour, each later pair adds a straight edge, and close() joins the
 * last corner back to the first. An even count of values is expected; for example square's eight
 * values give four corners.
 */
private fun polygon(name: String, vararg xy: Float) = shape(name) {
    moveTo(xy[0], xy[1])
    for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    close()
}

/**
 * Two large-arc sweeps of radius 8 go from (4,12) to (20,12) and back, giving a full circle
 * centred at (12,12); a single arc cannot do this because its start and end points would coincide.
 */
private fun circle(name: String) = shape(name) {
    moveTo(4f, 12f)
    arcTo(8f, 8f, 0f, true, true, 20f, 12f)
    arcTo(8f, 8f, 0f, true, true, 4f, 12f)
    close()
}

private fun square(name: String) = polygon(name, 5f, 5f, 19f, 5f, 19f, 19f, 5f, 19f)

private fun triangle(name: String, vararg xy: Float) = polygon(name, *xy)

/**
 * The diamond's four tips touch the midpoints of a 3..21 box, so it spans 18 units both ways.
 */
private fun diamond(name: String) = polygon(name, 12f, 3f, 21f, 12f, 12f, 21f, 3f, 12f)

private fun bar(name: String) = polygon(name, 3f, 9f, 21f, 9f, 21f, 15f, 3f, 15f)

/**
 * The pillar is the bar turned upright: 6 units wide and 18 tall instead of 18 wide and 6 tall.
 */
private fun pillar(name: String) = polygon(name, 9f, 3f, 15f, 3f, 15f, 21f, 9f, 21f)
