package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same fields and body as SendCodeAction: a resend simply calls sendCode again with these states.
 */
private class ResendCodeAction(
    private val services: AppServices,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val challenge: MutableState<String?>,
    private val code: MutableState<String>,
    private val resendWait: MutableIntState,
) : () -> Unit {
    override fun invoke() = sendCode(services, busy, message, challenge, code, resendWait)
}
