/*
 * Wraps a single price-service id in a data class value.
 */
package ru.alranix.light.shared

data class CopiedPriceService(
    val id: Long,
)
