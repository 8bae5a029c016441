package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Unlike the other arguments, folderName is a plain String fixed at construction. A different
 * folder name needs a new instance.
 */
private class CreateInFolderAction(
    private val folder: FolderCopies,
    private val service: BackupServices,
    private val usePassword: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val changes: MutableIntState,
    private val folderName: String,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$createInFolder`(
            folder,
            service,
            usePassword,
            message,
            messageIsError,
            busy,
            changes,
            folderName,
        )
    }
}
