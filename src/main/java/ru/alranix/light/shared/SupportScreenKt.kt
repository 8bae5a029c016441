package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/** Читает признак неудачного применения промокода. */
private val PromoFailed: (MutableState<Boolean>) -> Boolean = { it.value }

/** Выставляет признак неудачного применения. */
private val SetPromoFailed: (MutableState<Boolean>, Boolean) -> Unit = { state, value -> state.value = value }

/** Передаёт введённый код в AppServices и раскидывает результат по состояниям экрана. */
private fun applyPromo(
    api: AppServices,
    requestKey: String,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    code: MutableState<String>,
    onApplied: () -> Unit,
    failed: MutableState<Boolean>,
    open: MutableState<Boolean>,
) {
    SetBusy(busy, true)
    SetMessage(message, null)
    // Surrounding spaces are trimmed before sending.
    val raw = ReadCode(code).trim()
    api.redeemPromo(raw, requestKey) { result ->
        SetBusy(busy, false)
        // Set on every result, so an earlier failure flag is cleared by a later success.
        SetPromoFailed(failed, result.isFailure)
        // Message priority: the success value, else the exception's message, else a fixed
        // fallback, so the message is never left null.
        val text = result.getOrNull() ?: result.exceptionOrNull()?.message ?: "Не удалось применить промокод"
        SetMessage(message, text)
        // Only on success are the field cleared, the dialog closed and onApplied called.
        if (result.isSuccess) {
            SetCode(code, "")
            SetOpen(open, false)
            onApplied()
        }
    }
}
