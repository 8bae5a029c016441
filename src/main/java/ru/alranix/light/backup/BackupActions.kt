/*
 * Connects the backup screen's BackupServices callbacks to the activity: Storage Access Framework
 * folder pickers, phone-folder and Yandex Disk backup, listing, restore, per-account preferences
 * and the Yandex authorization callback. Most callbacks post their work to the shared executor,
 * call checkAccount before and after long steps, and deliver results through runOnUiThread,
 * usually after changed(). Pending picker requests are held in folderOwner/folderDone and
 * listOwner/listDone between launch and result. restoreFolder is set by a successful localList,
 * and localRestore reads from it, so listing must come first.
 */
package ru.alranix.light.backup

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.LocalTime
import java.util.concurrent.Executors
import org.json.JSONException
import ru.alranix.light.AccountSettings
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.data.SqliteClientStore
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.notifications.OrderNotifications
import ru.alranix.light.security.LocalWriteAccess
import ru.alranix.light.shared.AutomaticBackupOptions
import ru.alranix.light.shared.BackupServices
import ru.alranix.light.shared.CloudBackup
import ru.alranix.light.shared.PhotoBackupChoice

/** Мост между интерфейсом резервных копий и проверками аккаунта Android. */
internal class BackupActions(
    private val activity: FragmentActivity,
    private val account: () -> String?,
    private val store: () -> SqliteClientStore?,
    private val writeAccess: () -> LocalWriteAccess,
) {
    /**
     * Shared with AutomaticBackup, so manual and automatic backup work are posted to the same
     * executor.
     */
    private val executor = AutomaticBackup.executor
    private val backup = AccountBackup(activity.applicationContext)
    private val photos = BackupPhotos(activity.applicationContext)
    private val preferences = BackupPreferences(activity.applicationContext)
    private val disk = YandexDisk(activity.applicationContext)
    /**
     * Pending request for chooseFolder. choose sets it, and the picker callback reads and clears
     * it before doing any work.
     */
    private var folderOwner: String? = null
    private var folderDone: ((Result<Unit>) -> Unit)? = null
    /**
     * Pending request for chooseRestoreFolder, set by localList and cleared by the picker callback
     * or by a failed launch.
     */
    private var listOwner: String? = null
    private var listDone: ((Result<List<CloudBackup>>) -> Unit)? = null
    /**
     * Folder whose copies were last listed. It is set only when that folder contains at least one
     * copy, and localRestore fails without it.
     */
    private var restoreFolder: String? = null

    /**
     * Removes stale temporary files in the background. Any exception is swallowed by runCatching,
     * so a cleanup error never reaches the UI.
     */
    init {
        // Убирает временные файлы, брошенные прошлыми сессиями.
        val cache = activity.cacheDir
        // Second directory scanned by cleanAbandoned, next to the cache directory.
        val files = File(activity.filesDir, "order-files")
        executor.execute {
            runCatching {
                cleanAbandoned(cache, System.currentTimeMillis())
                cleanAbandoned(files, System.currentTimeMillis())
            }
        }
    }

    /**
     * Registered in a property initializer because AndroidX requires registration before the
     * activity is started, so BackupActions must be created early in the activity's life.
     */
    private val chooseFolder = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val owner = folderOwner
        // The pending pair is copied and cleared first, so a later result cannot reuse a request
        // that has already been answered.
        val done = folderDone
        folderOwner = null
        folderDone = null
        // Fails with IllegalArgumentException when there was no pending owner, when the account
        // changed, or when the picker was cancelled and returned a null uri.
        val result = runCatching {
            checkAccount(requireNotNull(owner))
            val selected = requireNotNull(uri) { "Выбор папки отменён" }
            // The persisted read/write grant is what folder() and saveAutomatic later look for in
            // persistedUriPermissions. Without it, the choice would not count as usable after a
            // restart.
            activity.contentResolver.takePersistableUriPermission(
                selected,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            // Read before saving, so the old value can still be compared with the new selection
            // below.
            val currentFolder = preferences.automatic(owner).folder
            preferences.saveAutomatic(
                owner,
                preferences.automatic(owner).copy(folder = selected.toString())
            )
            AutomaticBackup.schedule(activity)
            // Photos are moved only when switching between two different folders. For example,
            // going from folder A to folder B moves them, while choosing A again or choosing a
            // first folder does not. The move runs later on the executor and cannot change this
            // result.
            if (currentFolder.isNotBlank() && currentFolder != selected.toString()) {
                moveFromPreviousFolder(owner, currentFolder, selected.toString())
            }
        }
        // Called on success and on failure alike, so the screen refreshes either way.
        changed()
        done?.invoke(result)
    }
    private val chooseRestoreFolder = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val owner = listOwner
        val done = listDone
        listOwner = null
        listDone = null
        // A result with no pending request is dropped without calling anything.
        if (owner == null || done == null) return@registerForActivityResult
        executor.execute {
            val result = runCatching {
                val selected = requireNotNull(uri) { "Выбор папки отменён" }
                checkAccount(owner)
                activity.contentResolver.takePersistableUriPermission(
                    selected,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                // The keys of phoneFolderCopies are copy names. The list puts the copy that
                // excess(copies, 1) keeps first, followed by the excess copies, each titled by
                // BackupRetention.title.
                val copies = BackupRetention.phoneFolderCopies(activity, selected.toString()).keys
                require(copies.isNotEmpty()) { "В этой папке нет резервных копий" }
                // Stored before the list is returned, so the later localRestore reads from the
                // folder the user just picked.
                restoreFolder = selected.toString()
                // Сначала самая свежая копия, затем остальные.
                val excess = BackupRetention.excess(copies, 1)
                (listOf(copies.first { it !in excess }) + excess)
                    .map { CloudBackup(it, BackupRetention.title(it)) }
            }
            // The list, or the failure, is delivered on the UI thread.
            activity.runOnUiThread { done(result) }
        }
    }

    /**
     * Every callback reads account() when it runs, not when it is built, so each one acts on
     * whoever is signed in at that moment.
     */
    val services = BackupServices(
        localCreate = { password, done ->
            val owner = account()
            val save = {
                launch(done, destination = BackupDestination.PHONE) {
                    checkAccount(it)
                    // folder() returns null when the saved folder is blank or its write grant was
                    // revoked, so a revoked folder asks the user to choose again.
                    val folder = folder(it)
                        ?: throw IllegalArgumentException("Выберите папку копий")
                    savePhone(it, password, folder)
                    // Success is reported here; failures are reported by launch, which also
                    // records them for PHONE.
                    activity.runOnUiThread {
                        changed()
                        done(Result.success(Unit))
                    }
                }
            }
            if (owner != null && folder(owner) == null) {
                // choose throws if the account check fails before the picker opens, and onFailure
                // turns that into a failed result.
                runCatching { choose(owner) { result -> if (result.isSuccess) save() else done(result) } }
                    .onFailure { done(Result.failure(it)) }
            } else {
                save()
            }
        },
        localList = { done ->
            runCatching {
                val owner = account()
                    ?: throw IllegalArgumentException("Войдите в аккаунт")
                // The pending pair must be set before launch, because the picker callback reads
                // it. The picker opens at the saved automatic folder when there is one.
                listOwner = owner
                listDone = done
                chooseRestoreFolder.launch(
                    preferences.automatic(owner).folder.takeIf(String::isNotBlank)?.let(Uri::parse)
                )
            }.onFailure {
                // Cleared so that a failed launch leaves no request for a later picker result to
                // answer.
                listOwner = null
                listDone = null
                done(Result.failure(it))
            }
            Unit
        },
        localRestore = { selected, password, done ->
            executor.execute {
                // The order is: account, write access, the folder from the last listing, opening
                // the named copy, then restoring photos from the same folder.
                val result = runCatching {
                    val owner = account()
                        ?: throw IllegalArgumentException("Войдите в аккаунт")
                    allowed()
                    val sourceFolder = requireNotNull(restoreFolder) { "Выберите папку с копиями" }
                    BackupRetention.openPhoneFolderCopy(activity, sourceFolder, selected).use {
                        restore(owner, it, password, FolderPhotoTarget(activity, sourceFolder))
                    }
                    // After a successful restore, the source folder becomes the automatic folder
                    // only when no usable folder is saved yet.
                    if (folder(owner) == null) {
                        preferences.saveAutomatic(
                            owner,
                            preferences.automatic(owner).copy(folder = sourceFolder),
                        )
                    }
                }
                completeRestore(result, done)
            }
        },
        cloudCreate = { password, done ->
            launch(done, destination = BackupDestination.YANDEX) { owner ->
                checkAccount(owner)
                // Photo sync runs first, and its failure is held back so the archive is still
                // created and uploaded.
                val database = requireNotNull(store()).helper
                val photoResult = runCatching {
                    photos.sync(database, YandexPhotoTarget(disk, owner), preferences.photos(owner))
                }
                val archive = backup.create(database, owner, password, BackupDestination.YANDEX)
                try {
                    // Checked again because building the archive takes time and the account may
                    // have changed meanwhile.
                    checkAccount(owner)
                    disk.upload(owner, archive)
                } finally {
                    // The local archive is deleted whether or not the upload succeeds.
                    archive.delete()
                }
                BackupRetention.pruneQuietly {
                    disk.prune(owner, preferences.retention(owner))
                }
                // A photo failure is raised only after the archive is uploaded and pruned. launch
                // then records it as a failed YANDEX backup.
                photoResult.exceptionOrNull()?.let { throw BackupPhotos.incomplete(it) }
                // Success is recorded only after every earlier step has passed.
                preferences.recordCompletion(
                    owner,
                    BackupDestination.YANDEX,
                    Result.success(Unit),
                )
                AutomaticBackup.schedule(activity)
                activity.runOnUiThread {
                    changed()
                    done(Result.success(Unit))
                }
            }
        },
        cloudList = { done ->
            executor.execute {
                val result = runCatching {
                    val owner = account()
                        ?: throw IllegalArgumentException("Войдите в аккаунт")
                    // The account is checked after the network call, so a listing fetched for an
                    // account that has since changed is discarded.
                    disk.list(owner).also { checkAccount(owner) }
                        .map { CloudBackup(it, BackupRetention.title(it)) }
                }
                activity.runOnUiThread { done(result) }
            }
        },
        cloudRestore = { name, password, done ->
            executor.execute {
                val result = runCatching {
                    val owner = account()
                        ?: throw IllegalArgumentException("Войдите в аккаунт")
                    allowed()
                    // The archive is downloaded to a file first, and that file is deleted in
                    // finally whether or not restore succeeds.
                    val download = disk.download(owner, name)
                    try {
                        download.inputStream().use {
                            restore(owner, it, password, YandexPhotoTarget(disk, owner))
                        }
                    } finally {
                        download.delete()
                    }
                }
                completeRestore(result, done)
            }
        },
        connect = { done ->
            done(
                runCatching {
                    // Runs synchronously on the caller's thread, not on the executor.
                    disk.begin(account() ?: throw IllegalArgumentException("Войдите в аккаунт"))
                }
            )
        },
        disconnect = { account()?.let(disk::disconnect); changed() },
        linked = { account()?.let(disk::linked) ?: false },
        configured = disk::configured,
        usePassword = { account()?.let(preferences::usePassword) ?: true },
        setUsePassword = { value ->
            account()?.let { preferences.setUsePassword(it, value) }
            Unit
        },
        retention = { account()?.let(preferences::retention) ?: BackupPreferences.DEFAULT_RETENTION },
        retentionOptions = BackupPreferences.RETENTION_OPTIONS,
        setRetention = { value ->
            val owner = account() ?: throw IllegalArgumentException("Войдите в аккаунт")
            preferences.setRetention(owner, value)
            Unit
        },
        savedPassword = { account()?.let(preferences::password) },
        savePassword = { password, done ->
            launch(done) { owner ->
                checkAccount(owner)
                // The password is saved before the UI-thread recheck. If the account changes in
                // between, the caller receives a failure even though the save already happened.
                preferences.savePassword(owner, password)
                activity.runOnUiThread {
                    changed()
                    done(runCatching { checkAccount(owner) })
                }
            }
        },
        clearPassword = { account()?.let(preferences::clearPassword); changed() },
        automatic = {
            val settings =
                account()?.let(preferences::automatic) ?: AutoBackupSettings()
            AutomaticBackupOptions(
                enabled = settings.enabled,
                daily = settings.mode == AutoBackupMode.DAILY,
                time = settings.time,
                phone = settings.destination != BackupDestination.YANDEX,
                folder = settings.folder,
                yandex = settings.destination != BackupDestination.PHONE,
            )
        },
        saveAutomatic = { options, done ->
            launch(done) { owner ->
                checkAccount(owner)
                // The regex requires the HH:MM shape and LocalTime.parse rejects impossible hours.
                // "07:30" passes both, "7:30" fails the regex, and "25:10" passes the regex but
                // fails parsing.
                val validTime = Regex("[0-2][0-9]:[0-5][0-9]").matches(options.time) &&
                    runCatching { LocalTime.parse(options.time) }.isSuccess
                require(validTime) { "Укажите время в формате ЧЧ:ММ" }
                if (options.enabled) {
                    // When password use is on, automatic backup cannot be enabled until a password
                    // is saved.
                    require(!preferences.usePassword(owner) || preferences.password(owner) != null) {
                        "Сначала сохраните пароль копий"
                    }
                    // The phone folder must match a persisted grant with write permission exactly,
                    // as a string.
                    if (options.phone) {
                        require(
                            activity.contentResolver.persistedUriPermissions.any {
                                it.uri.toString() == options.folder && it.isWritePermission
                            }
                        ) { "Выберите доступную папку телефона" }
                    }
                    // A linked disk is required when Yandex is ticked, and also when the phone is
                    // not ticked, because the destination then falls back to YANDEX.
                    if (options.yandex || !options.phone) {
                        require(disk.linked(owner)) { "Подключите личный Яндекс Диск" }
                    }
                }
                // Disabled settings are saved with only the time validated.
                preferences.saveAutomatic(
                    owner,
                    AutoBackupSettings(
                        enabled = options.enabled,
                        mode = if (options.daily) AutoBackupMode.DAILY else AutoBackupMode.LOGIN,
                        time = options.time,
                        destination = when {
                            // Phone plus Yandex maps to BOTH and phone alone to PHONE. Every other
                            // case maps to YANDEX, including when neither box is ticked.
                            options.phone && options.yandex -> BackupDestination.BOTH
                            options.phone -> BackupDestination.PHONE
                            else -> BackupDestination.YANDEX
                        },
                        folder = options.folder,
                    )
                )
                // Scheduling is refreshed after saving, so it reads the new settings.
                AutomaticBackup.schedule(activity)
                activity.runOnUiThread {
                    changed()
                    done(Result.success(Unit))
                }
            }
        },
        chooseBackupFolder = { done ->
            runCatching {
                // requireNotNull throws IllegalArgumentException when nobody is signed in, and
                // that becomes a failed result.
                choose(requireNotNull(account()), done)
            }.onFailure { done(Result.failure(it)) }
            Unit
        },
        backupFolder = { account()?.let(::folder).orEmpty() },
        photos = {
            account()?.let(preferences::photos)?.let {
                // Fields map by position to PhotoBackupOptions in savePhotos. Without an account,
                // defaults are returned.
                PhotoBackupChoice(it.enabled, it.currentYearOnly, it.cleanupEnabled, it.cleanupDays)
            } ?: PhotoBackupChoice()
        },
        savePhotos = { value ->
            val owner = account() ?: throw IllegalArgumentException("Войдите в аккаунт")
            preferences.savePhotos(
                owner,
                PhotoBackupOptions(value.enabled, value.currentYearOnly, value.cleanupEnabled, value.cleanupDays),
            )
            Unit
        },
        backupPhoto = { id, done ->
            viewer.execute {
                // Runs on the separate viewer thread, so fetching one photo does not wait behind
                // backups queued on executor.
                val result = runCatching {
                    val owner = account()
                        ?: throw IllegalArgumentException("Войдите в аккаунт")
                    checkAccount(owner)
                    // Фото ищется в папке телефона и на Яндекс Диске, если они доступны.
                    val targets = listOfNotNull(
                        folder(owner)?.let { FolderPhotoTarget(activity, it) },
                        YandexPhotoTarget(disk, owner).takeIf { disk.linked(owner) },
                    )
                    // targets may be empty when there is neither a usable folder nor a linked
                    // disk.
                    photos.fetch(requireNotNull(store()).helper, id, targets)
                }
                activity.runOnUiThread { done(result) }
            }
        },
        lastBackupDescription = { account()?.let(preferences::description) ?: "Войдите в аккаунт" },
        backupStatusDescription = { account()?.let(preferences::statusDescription).orEmpty() },
        status = { account()?.let { preferences.reminderStatus(it, hasData()) } },
        dismissedReminder = {
            account()?.let { AccountSettings.preferences(activity, it) }
                ?.getString(DISMISSED_REMINDER, "")
                .orEmpty()
        },
        dismissReminder = { marker ->
            account()?.let {
                // The dismissed marker is stored in that account's own preferences, so each
                // account dismisses reminders separately.
                AccountSettings.preferences(activity, it).edit()
                    .putString(DISMISSED_REMINDER, marker)
                    .apply()
            }
            Unit
        },
    )

    /** Возвращает выбранную папку только пока пользователь не отозвал доступ. */
    private fun folder(owner: String): String? =
        preferences.automatic(owner).folder.takeIf { selected ->
            selected.isNotBlank() && activity.contentResolver.persistedUriPermissions.any {
                // The saved folder string must equal the granted uri's string and that grant must
                // allow writing. Otherwise the folder counts as unset.
                it.uri.toString() == selected && it.isWritePermission
            }
        }

    /** Заставляет экран перечитать состояние копий и обновляет уведомления. */
    fun changed() {
        // Bumps the revision counter held by services.
        services.revision += 1
        OrderNotifications.refresh(activity)
    }

    /** Принимает ответ авторизации Яндекс Диска, если intent его содержит. */
    fun handle(intent: Intent): Boolean {
        // Returns true as soon as the uri is recognized as the disk callback, before the
        // authorization has finished. The outcome is shown later as a toast.
        val uri = intent.data ?: return false
        if (!disk.isCallback(uri)) return false
        executor.execute {
            val result = runCatching {
                val owner = account()
                    ?: throw IllegalArgumentException(
                        "Войдите в аккаунт и подключите Яндекс Диск заново",
                    )
                // The account is checked after accept, so a switch during authorization produces
                // an error toast instead of a success message.
                disk.accept(uri, owner)
                checkAccount(owner)
            }
            activity.runOnUiThread {
                changed()
                Toast.makeText(
                    activity,
                    result.fold({ "Яндекс Диск подключён" }, { it.message ?: "Не удалось подключить Яндекс Диск" }),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        return true
    }

    /** Переезд физических файлов не должен блокировать уже сохранённый выбор новой папки. */
    private fun moveFromPreviousFolder(owner: String, previous: String, current: String) {
        // Runs after the new folder is already saved. A failure only produces a toast and never
        // reverts the choice.
        executor.execute {
            val message = runCatching {
                checkAccount(owner)
                photos.moveRemovedPhotos(
                    requireNotNull(store()).helper,
                    FolderPhotoTarget(activity, previous),
                    FolderPhotoTarget(activity, current),
                )
            }.fold(
                onSuccess = { count ->
                    if (count > 0) "Фото, удалённые с телефона, перенесены в новую папку: $count" else null
                },
                onFailure = {
                    "Не удалось перенести фото из прежней папки копий: ${it.message ?: "нет доступа"}"
                },
            )
            // A move of zero photos shows nothing and does not call changed().
            if (message != null) activity.runOnUiThread {
                changed()
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun choose(owner: String, done: (Result<Unit>) -> Unit) {
        // Checked before the pending request is stored, so a failed check leaves nothing pending.
        checkAccount(owner)
        folderOwner = owner
        folderDone = done
        chooseFolder.launch(
            preferences.automatic(owner).folder.takeIf(String::isNotBlank)?.let(Uri::parse)
        )
    }

    /**
     * Follows the same order as cloudCreate: photo sync with its failure held back, archive,
     * account recheck, write, delete, prune, then the photo failure and the success record.
     */
    private fun savePhone(owner: String, password: String, folder: String) {
        val database = requireNotNull(store()).helper
        val photoResult = runCatching {
            photos.sync(database, FolderPhotoTarget(activity, folder), preferences.photos(owner))
        }
        val archive = backup.create(database, owner, password, BackupDestination.PHONE)
        try {
            checkAccount(owner)
            AutomaticBackup.writeToFolder(activity, folder, archive)
        } finally {
            archive.delete()
        }
        BackupRetention.pruneQuietly {
            BackupRetention.prunePhoneFolder(activity, folder, preferences.retention(owner))
        }
        photoResult.exceptionOrNull()?.let { throw BackupPhotos.incomplete(it) }
        preferences.recordCompletion(owner, BackupDestination.PHONE, Result.success(Unit))
        AutomaticBackup.schedule(activity)
    }

    /**
     * True when either table has at least one row. Any error, such as a missing store, counts as
     * no data.
     */
    private fun hasData() =
        runCatching {
            requireNotNull(store()).helper.readableDatabase.rawQuery(
                "SELECT EXISTS(SELECT 1 FROM work_orders) OR EXISTS(SELECT 1 FROM clients)",
                null,
            ).use { it.moveToFirst() && it.getInt(0) == 1 }
        }.getOrDefault(false)

    /**
     * Reports only failures. On success, the action must call done itself on the UI thread.
     */
    private fun launch(
        done: (Result<Unit>) -> Unit,
        destination: BackupDestination? = null,
        action: (String) -> Unit,
    ) {
        executor.execute {
            // Read once on the executor thread, so the action and the failure record refer to the
            // same owner.
            val owner = account()
            val result = runCatching {
                action(owner ?: throw IllegalArgumentException("Войдите в аккаунт"))
            }
            result.exceptionOrNull()?.let { error ->
                if (owner != null && destination != null) {
                    runCatching {
                        preferences.recordCompletion(
                            owner,
                            destination,
                            Result.failure(error),
                        )
                    }
                }
                activity.runOnUiThread {
                    changed()
                    done(Result.failure(error))
                }
            }
        }
    }

    private fun checkAccount(owner: String) {
        // Both the account provider and the database's bound account must still equal owner. A
        // switch on either side fails the check.
        require(account() == owner && store()?.helper?.boundAccountId() == owner) {
            "Аккаунт изменился. Повторите действие"
        }
    }

    private fun allowed() {
        val access = writeAccess()
        // Uses the Blocked message when there is one, otherwise a generic one.
        require(access is LocalWriteAccess.Allowed) {
            (access as? LocalWriteAccess.Blocked)?.message ?: "Восстановление недоступно"
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun restore(
        owner: String,
        input: InputStream,
        password: String,
        from: PhotoTarget,
    ) {
        // The checks and the choice of database happen together under LocalDataLock.monitor, so
        // the helper belongs to the account just checked.
        val database = synchronized(LocalDataLock.monitor) {
            checkAccount(owner)
            allowed()
            requireNotNull(store()).helper
        }
        // The callback repeats the checks during restore and also fails if the store now returns a
        // different helper instance.
        backup.restore(database, owner, input, password, from) {
            checkAccount(owner)
            allowed()
            require(store()?.helper === database) { "Повторите восстановление" }
        }
    }

    /** Локальный сброс использует тот же writer-lock и account-проверку, что restore. */
    fun wipeLocalData(done: (Result<Unit>) -> Unit) {
        executor.execute {
            val result = runCatching {
                val owner = account()
                    ?: throw IllegalArgumentException("Войдите в аккаунт")
                // Same locking pattern as restore, but without the allowed() write-access check.
                val database = synchronized(LocalDataLock.monitor) {
                    checkAccount(owner)
                    requireNotNull(store()).helper
                }
                backup.wipe(database, owner) {
                    checkAccount(owner)
                    require(store()?.helper === database) { "Повторите удаление" }
                }
            }
            completeRestore(result, done)
        }
    }

    private fun completeRestore(
        result: Result<Unit>,
        done: (Result<Unit>) -> Unit,
    ) {
        // done runs first. After a success, the activity is recreated so screens reload from the
        // restored or wiped database.
        activity.runOnUiThread {
            done(result)
            if (result.isSuccess) {
                AutomaticBackup.schedule(activity)
                OrderNotifications.refresh(activity)
                activity.recreate()
            }
        }
    }

    companion object {
        /**
         * Key for the dismissed reminder marker in per-account preferences.
         */
        private const val DISMISSED_REMINDER = "backup_reminder_dismissed"

        /**
         * Created on first use and kept for the process.
         */
        private val viewer by lazy { Executors.newSingleThreadExecutor() }

        /** Временные документы и распакованные фото не переживают битую на диске сессию дольше часа. */
        internal fun cleanAbandoned(dir: File, now: Long) {
            // Entries older than 60 × 60,000 ms, which is one hour, are considered. Only matching
            // names are removed: a two-hour-old "backup-x.tucb" is deleted, while "notes.txt" is
            // kept. A missing directory makes listFiles return null, so nothing happens.
            dir.listFiles()?.filter { now - it.lastModified() > 60 * 60_000 }?.forEach { file ->
                if (file.isFile && file.name.matches(Regex("(backup|download)-.+[.]tucb|photo-.+[.]tucf"))) {
                    file.delete()
                } else if (file.isDirectory && file.name.startsWith(".restore-")) {
                    file.deleteRecursively()
                }
            }
        }
    }
}
