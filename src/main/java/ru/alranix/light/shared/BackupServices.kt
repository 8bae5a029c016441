/*
 * Groups every backup operation and setting as function-valued properties, so a platform builds an
 * instance by passing only the lambdas it supports. Each omitted one falls back to a stub that
 * either hands a failed Result to its callback or returns a neutral value such as false, an empty
 * string or null. Asynchronous members take a completion callback that receives a Result rather
 * than returning a value.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.alranix.light.backup.BackupPreferences

/**
 * The default stubs call done synchronously, so a caller's callback can run before the call itself
 * returns.
 */
class BackupServices(
    val localCreate: (String, (Result<Unit>) -> Unit) -> Unit = { _, done -> done(unavailable()) },
    val localList: ((Result<List<CloudBackup>>) -> Unit) -> Unit = { done -> done(unavailable()) },
    val localRestore: (String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, done -> done(unavailable()) },
    val cloudCreate: (String, (Result<Unit>) -> Unit) -> Unit = { _, done -> done(unavailable()) },
    val cloudList: ((Result<List<CloudBackup>>) -> Unit) -> Unit = { done -> done(unavailable()) },
    val cloudRestore: (String, String, (Result<Unit>) -> Unit) -> Unit = { _, _, done -> done(unavailable()) },
    val connect: ((Result<Unit>) -> Unit) -> Unit = { done -> done(unavailable()) },
    val disconnect: () -> Unit = {},
    val configured: () -> Boolean = { false },
    val linked: () -> Boolean = { false },
    val usePassword: () -> Boolean = { true },
    val setUsePassword: (Boolean) -> Unit = {},
    val retention: () -> Int = { BackupPreferences.DEFAULT_RETENTION },
    val retentionOptions: List<Int> = BackupPreferences.RETENTION_OPTIONS,
    val setRetention: (Int) -> Unit = {},
    val savedPassword: () -> String? = { null },
    val savePassword: (String, (Result<Unit>) -> Unit) -> Unit = { _, done -> done(unavailable()) },
    val clearPassword: () -> Unit = {},
    val automatic: () -> AutomaticBackupOptions = { AutomaticBackupOptions() },
    val saveAutomatic: (AutomaticBackupOptions, (Result<Unit>) -> Unit) -> Unit = { _, done -> done(unavailable()) },
    val chooseBackupFolder: ((Result<Unit>) -> Unit) -> Unit = { done -> done(unavailable()) },
    val backupFolder: () -> String = { "" },
    val photos: () -> PhotoBackupChoice = { PhotoBackupChoice() },
    val savePhotos: (PhotoBackupChoice) -> Unit = {},
    val backupPhoto: (String, (Result<ByteArray>) -> Unit) -> Unit = { _, done -> done(unavailable()) },
    val lastBackupDescription: () -> String = { "Последняя резервная копия: нет сведений" },
    val backupStatusDescription: () -> String = { "" },
    val status: () -> BackupStatus? = { null },
    val dismissedReminder: () -> String = { "" },
    val dismissReminder: (String) -> Unit = {},
    val web: Boolean = false,
    val preparedCopy: () -> String = { "" },
    val savePrepared: ((Result<String>) -> Unit) -> Unit = { done -> done(unavailable()) },
    val folder: FolderCopies? = null
) {
    // Compose snapshot state, so composables that read it recompose when it is assigned; nothing
    // in this class changes it from 0.
    var revision by mutableIntStateOf(0)
    // Also Compose state, starting false; like revision, only outside code assigns it.
    var openRequested by mutableStateOf(false)

    companion object {
        // Being generic, this one helper can fill Result<Unit>, Result<List<CloudBackup>>,
        // Result<ByteArray> and Result<String> defaults, creating a new exception on each call.
        private fun <T> unavailable(): Result<T> = Result.failure(IllegalStateException("Резервное копирование недоступно"))
    }
}
