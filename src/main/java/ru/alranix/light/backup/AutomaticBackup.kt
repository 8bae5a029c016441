/*
 * Plans and runs automatic account backups. schedule walks every account in BackupPreferences,
 * stores each account's next run time and sets one persisted JobScheduler job at the earliest
 * delay. onLogin records the login day on the shared single-thread executor and then reschedules.
 * perform wraps performOnce and records a failed automatic attempt before rethrowing. performOnce
 * syncs photos and creates the backup file while the database is open, then delivers the file to
 * each place still owed today. due is the common rule that decides whether a copy is owed, and it
 * is used both when scheduling and when running.
 */
package ru.alranix.light.backup

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.alranix.light.AccountDeletion
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.db.LightDatabase

object AutomaticBackup {
    /**
     * One job id serves all accounts, so scheduling again replaces the pending job instead of
     * adding another.
     */
    private const val JOB_ID = 73051
    /**
     * A single thread, so tasks submitted here run one after another and never overlap.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Находит ближайшую автокопию среди включённых аккаунтов и ставит на этот момент
     * одно задание; если планировать нечего, задание снимается.
     */
    fun schedule(context: Context, retry: Boolean = false) {
        val preferences = BackupPreferences(context)
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val today = now.atZone(zone).toLocalDate()
        // Each account yields a delay in milliseconds, or null when nothing is planned; nulls are
        // dropped, so delays covers only accounts that need a run.
        val delays = preferences.accounts().mapNotNull { account ->
            val settings = preferences.automatic(account)
            if (!settings.enabled) {
                preferences.scheduleNext(account, null)
                return@mapNotNull null
            }
            val last = preferences.last(account)
            val dueNow = due(settings, last, preferences.loginDay(account), now, zone)
            val postponed = if (dueNow) {
                // A due account with a stored failure may carry retryAt, which pushes the run
                // later; an unparseable value is ignored.
                preferences.failure(account)?.optString("retryAt")?.let { value ->
                    runCatching { Instant.parse(value) }.getOrNull()
                }
            } else {
                null
            }
            when {
                dueNow -> {
                    // Example: with retry set and retryAt 5 minutes ahead, max(900000, 300000)
                    // gives 15 minutes; with retryAt 40 minutes ahead it gives 2400000. With no
                    // retry and no retryAt the delay is 1000. A past retryAt goes negative and
                    // loses to the floor.
                    val delay = maxOf(
                        if (retry) 15L * 60_000L else 1_000L,
                        postponed?.let { Duration.between(now, it).toMillis() } ?: 0L
                    )
                    preferences.scheduleNext(account, now.plusMillis(delay))
                    delay
                }
                // A login-mode account that is not due has nothing to wait for; onLogin
                // reschedules once a login is recorded.
                settings.mode == AutoBackupMode.LOGIN -> {
                    preferences.scheduleNext(account, null)
                    null
                }
                else -> {
                    // settings.time must parse as a LocalTime such as 09:30; otherwise
                    // LocalTime.parse throws out of schedule.
                    val target = today.atTime(LocalTime.parse(settings.time)).atZone(zone)
                    // Today's slot is used only if it is still ahead and no copy has been made
                    // today; a missing history counts as "before today". Otherwise the next run is
                    // tomorrow at the same time.
                    val next = if (target.toInstant().isAfter(now) &&
                        preferences.last(account)?.at
                            ?.atZone(zone)?.toLocalDate()?.let { it < today } != false
                    ) {
                        target
                    } else {
                        today.plusDays(1).atTime(LocalTime.parse(settings.time)).atZone(zone)
                    }
                    preferences.scheduleNext(account, next.toInstant())
                    // The delay is kept at one second or more, even if the slot has just passed.
                    Duration.between(now, next.toInstant()).toMillis().coerceAtLeast(1_000)
                }
            }
        }
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // No account needs a run, so any pending job is removed.
        if (delays.isEmpty()) {
            scheduler.cancel(JOB_ID)
            return
        }
        // The job may start at the smallest delay and must run within 15 minutes after it.
        // Example: delays 1000 and 3600000 give a latency of 1000 and a deadline of 901000.
        scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, AutomaticBackupJob::class.java))
            .setPersisted(true)
            .setMinimumLatency(delays.min())
            .setOverrideDeadline(delays.min() + 15L * 60_000L)
            .build())
    }

    fun onLogin(context: Context, account: String?) {
        // A null account is ignored.
        account ?: return
        // The day is taken on the caller's thread, so a task that starts after midnight still
        // records the day of the login.
        val day = LocalDate.now().toString()
        executor.execute {
            BackupPreferences(context).markLogin(account, day)
            schedule(context)
        }
    }

    /**
     * Повторная попытка доставляет копию только туда, куда она сегодня ещё не попала.
     * write подменяет доставку готового файла (без очистки старых копий).
     */
    internal fun perform(
        context: Context,
        account: String,
        stopped: () -> Boolean = { false },
        write: ((BackupDestination, File) -> Unit)? = null,
        photos: ((BackupDestination) -> PhotoTarget)? = null,
    ) {
        // Early returns in performOnce record nothing; only thrown errors are recorded here. A
        // DestinationFailure supplies the place that failed, and any other error uses the
        // configured destination.
        try {
            performOnce(context, account, stopped, write, photos)
        } catch (error: Exception) {
            val preferences = BackupPreferences(context)
            preferences.recordCompletion(
                account,
                (error as? DestinationFailure)?.destination
                    ?: preferences.automatic(account).destination,
                Result.failure(error),
                automaticAttempt = true,
            )
            throw error
        }
    }

    private fun performOnce(
        context: Context,
        account: String,
        stopped: () -> Boolean,
        write: ((BackupDestination, File) -> Unit)?,
        photos: ((BackupDestination) -> PhotoTarget)?,
    ) {
        val preferences = BackupPreferences(context)
        // Deleted accounts are skipped silently.
        if (AccountDeletion.isDeleted(context, account)) return
        val settings = preferences.automatic(account)
        // Rechecked with the current clock at run time; a run that is not due, or is stopped
        // before it starts, leaves no record.
        if (!due(settings, preferences.last(account), preferences.loginDay(account)) ||
            stopped()
        ) return
        // When a password is required but not saved, requireNotNull throws and perform records it;
        // otherwise an empty password is passed to create.
        val password = if (preferences.usePassword(account)) {
            requireNotNull(preferences.password(account)) { "Сохраните пароль резервных копий" }
        } else {
            ""
        }
        val databaseName = LightDatabase.accountDatabaseName(account)
        require(context.getDatabasePath(databaseName).exists()) { "База аккаунта отсутствует" }
        // Places marked delivered today are subtracted, so a retry after a partial success tries
        // only the places still missing.
        val remaining = settings.destination.places() - preferences.deliveredToday(account)
        // Файл копии создаётся, пока база открыта; доставка идёт уже после её закрытия.
        val database = LightDatabase(context, databaseName)
        val photoFailures = mutableMapOf<BackupDestination, Exception>()
        // Explicit photos wins; the default target is used only when write is null, so a custom
        // write without photos skips photo sync.
        val supplyPhotoTarget: ((BackupDestination) -> PhotoTarget)? = photos
            ?: if (write == null) {
                { place -> photoTarget(context, account, settings, place) }
            } else {
                null
            }
        val file = try {
            // A photo failure is stored per place and does not stop the other places or the file;
            // stopping here returns at once, and finally still closes the database.
            supplyPhotoTarget?.let { target ->
                remaining.forEach { place ->
                    if (stopped()) {
                        return
                    }
                    runCatching {
                        BackupPhotos(context).sync(database, target(place), preferences.photos(account))
                    }.onFailure { photoFailures[place] = it as? Exception ?: IllegalStateException(it) }
                }
            }
            AccountBackup(context).create(database, account, password, settings.destination)
        } finally {
            // The database is closed under LocalDataLock.monitor, after the backup file already
            // exists.
            synchronized(LocalDataLock.monitor) { database.close() }
        }
        try {
            // Пока синхронизировались фотографии и создавался файл, задание могли
            // остановить или изменить настройки — тогда копию не доставляем.
            if (stopped() ||
                preferences.automatic(account) != settings ||
                !due(settings, preferences.last(account), preferences.loginDay(account))
            ) {
                // The unused file is removed and nothing is recorded, so a later run starts clean.
                file.delete()
                return
            }
            var firstError: Pair<BackupDestination, Exception>? = null
            // Places the file itself did not reach (a photo failure comes after delivery).
            val missed = mutableSetOf<BackupDestination>()
            // Ошибка одного места не прерывает доставку в остальные; запоминаем первую.
            remaining.forEach { place ->
                try {
                    try {
                        write?.invoke(place, file) ?: deliver(context, account, settings, place, file)
                    } catch (failure: Exception) {
                        // missed holds only places where delivering the file itself threw.
                        missed += place
                        throw failure
                    }
                    // The file did reach this place, but a photo failure keeps it unmarked, so it
                    // stays in remaining for the next attempt.
                    photoFailures[place]?.let { throw BackupPhotos.incomplete(it) }
                    // A place is marked only after both the file and its photos succeeded.
                    preferences.markDelivered(account, place)
                    if (write == null) {
                        // Old copies are pruned only on the default delivery path, for the place
                        // just written.
                        BackupRetention.pruneQuietly {
                            when (place) {
                                BackupDestination.YANDEX -> {
                                    YandexDisk(context).prune(account, preferences.retention(account))
                                }
                                else -> BackupRetention.prunePhoneFolder(
                                    context,
                                    settings.folder,
                                    preferences.retention(account),
                                )
                            }
                        }
                    }
                } catch (failure: Exception) {
                    if (firstError == null) firstError = place to failure
                }
            }
            // saved lists the places with neither a missed file nor a photo failure. Example: with
            // BOTH, a Yandex upload that throws IOException and a folder write that succeeds,
            // saved holds the folder, and the message names it along with the read/write reason.
            firstError?.let { (place, error) ->
                val saved = settings.destination.places().filterNot { it in missed || it in photoFailures }
                // При сохранении в оба места сообщаем, куда копия всё же попала.
                if (settings.destination == BackupDestination.BOTH && place in missed && saved.isNotEmpty()) {
                    val failedReason = if (error is IOException) {
                        "не удалось прочитать или записать файл"
                    } else {
                        error.message ?: "ошибка"
                    }
                    throw DestinationFailure(
                        place,
                        "Копия сохранена ${saved.joinToString { it.title }}, но не ${place.title}: $failedReason",
                        error,
                    )
                }
                // A single destination, a photo-only failure, or nothing saved rethrows the first
                // error unchanged.
                throw error
            }
            // Success is recorded only when every remaining place received both the file and its
            // photos.
            preferences.recordCompletion(account, settings.destination, Result.success(Unit))
            file.delete()
        } catch (error: Throwable) {
            // The temporary file is removed on any failure, including an Error, before rethrowing.
            file.delete()
            throw error
        }
    }

    // Куда синхронизировать фотографии для выбранного места хранения.
    internal fun photoTarget(
        context: Context,
        account: String,
        settings: AutoBackupSettings,
        place: BackupDestination,
    ): PhotoTarget = when (place) {
        BackupDestination.YANDEX -> YandexPhotoTarget(YandexDisk(context), account)
        else -> {
            // A phone-folder target needs a chosen folder; a blank one throws before any sync.
            require(settings.folder.isNotBlank()) { "Выберите папку телефона" }
            FolderPhotoTarget(context, settings.folder)
        }
    }

    private fun deliver(
        context: Context,
        account: String,
        settings: AutoBackupSettings,
        place: BackupDestination,
        file: File,
    ) = when (place) {
        // Same place split as photoTarget: Yandex uploads, and every other place writes to the
        // chosen folder.
        BackupDestination.YANDEX -> YandexDisk(context).upload(account, file)
        else -> {
            require(settings.folder.isNotBlank()) { "Выберите папку телефона" }
            writeToFolder(context, settings.folder, file)
        }
    }

    /**
     * folder is a document-tree URI string. The file is created under the tree's root document
     * with the backup file's name. "wt" opens it for writing with truncation. If the copy fails,
     * the partial document is deleted, and a failed deletion is ignored so the original error is
     * the one rethrown.
     */
    internal fun writeToFolder(context: Context, folder: String, file: File) {
        val tree = Uri.parse(folder)
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        val target = DocumentsContract.createDocument(
            context.contentResolver,
            parent,
            "application/octet-stream",
            file.name,
        ) ?: throw IllegalArgumentException("Не удалось создать файл копии")
        try {
            context.contentResolver.openOutputStream(target, "wt")?.use { output ->
                file.inputStream().use { input -> BackupCrypto.copyBounded(input, output) }
            } ?: throw IllegalStateException("Нет доступа к папке")
        } catch (error: Exception) {
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, target) }
            throw error
        }
    }

    /**
     * Example for DAILY at 21:00 with the last copy yesterday: 20:59 gives false and 21:00 gives
     * true; a copy already made today gives false in every mode. In LOGIN mode, a login recorded
     * today with the last copy before that day is due. A null or unparseable loginDay gives false.
     */
    fun due(
        settings: AutoBackupSettings,
        last: BackupHistory?,
        loginDay: String?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val today = now.atZone(zone).toLocalDate()
        if (!settings.enabled) return false
        // Считаются календарные дни, а не 24 часа.
        val lastDay = last?.at?.atZone(zone)?.toLocalDate()
        if (lastDay != null && lastDay >= today) return false
        return when (settings.mode) {
            AutoBackupMode.DAILY -> now.atZone(zone).toLocalTime()
                .let { !it.isBefore(LocalTime.parse(settings.time)) }
            AutoBackupMode.LOGIN -> runCatching {
                val firstLoginDay = loginDay?.let(LocalDate::parse) ?: return false
                firstLoginDay <= today && (lastDay == null || lastDay < firstLoginDay)
            }.getOrDefault(false)
        }
    }

    /**
     * Carries the failed place so perform records the failure against that place and not against
     * the whole destination.
     */
    class DestinationFailure(
        val destination: BackupDestination,
        message: String,
        cause: Throwable,
    ) : IllegalStateException(message, cause)
}
