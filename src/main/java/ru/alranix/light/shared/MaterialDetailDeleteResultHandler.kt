package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

internal class MaterialDetailDeleteResultHandler(
    private val onRefresh: () -> Unit,
    private val message: MutableState<String?>,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        if (result.isSuccess) {
            onRefresh()
        } else {
            // A failure whose exception has no message sets message to null.
            message.value = result.exceptionOrNull()?.message
        }
    }
}
