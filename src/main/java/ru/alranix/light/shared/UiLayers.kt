package ru.alranix.light.shared

/**
 * Registry of the overlay surfaces that are currently open, keyed by a token and mapped to
 * their layer height. Each surface registers here while visible and unregisters when hidden;
 * [top] reports the highest open layer, or 0 when nothing is open.
 */
object UiLayers {
    private val open = LinkedHashMap<Any, Int>()

    fun add(token: Any, layer: Int) {
        // A repeated token overwrites its earlier layer.
        open[token] = layer
    }

    fun remove(token: Any) {
        // Unknown tokens are ignored.
        open.remove(token)
    }

    fun top(): Int = open.values.maxOrNull() ?: 0
}
