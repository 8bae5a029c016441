/*
 * Adapts an Android Cursor to SqlCursor by forwarding each call one to one, so code written
 * against SqlCursor can read SQLiteDatabase query results; closing it closes the wrapped cursor.
 */
package ru.alranix.light.sql

import android.database.Cursor

internal class AndroidSqlCursor(
    private val cursor: Cursor
) : SqlCursor {
    override val count: Int get() = cursor.count
    override fun moveToFirst(): Boolean = cursor.moveToFirst()
    override fun moveToNext(): Boolean = cursor.moveToNext()
    override fun isNull(column: Int): Boolean = cursor.isNull(column)
    /**
     * A NULL column comes back here as an empty string, so callers that must tell NULL from empty
     * text use getStringOrNull, which returns the platform value as is.
     */
    override fun getString(column: Int): String = cursor.getString(column).orEmpty()
    override fun getStringOrNull(column: Int): String? = cursor.getString(column)
    override fun getLong(column: Int): Long = cursor.getLong(column)
    override fun getInt(column: Int): Int = cursor.getInt(column)
    override fun getDouble(column: Int): Double = cursor.getDouble(column)
    override fun getBlob(column: Int): ByteArray = cursor.getBlob(column)
    override fun close() = cursor.close()
}
