/*
 * Describes the database operations the SQL layer needs, modelled on SQLiteDatabase's methods.
 * Implementations supply the core calls, while insert, replace and beginTransactionNonExclusive
 * have defaults built on insertOrThrow, insertWithOnConflict and beginTransaction. The companion
 * holds the conflict codes and turns them into the SQL keyword that SqlText places after INSERT.
 */
package ru.alranix.light.sql

interface SqlDatabase {
    fun rawQuery(sql: String, args: Array<String>?): SqlCursor

    fun execSQL(sql: String)

    fun execSQL(sql: String, args: Array<Any?>)

    fun insertOrThrow(table: String, nullColumnHack: String?, values: SqlValues): Long

    // Returns -1 instead of throwing when the insert fails.
    fun insert(table: String, nullColumnHack: String?, values: SqlValues): Long {
        return try {
            insertOrThrow(table, nullColumnHack, values)
        } catch (_: Throwable) {
            -1L
        }
    }

    fun insertWithOnConflict(
        table: String,
        nullColumnHack: String?,
        values: SqlValues,
        conflict: Int
    ): Long

    fun replace(table: String, nullColumnHack: String?, values: SqlValues): Long {
        return try {
            // Like insert, this turns a failure of any kind into -1, and it writes the row with OR
            // REPLACE semantics.
            insertWithOnConflict(table, nullColumnHack, values, CONFLICT_REPLACE)
        } catch (_: Throwable) {
            -1L
        }
    }

    fun update(
        table: String,
        values: SqlValues,
        whereClause: String?,
        whereArgs: Array<String>?
    ): Int

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int

    fun beginTransaction()

    /**
     * The default has no non-exclusive mode and opens an ordinary transaction.
     */
    fun beginTransactionNonExclusive() {
        beginTransaction()
    }

    fun setTransactionSuccessful()

    fun endTransaction()

    fun setForeignKeyConstraintsEnabled(enabled: Boolean)

    companion object {
        const val CONFLICT_NONE = 0
        const val CONFLICT_ROLLBACK = 1
        const val CONFLICT_ABORT = 2
        const val CONFLICT_FAIL = 3
        const val CONFLICT_IGNORE = 4
        const val CONFLICT_REPLACE = 5

        // The leading space lets callers append the result directly after INSERT, giving "INSERT
        // OR IGNORE". CONFLICT_NONE and any unknown code yield an empty string, which leaves a
        // plain INSERT.
        fun conflictClause(conflict: Int): String =
            when (conflict) {
                CONFLICT_ROLLBACK -> " OR ROLLBACK"
                CONFLICT_ABORT -> " OR ABORT"
                CONFLICT_FAIL -> " OR FAIL"
                CONFLICT_IGNORE -> " OR IGNORE"
                CONFLICT_REPLACE -> " OR REPLACE"
                else -> ""
            }
    }
}
