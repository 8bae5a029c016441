/*
 * Keeps at most one LightDatabase open, closing the previous one on every open call. A null user
 * gets the default database, and any other ID must be 36 hex digits or dashes and not marked
 * deleted before it gets its own named database file. When that file is missing, the legacy
 * database is copied into it unless the legacy one fails to initialize or is bound to another
 * account. Each account database is bound to its user after opening.
 */
package ru.alranix.light.db

import android.content.Context
import ru.alranix.light.AccountDeletion
import ru.alranix.light.data.LocalDataLock
import java.io.File

/**
 * Отдельные базы SQLite по аккаунтам и перенос прежней локальной БД в базу аккаунта.
 */
class AccountDatabaseManager(
    context: Context,
) {
    private val appContext = context.applicationContext
    /**
     * The database returned by the last open call, which the next call closes and replaces.
     */
    private var activeDatabase: LightDatabase? = null

    @Synchronized
    fun open(userId: String?): LightDatabase {
        // Смена активной базы идёт под общим монитором локальных данных.
        synchronized(LocalDataLock.monitor) {
        activeDatabase?.close()
        activeDatabase = null
        if (userId == null) {
            return LightDatabase(appContext).also { database ->
                check(database.initialize()) { "Не удалось открыть локальную базу данных." }
                activeDatabase = database
            }
        }
        require(userId.matches(Regex("[0-9a-fA-F-]{36}"))) { "Некорректный ID аккаунта" }
        require(!AccountDeletion.isDeleted(appContext, userId)) { "Аккаунт удалён" }
        val name = LightDatabase.accountDatabaseName(userId)
        val accountFile = appContext.getDatabasePath(name)
        if (!accountFile.exists()) claimLegacyDatabase(userId, accountFile)
        return LightDatabase(appContext, name).also { database ->
            check(database.initialize()) { "Не удалось открыть локальную базу данных." }
            database.bindToAccount(userId)
            activeDatabase = database
        }
        }
    }

    private fun claimLegacyDatabase(userId: String, accountFile: File) {
        val legacyFile = appContext.getDatabasePath(LightDatabase.LEGACY_DATABASE_NAME)
        if (!legacyFile.exists()) return
        val legacy = LightDatabase(appContext)
        if (!legacy.initialize()) {
            legacy.close()
            return
        }
        val owner = legacy.boundAccountId()
        // An unbound legacy database is claimed by this user, while one bound to another account
        // is left untouched.
        if (owner != null && owner != userId) {
            legacy.close()
            return
        }
        // Перед копированием переносим содержимое WAL в основной файл базы.
        legacy.bindToAccount(userId)
        // A FULL checkpoint moves WAL contents into the main file, so copyTo, which copies only
        // that file, gets all the data.
        legacy.readableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
        legacy.close()
        if (legacyFile.exists()) {
            accountFile.parentFile?.mkdirs()
            legacyFile.copyTo(accountFile)
        }
    }
}
