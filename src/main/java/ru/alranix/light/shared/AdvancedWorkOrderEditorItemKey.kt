/*
 * Stateless singleton lambda that returns null for any argument.
 */
package ru.alranix.light.shared

// Default content type for lazy list items: none.
object AdvancedWorkOrderEditorItemKey : ( Any? ) -> Any? {
    override fun invoke( p1: Any?): Any? = null
}
