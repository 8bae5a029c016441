package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same fields as ChooseFolderAction and the same `WebBackupSettingsScreen$chooseFolder` call, so
 * it behaves identically.
 */
private class ChooseFolderSecondAction(
    private val folder: FolderCopies,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val changes: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        `WebBackupSettingsScreen$chooseFolder`(
            folder,
            busy,
            message,
            messageIsError,
            changes,
        )
    }
}
