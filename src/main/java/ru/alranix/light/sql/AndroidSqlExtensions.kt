/*
 * Bridges the shared SQL types to Android: shared wraps an open SQLiteDatabase, and
 * toContentValues copies SqlValues entries into ContentValues for the platform insert, replace and
 * update calls.
 */
package ru.alranix.light.sql

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.shared(): SqlDatabase = AndroidSqlDatabase(this)

internal fun SqlValues.toContentValues(): ContentValues =
    ContentValues(keys.size).also { target ->
        entries().forEach { (key, value) ->
            when (value) {
                // These five branches cover every type that SqlValues.put stores, since Int and
                // Boolean arrive already converted to Long; any other type throws
                // IllegalStateException.
                null -> target.putNull(key)
                is String -> target.put(key, value)
                is Long -> target.put(key, value)
                is Double -> target.put(key, value)
                is ByteArray -> target.put(key, value)
                else -> error("Неподдерживаемое значение для $key")
            }
        }
    }
