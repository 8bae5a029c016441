/*
 * Opens a per-account SQLite database and ties it to one account. Before any schema work,
 * onConfigure refuses to open a file whose name carries an account id marked deleted, then turns
 * on foreign keys. Creation and upgrades go to LightSchema through the shared wrapper.
 * bindToAccount records the owning user id in app_meta once, and boundAccountId reads it back.
 */
package ru.alranix.light.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ru.alranix.light.AccountDeletion
import ru.alranix.light.sql.shared

class LightDatabase(
    val appContext: Context,
    databaseName: String = LEGACY_DATABASE_NAME,
) : SQLiteOpenHelper(appContext, databaseName, null, DATABASE_VERSION) {
    override fun onConfigure(db: SQLiteDatabase) {
        // "alranix_light_<id>.db" yields the id. The legacy name yields "alranix_light",
        // which fails the id pattern and skips the deletion check.
        val owner = databaseName.removePrefix("alranix_light_").removeSuffix(".db")
        // The regex accepts any 36 hex digits and hyphens, the same test accountDatabaseName
        // applies, so every name it builds reaches the deletion check. Throwing here aborts the
        // open, so writableDatabase and readableDatabase throw as well.
        if (owner.matches(Regex("[0-9a-fA-F-]{36}")) && AccountDeletion.isDeleted(appContext, owner)) {
            throw IllegalArgumentException("Аккаунт удалён")
        }
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) = LightSchema.create(db.shared())

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = LightSchema.upgrade(db.shared(), oldVersion, newVersion)

    /**
     * Forces the open, which runs onConfigure and then onCreate or onUpgrade. Any exception,
     * including the deleted-account refusal, becomes false.
     */
    fun initialize(): Boolean = runCatching {
        writableDatabase.rawQuery("SELECT 1", null).use { it.moveToFirst() }
    }.isSuccess

    fun bindToAccount(userId: String) {
        val db = writableDatabase
        // The read, the compare and the write share one transaction, so two callers cannot both
        // see no binding and then write different ids. Binding the same id again just rewrites it.
        db.beginTransaction()
        try {
            val bound = db.rawQuery("SELECT value FROM app_meta WHERE key = ?", arrayOf(ACCOUNT_USER_ID_KEY)).use { if (it.moveToFirst()) it.getString(0) else null }
            if (bound != null && bound != userId) throw IllegalArgumentException("Локальная база уже закреплена за другим аккаунтом.")
            db.execSQL("INSERT OR REPLACE INTO app_meta(key, value) VALUES(?, ?)", arrayOf(ACCOUNT_USER_ID_KEY, userId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun boundAccountId(): String? = readableDatabase.rawQuery("SELECT value FROM app_meta WHERE key = ?", arrayOf(ACCOUNT_USER_ID_KEY)).use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        const val DATABASE_VERSION = LightSchema.VERSION
        const val LEGACY_DATABASE_NAME = "alranix_light.db"
        private const val ACCOUNT_USER_ID_KEY = "account_user_id"
        fun accountDatabaseName(userId: String): String {
            require(userId.matches(Regex("[0-9a-fA-F-]{36}"))) { "Некорректный ID аккаунта" }
            return "alranix_light_$userId.db"
        }
    }
}
