/*
 * Declares the cursor that rawQuery returns; it is AutoCloseable, so callers can release it with
 * use.
 */
package ru.alranix.light.sql

interface SqlCursor : AutoCloseable {
    val count: Int

    fun moveToFirst(): Boolean

    fun moveToNext(): Boolean

    fun isNull(column: Int): Boolean

    fun getString(column: Int): String

    fun getStringOrNull(column: Int): String? = if (isNull(column)) null else getString(column)

    fun getLong(column: Int): Long

    /**
     * The default narrows the Long with toInt and keeps the low 32 bits, so 4294967297 becomes 1.
     */
    fun getInt(column: Int): Int = getLong(column).toInt()

    fun getDouble(column: Int): Double

    fun getBlob(column: Int): ByteArray
}
