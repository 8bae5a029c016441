/*
 * A function that ignores its argument and always returns null.
 */
package ru.alranix.light.shared

object NullItemKey : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? = null
}
