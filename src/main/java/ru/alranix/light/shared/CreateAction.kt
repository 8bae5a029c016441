package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same as CreateOnDiskAction, plus prepared. SaveFileAction also takes prepared, so they share it
 * only when built with the same instance.
 */
private class CreateAction(
    private val service: BackupServices,
    private val usePassword: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val prepared: MutableState<String?>,
    private val changes: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$create`(
            service,
            usePassword,
            message,
            messageIsError,
            busy,
            prepared,
            changes,
        )
    }
}
