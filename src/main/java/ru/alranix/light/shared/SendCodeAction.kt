package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Ссылка на sendCode с захваченными состояниями экрана. */
private class SendCodeAction(
    private val services: AppServices,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val challenge: MutableState<String?>,
    private val code: MutableState<String>,
    private val resendWait: MutableIntState,
) : () -> Unit {
    /**
     * Each call forwards the same captured state holders to sendCode, so current screen values are
     * used.
     */
    override fun invoke() = sendCode(services, busy, message, challenge, code, resendWait)
}
