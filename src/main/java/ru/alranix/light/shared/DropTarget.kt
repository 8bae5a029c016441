package ru.alranix.light.shared

/**
 * label is a function, so its text is computed on each call.
 */
private class DropTarget(
    val label: () -> String,
    val onFiles: (List<OrderFileDraft>) -> Unit,
)
