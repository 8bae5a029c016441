/*
 * Snapshot of a mode string, a tooth selection and a nullable bridge start.
 */
package ru.alranix.light.shared

data class ToothEditorState(
    val mode: String,
    val selection: ToothSelection,
    val bridgeStart: String?,
)
