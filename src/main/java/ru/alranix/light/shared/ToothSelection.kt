/*
 * Singles form a set, so repeats collapse; bridges are an ordered list of string pairs.
 */
package ru.alranix.light.shared

data class ToothSelection(
    val singles: Set<String>,
    val bridges: List<Pair<String, String>>,
)
