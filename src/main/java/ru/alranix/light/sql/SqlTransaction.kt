/*
 * Runs block inside a transaction and marks it successful only when block returns normally.
 * endTransaction always runs in finally, so a throw ends the transaction without the success mark.
 */
package ru.alranix.light.sql

internal inline fun <T> SqlDatabase.transaction(block: SqlDatabase.() -> T): T {
    beginTransaction()
    return try {
        block().also {
            setTransactionSuccessful()
        }
    } finally {
        endTransaction()
    }
}
