package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class SaveFileAction(
    private val service: BackupServices,
    private val busy: MutableState<Boolean>,
    private val prepared: MutableState<String?>,
    private val changes: MutableIntState,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The argument order differs from CreateAction's. It must follow
     * `WebBackupSettingsScreen$saveFile`'s parameter order.
     */
    override fun invoke() {
        `WebBackupSettingsScreen$saveFile`(
            service,
            busy,
            prepared,
            changes,
            message,
            messageIsError,
        )
    }
}
