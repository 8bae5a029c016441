package ru.alranix.light.shared

/**
 * A key function that ignores its argument and always returns null.
 */
object MaterialDetailDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
