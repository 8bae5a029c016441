/*
 * Pairs a Long id with a name for one price section.
 */
package ru.alranix.light.shared

data class PriceSection(val id: Long, val name: String)
