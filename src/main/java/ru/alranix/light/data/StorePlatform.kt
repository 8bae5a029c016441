/*
 * Declares the host services a store uses: database, order files, locking, main and background
 * execution, UTC time and a write-block message, while both change hooks default to no-ops.
 */
package ru.alranix.light.data

import ru.alranix.light.sql.SqlDatabase

const val FIRST_WORK_ORDER_META_KEY = "first_work_order_created_at"

interface StorePlatform {
    val database: SqlDatabase
    val files: OrderFileStore
    fun <T> locked(block: () -> T): T
    fun onMain(work: () -> Unit)
    fun background(work: () -> Unit)
    fun trustedNowUtc(): String?
    fun ordersChanged() = Unit
    fun firstWorkOrderSaved() = Unit
    fun writeBlockedMessage(): String?
}
