/*
 * Groups roadmap entries into those in development and those already implemented.
 */
package ru.alranix.light.shared

data class Roadmap(
    val inDevelopment: List<RoadmapEntry>,
    val implemented: List<RoadmapEntry>,
)
