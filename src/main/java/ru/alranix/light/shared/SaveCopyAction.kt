package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

/** Ссылка на saveCopy с захваченными состояниями экрана. */
private class SaveCopyAction(
    private val backup: BackupServices,
    private val busy: MutableState<Boolean>,
    private val backupError: MutableState<String?>,
    private val preparedCopy: MutableState<String?>,
    private val backupDone: MutableState<Boolean>,
    private val backupResult: MutableState<String?>,
) : () -> Unit {
    /**
     * Hands the same state holders to saveCopy on each call, so it sees their current values.
     */
    override fun invoke() = saveCopy(
        backup, busy, backupError, preparedCopy, backupDone, backupResult,
    )
}
