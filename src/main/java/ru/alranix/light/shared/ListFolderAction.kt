package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Takes the same copiesInFolder and copies states as ListDiskAction, plus FolderCopies and
 * changes. SelectBackupAction reads both.
 */
private class ListFolderAction(
    private val folder: FolderCopies,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val changes: MutableIntState,
    private val copiesInFolder: MutableState<Boolean>,
    private val copies: MutableState<List<CloudBackup>?>,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$listFolder`(
            folder,
            busy,
            message,
            messageIsError,
            changes,
            copiesInFolder,
            copies,
        )
    }
}
