/*
 * Holds one roadmap item: title, text, bullet items, and an optional version and date.
 */
package ru.alranix.light.shared

data class RoadmapEntry(
    val title: String,
    val text: String,
    val items: List<String>,
    val version: String = "",
    val date: String = "",
)
