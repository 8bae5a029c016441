/*
 * Backs up order photos listed in order_files to a PhotoTarget, reads them back, moves them
 * between targets of the same place, and restores them after a database restore. The classes share
 * four SQLite tables: order_files, order_file_deleted, order_file_backups and app_meta. The sync,
 * fetch and move paths take LocalDataLock.monitor for each database step and do the target and
 * file work outside it. Ciphertext passes through uniquely named temporary files that are deleted
 * in finally blocks. Restore needs two calls in order: prepareRestore stages the missing photos
 * and marks the unreachable ones, then commitRestore moves the staged files into the photo folder.
 */
package ru.alranix.light.backup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.net.ssl.SSLException
import ru.alranix.light.data.AndroidOrderFileStore
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.data.OrderExtrasRepository
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.sql.shared

class BackupPhotos(private val context: Context) {
    /**
     * onDevice is true when removed_from_device_at_utc is empty, so a photo that cleanup or
     * restore marked as removed is never uploaded from the phone.
     */
    private data class Row(val id: String, val size: Long, val addedAt: String, val onDevice: Boolean)
    /**
     * fetched holds the ids decrypted into stage, and kept holds the ids already on the phone at
     * the expected size. missing is the count of ids that were marked removed because no copy
     * could be fetched.
     */
    class RestorePlan(val stage: File, val fetched: Set<String>, val kept: Set<String>, val missing: Int)

    /**
     * Returns the key that keyOf reads from app_meta. When keyOf finds none, it generates a key
     * and stores it Base64-encoded under KEY. The lookup and the insert run under one lock, so two
     * concurrent callers cannot both generate a key.
     */
    fun key(helper: LightDatabase): ByteArray {
        return synchronized(LocalDataLock.monitor) {
            val db = helper.writableDatabase
            // This return leaves key itself, not only the lambda, so a stored key skips
            // generation.
            keyOf(db)?.let { return it }
            val key = BackupCrypto.newPhotoKey()
            db.insertOrThrow("app_meta", null, ContentValues().apply { put("key", KEY); put("value", Base64.getEncoder().encodeToString(key)) })
            key
        }
    }

    // Выгружает новые фото в хранилище, стирает там копии давно удалённых файлов
    // и при включённой чистке убирает старые фото с телефона.
    fun sync(helper: LightDatabase, target: PhotoTarget, options: PhotoBackupOptions, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): SyncResult {
        val fileFolder = AndroidOrderFileStore.folder(context, helper.databaseName)
        val key = key(helper)
        // A mutable snapshot of the remote ids. It is updated as copies are deleted or uploaded,
        // so later checks in this call see the current state.
        val objects = target.ids().toMutableSet()
        val (rows, tombstones) = synchronized(LocalDataLock.monitor) { helper.readableDatabase.rawQuery("SELECT id,size,added_at_utc,removed_from_device_at_utc FROM order_files", null).use { c ->
            buildList { while (c.moveToNext()) add(Row(c.getString(0), c.getLong(1), c.getString(2), c.getString(3).isEmpty())) }
        } to helper.readableDatabase.rawQuery("SELECT id,deleted_at_utc FROM order_file_deleted", null).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) }
        } }
        // A tombstoned id that is back in order_files is never deleted remotely.
        val existing = rows.map { it.id }.toSet()
        // Записи о копиях, которых в хранилище уже нет, забываются.
        recorded(helper, target.place).filterNot { it in objects }.forEach { forget(helper, it, target.place) }
        // Копия удалённого файла стирается из хранилища через 30 дней после удаления.
        val goneBefore = now.minus(OrderExtrasRepository.BACKUP_KEEP_DELETED_DAYS.toLong(), ChronoUnit.DAYS)
        var deleted = 0
        // A timestamp that cannot be parsed gives null, and null == true is false, so a malformed
        // tombstone is skipped rather than deleted. Example with a keep period of N days: a
        // deletion N+1 days ago is before goneBefore and gets removed, while one N-1 days ago is
        // kept.
        tombstones.forEach { (id, whenUtc) ->
            if (id in objects && id !in existing && (runCatching { Instant.parse(whenUtc) }.getOrNull()?.isBefore(goneBefore) == true)) {
                target.delete(id)
                objects.remove(id)
                deleted++
                forget(helper, id, target.place)
            }
        }
        // The year comes from the given zone and is matched as a text prefix of added_at_utc.
        val currentYear = now.atZone(zone).year.toString()
        var uploaded = 0
        // Файлы, уже лежащие в хранилище, отмечаются как сохранённые.
        remember(helper, rows.map { it.id }.filter { it in objects }, target.place, now)
        rows.forEach { row ->
            if (row.id in objects || !options.enabled || !row.onDevice) return@forEach
            // With currentYearOnly, a row whose added_at_utc does not start with the current year
            // is never uploaded.
            if (options.currentYearOnly && !row.addedAt.startsWith(currentYear)) return@forEach
            val source = File(fileFolder, row.id)
            // A missing file, or one whose length differs from the recorded size, is skipped and
            // not uploaded.
            if (!source.isFile || source.length() != row.size) return@forEach
            val encrypted = File(context.cacheDir, "photo-${UUID.randomUUID()}.tucf")
            // If encryption or the write throws, the exception leaves sync and the remaining rows
            // are not processed. Rows uploaded before it already have their records, because
            // remember runs after each upload.
            try {
                BackupCrypto.encryptPhoto(encrypted, key, row.id, source.readBytes())
                target.write(row.id, encrypted)
            } finally {
                encrypted.delete()
            }
            objects.add(row.id)
            uploaded++
            remember(helper, listOf(row.id), target.place, now)
        }
        // Отметки об удалении старше года больше не нужны.
        synchronized(LocalDataLock.monitor) {
            // The cutoff has the same shape as the timestamps that remember writes: the ISO
            // instant cut to seconds with Z added. Because deleted_at_utc is compared as text, the
            // cutoff only orders correctly against values in that same fixed-width format.
            helper.writableDatabase.delete("order_file_deleted", "deleted_at_utc<?", arrayOf("${now.minus(365, ChronoUnit.DAYS)}".take(19) + "Z"))
        }
        // Чистка идёт после выгрузки.
        val cleaned = if (options.cleanupEnabled) cleanup(helper, options.cleanupDays, now) else 0
        return SyncResult(uploaded, deleted, cleaned)
    }

    /**
     * Throws IllegalArgumentException when days is not in CLEANUP_DAYS. The cutoff and now are
     * passed as full Instant strings, not cut to seconds. The whole call holds the lock and
     * returns the count from removeCompletedPhotos.
     */
    fun cleanup(helper: LightDatabase, days: Int, now: Instant = Instant.now()): Int = synchronized(LocalDataLock.monitor) {
        require(days in OrderExtrasRepository.CLEANUP_DAYS) { "Выберите срок" }
        val repository = OrderExtrasRepository(helper.writableDatabase.shared(), AndroidOrderFileStore.forDatabase(context, helper.databaseName))
        repository.removeCompletedPhotos("${now.minus(days.toLong(), ChronoUnit.DAYS)}", "$now")
    }

    /**
     * An empty list returns before taking the lock. A batch is inserted in one transaction, and
     * CONFLICT_IGNORE skips conflicting rows instead of failing the batch.
     */
    private fun remember(helper: LightDatabase, ids: List<String>, place: BackupDestination, now: Instant) {
        if (ids.isEmpty()) return
        synchronized(LocalDataLock.monitor) {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                ids.forEach { id -> db.insertWithOnConflict("order_file_backups", null, ContentValues().apply { put("file_id", id); put("destination", place.name); put("backed_up_at_utc", "$now".take(19) + "Z") }, SQLiteDatabase.CONFLICT_IGNORE) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }
    /**
     * Returns the number of rows deleted; the callers in this class ignore it.
     */
    private fun forget(helper: LightDatabase, id: String, place: BackupDestination): Int = synchronized(LocalDataLock.monitor) {
        helper.writableDatabase.delete("order_file_backups", "file_id=? AND destination=?", arrayOf(id, place.name))
    }

    private fun recorded(helper: LightDatabase, place: BackupDestination): List<String> = synchronized(LocalDataLock.monitor) {
        helper.readableDatabase.rawQuery("SELECT file_id FROM order_file_backups WHERE destination=?", arrayOf(place.name)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
    }

    // Фото расшифровывается целиком в память, не больше 50 МБ.
    fun fetch(helper: LightDatabase, id: String, targets: List<PhotoTarget>): ByteArray {
        // The size, the recorded places and the key are read together under one lock. An id
        // missing from order_files throws before any download.
        val (size, places, key) = synchronized(LocalDataLock.monitor) { val db = helper.readableDatabase
            val size = db.rawQuery("SELECT size FROM order_files WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.getLong(0) else throw IllegalStateException("Фото не найдено") }
            val places = db.rawQuery("SELECT destination FROM order_file_backups WHERE file_id=?", arrayOf(id)).use { c -> mutableSetOf<String>().apply { while (c.moveToNext()) add(c.getString(0)) } }
            Triple(size, places, keyOf(db)) }
        val decryptKey = requireNotNull(key) { "Нет ключа фото резервной копии" }
        // Only targets whose place has a backup record for this id are tried, in the order given.
        val candidates = targets.filter { it.place.name in places }
        if (candidates.isEmpty()) throw IllegalStateException(
            when {
                places.isEmpty() -> "Фото нет в резервной копии"
                // The message tells the user which storage to connect, based on where the records
                // say the photo is.
                places.contains("YANDEX") -> "Фото на Яндекс Диске: подключите Яндекс Диск"
                else -> "Фото в папке копий: выберите папку копий"
            })
        var firstError: Throwable? = null
        // Each candidate is tried in turn and the first good copy is returned. A read error, a
        // decryption error or a size mismatch moves on to the next candidate, and only the first
        // error is kept.
        candidates.forEach { target ->
            // Шифртекст скачивается во временный файл кэша.
            val cache = File(context.cacheDir, "photo-${UUID.randomUUID()}.tucf")
            try {
                target.read(id, cache)
                // MAX_FILE_BYTES (50 × 1024 × 1024 bytes) is the most decryptPhoto may return.
                val bytes = cache.inputStream().use { BackupCrypto.decryptPhoto(it, decryptKey, id, OrderExtrasRepository.MAX_FILE_BYTES) }
                if (bytes.size.toLong() != size) throw IllegalArgumentException("Фото в резервной копии повреждено")
                return bytes
            } catch (error: Exception) {
                firstError = firstError ?: error
            } finally {
                cache.delete()
            }
        }
        // Для ошибок ввода-вывода показывается общее сообщение.
        throw IllegalStateException((firstError.takeUnless { it is IOException })?.message ?: "Не удалось загрузить фото из резервной копии", firstError)
    }

    // Переносит копии фото, уже убранных с телефона, из одного хранилища в другое.
    fun moveRemovedPhotos(helper: LightDatabase, from: PhotoTarget, to: PhotoTarget, now: Instant = Instant.now()): Int {
        // Both targets must share a BackupDestination, otherwise IllegalArgumentException is
        // thrown. Because of this, the records written for to.place stay keyed the same way.
        require(from.place == to.place)
        // Selects only photos already removed from the phone that have a record at from.place.
        val ids = synchronized(LocalDataLock.monitor) { helper.readableDatabase.rawQuery("SELECT f.id FROM order_files f JOIN order_file_backups b ON b.file_id=f.id AND b.destination=?\n                WHERE f.removed_from_device_at_utc<>''", arrayOf(from.place.name)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } } }
        if (ids.isEmpty()) return 0
        val destination = to.ids()
        val source = from.ids()
        // Copies only ids present at the source and absent at the destination. A failed read or
        // write throws and stops the remaining copies.
        val moved = ids.filter { it !in destination && it in source }.onEach { id ->
            val cache = File(context.cacheDir, "photo-${UUID.randomUUID()}.tucf")
            try { from.read(id, cache); to.write(id, cache) } finally { cache.delete() }
        }.size
        // destination is the list taken before copying, and every copied id is in source. So the
        // records cover copied ids and ids already at the destination, while ids found on neither
        // side get no record.
        remember(helper, ids.filter { it in destination || it in source }, to.place, now)
        return moved
    }

    // Фото на телефоне сверяются по размеру; недостающие докачиваются из копии в stage.
    fun prepareRestore(db: SQLiteDatabase, databaseName: String, target: PhotoTarget?, stage: File, now: Instant = Instant.now()): RestorePlan {
        val folder = AndroidOrderFileStore.folder(context, databaseName)
        // Works on the given db without taking LocalDataLock.monitor.
        val expected = db.rawQuery("SELECT id,size FROM order_files WHERE removed_from_device_at_utc=''", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) }
        }
        val key = keyOf(db)
        val (present, missing) = expected.partition { (name, size) -> val file = File(folder, name); file.isFile && file.length() == size }
        // Remote ids are listed only when something is missing and a target is given; otherwise
        // remote is empty and every missing photo counts as lost.
        val remote = target?.takeIf { missing.isNotEmpty() }?.ids().orEmpty()
        val fetched = linkedSetOf<String>()
        val kept = present.map { it.first }.toSet()
        val lost = mutableListOf<String>()
        missing.forEach { (id, size) ->
            if (target != null && key != null && id in remote) {
                stage.mkdirs()
                // Шифртекст сперва во временный файл, расшифрованное фото пишется в stage.
                val encrypted = File(stage, ".$id.download")
                try {
                    target.read(id, encrypted)
                    // A read, decrypt or size error propagates out of prepareRestore, and no rows
                    // are updated.
                    val bytes = encrypted.inputStream().use { BackupCrypto.decryptPhoto(it, key, id, OrderExtrasRepository.MAX_FILE_BYTES) }
                    if (bytes.size.toLong() != size) throw IllegalArgumentException("Фото в резервной копии повреждено")
                    // fd.sync flushes the staged photo to storage before commitRestore renames it
                    // into place.
                    File(stage, id).outputStream().use { it.write(bytes); it.fd.sync() }
                } finally { encrypted.delete() }
                fetched.add(id)
            } else lost.add(id)
        }
        // Недоступные фото помечаются убранными с телефона, записи о копии в этом хранилище удаляются.
        if (lost.isNotEmpty()) {
            // The instant cut to seconds plus Z, the same shape remember writes.
            val at = "$now".take(19) + "Z"
            lost.forEach { id ->
                db.update("order_files", ContentValues().apply { put("removed_from_device_at_utc", at) }, "id=?", arrayOf(id))
                // Backup records are removed only when a target was given, and only those for its
                // place.
                target?.let { db.delete("order_file_backups", "file_id=? AND destination=?", arrayOf(id, it.place.name)) }
            }
        }
        return RestorePlan(stage, fetched, kept, lost.size)
    }

    // Перед переносом докачанных фото проверяется, что оставленные на телефоне фото на месте.
    fun commitRestore(plan: RestorePlan, databaseName: String) {
        val folder = AndroidOrderFileStore.folder(context, databaseName)
        // Only checks that each kept file still exists, not its size, and throws
        // IllegalArgumentException otherwise.
        require(plan.kept.all { File(folder, it).isFile }) { "Фото на телефоне изменились во время восстановления. Повторите восстановление" }
        // The folder is created only when there are staged photos to move.
        if (plan.fetched.isNotEmpty() && !folder.isDirectory && !folder.mkdirs()) throw IllegalStateException("Не удалось создать папку файлов")
        plan.fetched.forEach { id ->
            val source = File(plan.stage, id)
            // Stops at the first failed rename; files renamed before it stay in the folder.
            if (!source.renameTo(File(folder, id))) throw IllegalStateException("Не удалось сохранить фото")
        }
    }

    /**
     * cleaned defaults to 0 when sync did no cleanup.
     */
    data class SyncResult(val uploaded: Int, val removed: Int, val cleaned: Int = 0)

    companion object {
        /**
         * The app_meta key under which the Base64 photo key is stored.
         */
        const val KEY = "backup_photo_key"

        /**
         * Returns null when there is no row, when the value is not valid Base64, or when the
         * decoded key is not 32 bytes.
         */
        fun keyOf(db: SQLiteDatabase): ByteArray? {
            return db.rawQuery("SELECT value FROM app_meta WHERE key=?", arrayOf(KEY)).use { c ->
                if (!c.moveToFirst()) return null
                runCatching { Base64.getDecoder().decode(c.getString(0)) }.getOrNull()?.takeIf { it.size == 32 }
            }
        }

        /**
         * Each call gives a new hidden folder under order-files. It is not created here;
         * prepareRestore creates it only when it has something to fetch.
         */
        fun restoreStage(context: Context) = File(File(context.filesDir, "order-files"), ".restore-${UUID.randomUUID()}")
        // Понятная пользователю причина сбоя.
        internal fun reason(error: Throwable): String = when {
            // The order of the checks matters. ConnectException and NoRouteToHostException are
            // SocketExceptions, and SSLException and the socket errors are IOExceptions, so the
            // specific cases must come before the general ones.
            error is UnknownHostException || error is ConnectException || error is NoRouteToHostException ->
                "нет связи с интернетом"
            error is SocketTimeoutException -> "сервер долго не отвечал"
            error is SSLException || error is SocketException -> "соединение прервалось"
            error is IOException -> "не удалось прочитать или записать файл"
            else -> error.message ?: "ошибка"
        }

        // Ошибка для случая, когда копия данных сохранена, но не все фото.
        fun incomplete(error: Throwable): IllegalStateException {
            // Подробности только в лог.
            runCatching { Log.w("BackupPhotos", "photos not saved", error) }
            // The message includes the short reason, and the original error is kept as the cause.
            return IllegalStateException(
                "Копия данных сохранена, но не все фото: ${reason(error)}. Отправленные фото сохранены, следующая копия продолжит",
                error
            )
        }
    }
}
