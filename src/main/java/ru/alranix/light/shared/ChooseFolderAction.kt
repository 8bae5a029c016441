package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Forwards folder and the captured states to `WebBackupSettingsScreen$chooseFolder`.
 * ChooseFolderSecondAction makes exactly this call.
 */
private class ChooseFolderAction(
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
