package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/**
 * Takes no FolderCopies or changes. It passes on the copiesInFolder flag that SelectBackupAction
 * reads to tag the chosen copy.
 */
private class ListDiskAction(
    private val service: BackupServices,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val copiesInFolder: MutableState<Boolean>,
    private val copies: MutableState<List<CloudBackup>?>,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$listDisk`(
            service,
            busy,
            message,
            messageIsError,
            copiesInFolder,
            copies,
        )
    }
}
