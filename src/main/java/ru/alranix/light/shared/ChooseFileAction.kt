package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/**
 * Shares restorePassword and chosen with SelectBackupAction when both are built with the same
 * state instances.
 */
private class ChooseFileAction(
    private val service: BackupServices,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val restorePassword: MutableState<String>,
    private val chosen: MutableState<Pair<CloudBackup, Int>?>,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$chooseFile`(
            service,
            busy,
            message,
            messageIsError,
            restorePassword,
            chosen,
        )
    }
}
