package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that forwards its captured states to
 * `WebBackupSettingsScreen$createOnDisk`. Writes made there land in the caller's state objects.
 */
private class CreateOnDiskAction(
    private val service: BackupServices,
    private val usePassword: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val changes: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$createOnDisk`(
            service,
            usePassword,
            message,
            messageIsError,
            busy,
            changes,
        )
    }
}
