package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

private class SelectBackupAction(
    private val copy: CloudBackup,
    private val copies: MutableState<List<CloudBackup>?>,
    private val restorePassword: MutableState<String>,
    private val copiesInFolder: MutableState<Boolean>,
    private val chosen: MutableState<Pair<CloudBackup, Int>?>,
) : () -> Unit {
    /**
     * Clears the list and password, then pairs copy with 2 for a folder listing and 1 otherwise.
     */
    override fun invoke() {
        copies.value = null
        restorePassword.value = ""
        chosen.value = copy to if (copiesInFolder.value) 2 else 1
    }
}
