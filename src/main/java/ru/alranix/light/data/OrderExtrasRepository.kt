/*
 * Keeps attachment metadata for work orders in the SQL database, and keeps the bytes in an
 * OrderFileStore keyed by file id; an empty removed_from_device_at_utc marks a file whose bytes
 * are still on the device, and most queries filter on it. applyFiles writes bytes first and then
 * inserts the row. removeCompletedPhotos marks backed-up photos as removed, and sweepOrphans then
 * deletes any stored bytes that no live row references. The companion's migrate must run before
 * migrateFiles, which adds columns the queries read. Notification settings travel as JSON in
 * app_meta through encodeSettings and decodeSettings.
 */
package ru.alranix.light.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import ru.alranix.light.shared.OrderFile
import ru.alranix.light.shared.OrderFileDraft
import ru.alranix.light.shared.OrderFilesAway
import ru.alranix.light.shared.OrderNotificationSettings
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.isOrderDone
import ru.alranix.light.shared.validOrderTime
import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

class OrderExtrasRepository(private val db: SqlDatabase, private val files: OrderFileStore? = null) {
    /**
     * Throws IllegalStateException when the repository was built without a store; files, filesAway
     * and settings never touch it, so they work without one.
     */
    private val store: OrderFileStore
        get() = checkNotNull(files) { "Хранилище файлов не подключено" }

    /**
     * Returns only files still on the device, in insertion order.
     */
    fun files(orderId: Long) = db.rawQuery(
        "SELECT id,name,mime,size FROM order_files WHERE order_id=? AND removed_from_device_at_utc='' ORDER BY rowid",
        arrayOf(orderId.toString())
    ).use { c -> buildList { while (c.moveToNext()) add(OrderFile(c.getString(0), c.getString(1), c.getString(2), c.getLong(3))) } }

    /**
     * The size lookup runs before the store read, so a missing or removed file fails without
     * touching the store; the bytes must then match the recorded size.
     */
    fun read(id: String): ByteArray = checked(storedSize(id), store.read(id))

    fun applyFiles(
        orderId: Long,
        added: List<OrderFileDraft>,
        removed: Set<String> = emptySet(),
        timestamp: String = nowUtcText()
    ) {
        // Removals run before the limit check, so swapping files in one call frees slots first. An
        // id belonging to another order matches no row. Each deleted row fires the
        // order_files_deleted trigger; its bytes stay in the store until sweepOrphans.
        removed.forEach {
            db.delete(
                "order_files",
                "id=? AND order_id=?",
                arrayOf(it, orderId.toString())
            )
        }
        // Only on-device files count toward the limit. Example: with 18 current files and 3
        // incoming ids, one of them already current, the total is 18 + 2 = 20, which passes.
        val current = files(orderId).map { it.id }.toSet()
        val incoming = added.map { it.id }.distinct()
        // distinct makes a repeated id in added count once.
        require(current.size + incoming.count { it !in current } <= MAX_FILES_PER_ORDER) { "В наряде может быть не более $MAX_FILES_PER_ORDER файлов" }
        added.forEach { f ->
            requireUuid(f.id)
            // MAX_FILE_BYTES is 52,428,800 bytes; empty files are rejected as well.
            require(f.bytes.size in 1..MAX_FILE_BYTES) { "Файл должен быть не больше 50 МБ" }
            // This lookup also sees rows removed from the device, so a known id is never written
            // to the store twice.
            val existingOrderId = db.rawQuery(
                "SELECT order_id FROM order_files WHERE id=?",
                arrayOf(f.id)
            ).use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            // A known id under the same order is skipped, so sending the same draft again adds
            // nothing; under another order, require throws IllegalArgumentException.
            if (existingOrderId != null) {
                require(
                    existingOrderId == orderId
                )
                return@forEach
            }
            // If the insert below throws, these bytes have no live row, and the next sweepOrphans
            // deletes them.
            store.write(f.id, f.bytes)
            db.insertOrThrow("order_files", null, SqlValues().apply {
                put("id", f.id); put("order_id", orderId)
                // Control characters are dropped and the name is cut to 180 chars; a name left
                // blank becomes the fallback label.
                put(
                    "name",
                    f.name.filterNot(
                        Char::isISOControl
                    ).take(180).ifBlank {
                        "Файл"
                    }
                )
                put("mime", f.mime.take(100))
                put("size", f.bytes.size)
                // Every file added in one call shares the same timestamp.
                put("added_at_utc", timestamp)
            })
        }
    }

    // Файлы, убранные с этого устройства: те, у которых есть копия на бэкапе, и число остальных.
    fun filesAway(orderId: Long): OrderFilesAway = db.rawQuery(
    """
            SELECT f.id,f.name,f.mime,f.size,
            EXISTS(SELECT 1 FROM order_file_backups b WHERE b.file_id=f.id)
            FROM order_files f WHERE f.order_id=? AND f.removed_from_device_at_utc<>'' ORDER BY f.rowid
        """.trimIndent(),
    arrayOf(orderId.toString())
).use { c ->
        val fromBackup = mutableListOf<OrderFile>(); var missing = 0
        while (c.moveToNext()) {
            // Column 4 is the EXISTS result, 1 or 0; files without a backup copy are only counted,
            // not listed.
            if (c.getInt(4) == 1) fromBackup += OrderFile(
                c.getString(0),
                c.getString(1),
                c.getString(2),
                c.getLong(3)
            ) else missing++
        }
        OrderFilesAway(fromBackup, missing)
    }

    // Убирает с устройства фото завершённых нарядов, у которых есть копия на бэкапе; файлы без
    // копии и не-фото не трогаются. [place] ограничивает чистку одним носителем.
    fun removeCompletedPhotos(
        completedBefore: String,
        timestamp: String = nowUtcText(),
        place: String? = null
    ): Int {
        // completed_at_utc is compared as text, so completedBefore must use the same sortable
        // format. An empty place satisfies ?='' and matches backups at any destination.
        val ids = db.rawQuery(
            """
                    SELECT f.id,w.status FROM order_files f JOIN work_orders w ON w.id=f.order_id
                    WHERE f.removed_from_device_at_utc='' AND f.mime LIKE 'image/%' AND w.completed_at_utc<>'' AND w.completed_at_utc<?
                    AND EXISTS(SELECT 1 FROM order_file_backups b WHERE b.file_id=f.id AND (?='' OR b.destination=?))
                """.trimIndent(),
            arrayOf(completedBefore, place.orEmpty(), place.orEmpty())
        ).use { c ->
            buildList {
                // Besides having a completion time, the order's status must also pass isOrderDone.
                while (c.moveToNext()) if (isOrderDone(c.getString(1))) add(c.getString(0))
            }
        }
        if (ids.isEmpty()) return 0
        // All marks commit together. The removed_from_device_at_utc='' guard keeps an earlier
        // timestamp on rows that were already marked.
        db.beginTransaction()
        try {
            ids.forEach { id ->
                db.update(
                    "order_files",
                    SqlValues().apply { put("removed_from_device_at_utc", timestamp) },
                    "id=? AND removed_from_device_at_utc=''",
                    arrayOf(id)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the commit, so the bytes are deleted only once their rows are marked; the
        // returned count is the number of candidates found.
        sweepOrphans()
        return ids.size
    }

    // Удаляет из хранилища файлы, которых нет среди файлов, оставшихся на устройстве.
    fun sweepOrphans(): Int {
        // Collects ids still on the device across all orders, not just one order.
        val needed = db.rawQuery(
            "SELECT id FROM order_files WHERE removed_from_device_at_utc=''",
            null
        ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
        // Every store id without a live row is deleted, whether its row was marked removed,
        // deleted, or never inserted.
        val orphans = store.ids() - needed
        orphans.forEach(store::delete)
        return orphans.size
    }

    // Переносит файлы из таблицы чанков в хранилище файлов, каждый файл — в своей транзакции.
    fun moveChunksToFiles(): Int = db.rawQuery(
        "SELECT DISTINCT file_id FROM order_file_chunks",
        null
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }.count { id ->
        db.beginTransaction()
        // Each id gets its own transaction, so files finished earlier stay committed if a later
        // one throws.
        try {
            // A missing row yields -1; for that case or a zero size, no bytes are written and only
            // the chunks are deleted.
            val size = db.rawQuery(
                "SELECT size FROM order_files WHERE id=?",
                arrayOf(id)
            ).use { if (it.moveToFirst()) it.getLong(0) else -1L }
            if (size > 0) {
                val data = ByteArray(size.toInt())
                var pos = 0
                db.rawQuery(
                    "SELECT data FROM order_file_chunks WHERE file_id=? ORDER BY part",
                    arrayOf(id)
                ).use {
                    while (it.moveToNext()) {
                        val part = it.getBlob(0)
                        // Stops a chunk from writing past the declared size before copyInto runs.
                        require(
                            pos + part.size <= data.size
                        ) { "Файл повреждён" }
                        part.copyInto(data, pos)
                        pos += part.size
                    }
                }
                // The chunks must fill the array exactly; on failure the transaction ends
                // unsuccessfully, the chunk delete rolls back, and the exception ends the whole
                // count.
                require(pos.toLong() == size) { "Файл повреждён" }
                store.write(id, data)
            }
            db.delete("order_file_chunks", "file_id=?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // count therefore returns the number of file ids processed.
        true
    }

    /**
     * Without a stored row, default settings are returned.
     */
    fun settings(): OrderNotificationSettings = db.rawQuery(
        "SELECT value FROM app_meta WHERE key='order_notifications'",
        null
    ).use { c -> if (!c.moveToFirst()) OrderNotificationSettings() else decodeSettings(c.getString(0)) }

    fun saveSettings(settings: OrderNotificationSettings) {
        // Each time rule applies only when notifications and that feature are both on; with
        // enabled false, any time strings are saved.
        require(
            !settings.enabled || !settings.summaryEnabled || validOrderTime(
                settings.summaryTime
            )
        )
        require(
            !settings.enabled || !settings.quietEnabled ||
                (validOrderTime(settings.quietStart) && validOrderTime(settings.quietEnd))
        )
        // reminderHours may range from 0 to 168, one week.
        require(
            !settings.enabled || !settings.remindersEnabled ||
                (validOrderTime(settings.defaultTime) &&
                    settings.reminderHours in 0..168)
        )
        // Unlike the rules above, this range is checked even when notifications are off.
        require(
            settings.backupReminderDays in 1..30
        ) { "Укажите от 1 до 30 дней" }
        // CONFLICT_REPLACE on the key overwrites the previous settings row.
        db.insertWithOnConflict(
            "app_meta",
            null,
            SqlValues().apply {
                put("key", "order_notifications")
                put(
                    "value",
                    encodeSettings(settings)
                )
            },
            SqlDatabase.CONFLICT_REPLACE
        )
    }

    companion object {
        const val MAX_FILES_PER_ORDER = 20
        const val MAX_FILE_BYTES = 50 * 1024 * 1024
        const val BACKUP_KEEP_DELETED_DAYS = 30
        /**
         * 200 shl 20 is 209,715,200 bytes, four times MAX_FILE_BYTES.
         */
        const val MAX_PICK_BYTES = 200L shl 20
        val CLEANUP_DAYS = listOf(30, 90, 365, 730, 1825)
        const val DEFAULT_CLEANUP_DAYS = 365

        fun migrate(db: SqlDatabase) {
            // Column 1 of table_info is the column name.
            val cols = db.rawQuery(
                "PRAGMA table_info(work_orders)",
                null
            ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }
            listOf(
                "due_time TEXT NOT NULL DEFAULT ''",
                "fitting_planned INTEGER NOT NULL DEFAULT 0",
                "fitting_date TEXT NOT NULL DEFAULT ''",
                "fitting_time TEXT NOT NULL DEFAULT ''"
            ).forEach {
                // substringBefore(' ') takes the column name from each definition, so a repeat run
                // adds only missing columns.
                if (it.substringBefore(' ') !in cols) db.execSQL(
                    "ALTER TABLE work_orders ADD COLUMN $it"
                )
            }
            // This table starts without added_at_utc and removed_from_device_at_utc; migrateFiles
            // adds them. The cascades remove rows only while SQLite foreign key enforcement is on.
            db.execSQL("CREATE TABLE IF NOT EXISTS order_files(id TEXT PRIMARY KEY,order_id INTEGER NOT NULL REFERENCES work_orders(id) ON DELETE CASCADE,name TEXT NOT NULL,mime TEXT NOT NULL,size INTEGER NOT NULL)")
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS order_files_order_idx ON order_files(order_id)"
            )
            db.execSQL("CREATE TABLE IF NOT EXISTS order_file_chunks(file_id TEXT NOT NULL REFERENCES order_files(id) ON DELETE CASCADE,part INTEGER NOT NULL,data BLOB NOT NULL,PRIMARY KEY(file_id,part))")
            db.execSQL("CREATE TABLE IF NOT EXISTS order_notification_sent(event_key TEXT PRIMARY KEY,sent_at INTEGER NOT NULL)")
        }

        fun migrateFiles(db: SqlDatabase) {
            val columns = db.rawQuery("PRAGMA table_info(order_files)", null).use { c ->
                buildSet { while (c.moveToNext()) add(c.getString(1)) }
            }
            // Старые записи получают время добавления от времени создания наряда.
            if ("added_at_utc" !in columns) {
                db.execSQL("ALTER TABLE order_files ADD COLUMN added_at_utc TEXT NOT NULL DEFAULT ''")
                // COALESCE leaves '' for rows whose order no longer exists.
                db.execSQL(
                    "UPDATE order_files SET added_at_utc=COALESCE(" +
                        "(SELECT created_at_utc FROM work_orders w WHERE w.id=order_files.order_id),'')"
                )
            }
            if ("removed_from_device_at_utc" !in columns) db.execSQL(
                "ALTER TABLE order_files ADD COLUMN removed_from_device_at_utc TEXT NOT NULL DEFAULT ''"
            )
            db.execSQL("CREATE TABLE IF NOT EXISTS order_file_deleted(id TEXT PRIMARY KEY NOT NULL,deleted_at_utc TEXT NOT NULL)")
            // Records each deleted file id with a UTC time; INSERT OR REPLACE keeps only the
            // latest deletion per id.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS order_files_deleted AFTER DELETE ON order_files BEGIN\n" +
                    "                INSERT OR REPLACE INTO order_file_deleted(id,deleted_at_utc) " +
                    "VALUES(old.id,strftime('%Y-%m-%dT%H:%M:%SZ','now'));\n                END"
            )
            // The key allows one backup record per file and destination.
            db.execSQL("CREATE TABLE IF NOT EXISTS order_file_backups(file_id TEXT NOT NULL," + "destination TEXT NOT NULL,backed_up_at_utc TEXT NOT NULL,PRIMARY KEY(file_id,destination))")
        }

        fun validateSchedule(draft: WorkOrderDraft) {
            val due = parseRuDate(draft.dueDate)
            require(
                draft.dueTime.isBlank() || validOrderTime(
                    draft.dueTime
                )
            ) { "Укажите время сдачи в формате ЧЧ:ММ" }
            // The fitting fields are checked only when a fitting is planned.
            if (!draft.fittingPlanned) return
            val fitting = parseRuDate(
                draft.fittingDate
            )
            require(
                fitting <= due
            ) { "Примерка не может быть позже сдачи" }
            require(
                draft.fittingTime.isBlank() || validOrderTime(draft.fittingTime)
            ) { "Укажите время примерки в формате ЧЧ:ММ" }
            // Times are compared only on the same day, as strings. Example: fitting at 10:30 and
            // delivery at 09:00 on one date fails, since "10:30" > "09:00".
            require(
                fitting < due || draft.dueTime.isBlank() || draft.fittingTime.isBlank() || draft.fittingTime <= draft.dueTime
            ) { "Время примерки не может быть позже сдачи" }
        }

        /**
         * Keys must match the names decodeSettings reads.
         */
        fun encodeSettings(settings: OrderNotificationSettings): String = buildJsonObject {
            put("enabled", settings.enabled)
            put("summaryEnabled", settings.summaryEnabled)
            put("summaryTime", settings.summaryTime)
            put("reminderHours", settings.reminderHours)
            put("quietEnabled", settings.quietEnabled)
            put("quietStart", settings.quietStart)
            put("quietEnd", settings.quietEnd)
            put("remindersEnabled", settings.remindersEnabled)
            put("defaultTime", settings.defaultTime)
            put("backupReminderEnabled", settings.backupReminderEnabled)
            put("backupReminderDays", settings.backupReminderDays)
            put("backupFailureEnabled", settings.backupFailureEnabled)
        }.toString()

        /**
         * Any parse failure, or JSON that is not an object, yields full default settings.
         */
        fun decodeSettings(value: String): OrderNotificationSettings = runCatching {
            val json = Json.parseToJsonElement(value).jsonObject
            // A backupReminderDays value outside 1..30 becomes 3, the same range saveSettings
            // enforces.
            OrderNotificationSettings(json.optBoolean("enabled", false), json.optBoolean("summaryEnabled", true), json.optString("summaryTime", "08:00"), json.optInt("reminderHours", 24), json.optBoolean("quietEnabled", true), json.optString("quietStart", "22:00"), json.optString("quietEnd", "08:00"), json.optBoolean("remindersEnabled", true), json.optString("defaultTime", "09:00"), json.optBoolean("backupReminderEnabled", true), json.optInt("backupReminderDays", 3).takeIf { it in 1..30 } ?: 3, json.optBoolean("backupFailureEnabled", true))
        }.getOrDefault(OrderNotificationSettings())
    }

    fun read(id: String, done: (Result<ByteArray>) -> Unit) {
        // A lookup failure is reported through done instead of thrown.
        val size = runCatching { storedSize(id) }.getOrElse { done(Result.failure(it)); return }
        // The size check runs inside the callback, so a store failure and a size mismatch both
        // reach done as a failure.
        store.read(id) { done(runCatching { checked(size, it.getOrThrow()) }) }
    }

    /**
     * A missing or removed file raises IllegalStateException via check, and a size outside
     * 1..MAX_FILE_BYTES, such as 0, raises IllegalArgumentException.
     */
    private fun storedSize(id: String): Long {
        val size = db.rawQuery(
            "SELECT size FROM order_files WHERE id=? AND removed_from_device_at_utc=''",
            arrayOf(id)
        ).use { c ->
            check(
                c.moveToFirst()
            ) { "Файл не найден" }
            c.getLong(0)
        }
        require(size in 1L..MAX_FILE_BYTES) { "Некорректный размер файла" }
        return size
    }

    /**
     * Returns the same array it was given, after the length check.
     */
    private fun checked(size: Long, data: ByteArray): ByteArray = data.also { require(it.size.toLong() == size) { "Файл повреждён" } }
}
