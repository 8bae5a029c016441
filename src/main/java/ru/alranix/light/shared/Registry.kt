package ru.alranix.light.shared

/** One registered handler: which layer owns it and its registration order. */
internal class Registered<T>(val layer: Int, val order: Long, var value: T)

/**
 * Dispatch registry for the top-most-layer rule. [add] registers in any layer (not only the
 * top); [atTop] returns the current top layer's contributions, newest first.
 */
internal class Registry<T> {
    private var next = 0L
    private val entries = mutableListOf<Registered<T>>()

    /**
     * Keep the returned handle for [remove]; [next] only grows, so later adds rank newer.
     */
    fun add(layer: Int, value: T): Registered<T> =
        Registered(layer, next++, value).also { entries += it }

    /**
     * Removes by reference; equal values registered twice stay separate.
     */
    fun remove(entry: Registered<T>) { entries -= entry }

    fun atTop(): List<T> {
        val top = UiLayers.top()
        return entries.filter { it.layer == top }
            .sortedByDescending { it.order }
            .map { it.value }
    }
}
