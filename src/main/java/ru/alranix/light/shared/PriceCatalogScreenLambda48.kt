/*
 * Adapts a one-argument callback to priceCatalogScreenResult, pairing the incoming result with the
 * catalog entry values captured at construction.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

class PriceCatalogScreenLambda48(
    private val id: Long?,
    private val onResult: ( Any? ) -> Any?,
    private val store: ClientStore,
    private val keys: Set<*>,
    private val trimmedName: String,
    private val priceKopeks: Long,
    private val normalizedType: Boolean,
    private val detached: MutableState<Any>
) : Function1<Any?, Any?> {
    /**
     * A null or non-Result argument makes this cast throw.
     */
    override fun invoke( p1: Any?): Any? = priceCatalogScreenResult(id, onResult, store, keys, trimmedName, priceKopeks, normalizedType, detached, p1 as Result<*>)
}
