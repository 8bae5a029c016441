/*
 * Implements SqlDatabase on top of SQLiteDatabase by delegating every method straight to the
 * platform call. SqlValues are converted to ContentValues on each call through toContentValues,
 * and each query result is wrapped in AndroidSqlCursor. Transaction and foreign-key calls pass
 * through unchanged, so SQLiteDatabase's own rules on nesting and on calling
 * setTransactionSuccessful before endTransaction apply.
 */
package ru.alranix.light.sql

import android.database.sqlite.SQLiteDatabase

internal class AndroidSqlDatabase(
    val db: SQLiteDatabase
) : SqlDatabase {
    override fun rawQuery(sql: String, args: Array<String>?): SqlCursor =
        AndroidSqlCursor(db.rawQuery(sql, args))

    override fun execSQL(sql: String) {
        db.execSQL(sql)
    }

    override fun execSQL(sql: String, args: Array<Any?>) {
        db.execSQL(sql, args)
    }

    override fun insertOrThrow(table: String, nullColumnHack: String?, values: SqlValues): Long =
        db.insertOrThrow(table, nullColumnHack, values.toContentValues())

    /**
     * Overrides the interface default, because SQLiteDatabase.insert itself reports failure by
     * returning -1 rather than throwing.
     */
    override fun insert(table: String, nullColumnHack: String?, values: SqlValues): Long =
        db.insert(table, nullColumnHack, values.toContentValues())

    /**
     * The conflict code is passed on unchanged, because SqlDatabase's CONFLICT_ constants 0 to 5
     * use the same numbers as SQLiteDatabase's; for example, CONFLICT_REPLACE is 5 in both.
     */
    override fun insertWithOnConflict(
        table: String,
        nullColumnHack: String?,
        values: SqlValues,
        conflict: Int
    ): Long = db.insertWithOnConflict(table, nullColumnHack, values.toContentValues(), conflict)

    override fun replace(table: String, nullColumnHack: String?, values: SqlValues): Long =
        db.replace(table, nullColumnHack, values.toContentValues())

    override fun update(
        table: String,
        values: SqlValues,
        whereClause: String?,
        whereArgs: Array<String>?
    ): Int = db.update(table, values.toContentValues(), whereClause, whereArgs)

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        db.delete(table, whereClause, whereArgs)

    override fun beginTransaction() = db.beginTransaction()
    override fun beginTransactionNonExclusive() = db.beginTransactionNonExclusive()
    override fun setTransactionSuccessful() = db.setTransactionSuccessful()
    override fun endTransaction() = db.endTransaction()

    override fun setForeignKeyConstraintsEnabled(enabled: Boolean) {
        db.setForeignKeyConstraintsEnabled(enabled)
    }
}
