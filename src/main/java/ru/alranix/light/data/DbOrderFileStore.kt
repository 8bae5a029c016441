/*
 * Keeps attachment bytes in a database table keyed by the string id, and creates the table on
 * construction if it is missing. A read of an unknown id fails with IllegalStateException, and
 * deleting an absent id changes nothing.
 */
package ru.alranix.light.data

import ru.alranix.light.sql.SqlDatabase
import ru.alranix.light.sql.SqlValues

/** Хранилище файлов-вложений в таблице БД (BLOB). */
class DbOrderFileStore(private val db: SqlDatabase) : OrderFileStore {
    init {
        db.execSQL("CREATE TABLE IF NOT EXISTS order_file_blobs(id TEXT PRIMARY KEY NOT NULL, data BLOB NOT NULL)")
    }

    /**
     * CONFLICT_REPLACE makes a second write to the same id overwrite the stored bytes instead of
     * failing.
     */
    override fun write(id: String, bytes: ByteArray) {
        db.insertWithOnConflict(
            "order_file_blobs",
            null,
            SqlValues().apply {
                put("id", id)
                put("data", bytes)
            },
            SqlDatabase.CONFLICT_REPLACE,
        )
    }

    override fun read(id: String): ByteArray =
        db.rawQuery("SELECT data FROM order_file_blobs WHERE id=?", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getBlob(0) else error("Файл не найден")
        }

    override fun exists(id: String): Boolean =
        db.rawQuery("SELECT 1 FROM order_file_blobs WHERE id=?", arrayOf(id)).use { it.moveToFirst() }

    override fun delete(id: String) {
        db.delete("order_file_blobs", "id=?", arrayOf(id))
    }

    /**
     * Collects every stored id; use closes the cursor even if reading throws.
     */
    override fun ids(): Set<String> =
        db.rawQuery("SELECT id FROM order_file_blobs", null).use { cursor ->
            buildSet {
                while (cursor.moveToNext()) add(cursor.getString(0))
            }
        }
}
