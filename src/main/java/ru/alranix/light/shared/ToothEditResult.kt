/*
 * Carries a tooth selection, a nullable bridge start and an optional error, null by default.
 */
package ru.alranix.light.shared

data class ToothEditResult(
    val selection: ToothSelection,
    val bridgeStart: String?,
    val error: String? = null,
)
