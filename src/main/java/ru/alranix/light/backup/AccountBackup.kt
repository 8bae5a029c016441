package ru.alranix.light.backup

import android.content.Context
import java.io.File
import java.io.InputStream
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import ru.alranix.light.AccountSettings
import ru.alranix.light.data.AndroidOrderFileStore
import ru.alranix.light.data.LocalDataLock
import ru.alranix.light.data.OrderExtrasRepository
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.sql.shared

/**
 * Резервная копия данных аккаунта: база SQLite и сведения о копии (настройки копирования,
 * история, настройки аккаунта) в zip, зашифрованном BackupCrypto (без пароля — открытая копия
 * с контрольной суммой). Фото лежат отдельно, в хранилище копий (BackupPhotos), а их ключ — в базе.
 */
class AccountBackup(private val context: Context) {
    private val preferences = BackupPreferences(context)

    /** Файл копии в кэше, «backup-<мс>-<uuid>.tucb»; вызывающий доставляет его и удаляет. */
    fun create(db: LightDatabase, account: String, password: String, destination: BackupDestination): File {
        val now = Instant.now()
        val info = JSONObject()
            .put("account", account)
            .put("database", LightDatabase.DATABASE_VERSION)
            // The copy itself: once it exists somewhere, this is the last copy made.
            .put("history", BackupHistory(now, destination).json())
            .put("automatic", preferences.exportAutomatic(account))
            .put("failure", preferences.failure(account))
            .put("settings", JSONObject(AccountSettings.export(context, account)))
        val file = File(context.cacheDir, "backup-${now.toEpochMilli()}-${UUID.randomUUID()}.tucb")
        try {
            BackupCrypto.encrypt(file, password) { output ->
                ZipOutputStream(output).use { zip ->
                    zip.putNextEntry(ZipEntry(INFO))
                    zip.write(info.toString().toByteArray())
                    zip.putNextEntry(ZipEntry(DATABASE))
                    // Writers are held off while the WAL is folded into the file and the file is read.
                    synchronized(LocalDataLock.monitor) {
                        db.writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
                        context.getDatabasePath(db.databaseName).inputStream().use { it.copyTo(zip) }
                    }
                }
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return file
    }

    /**
     * Заменяет базу аккаунта базой из копии. Недостающие фото докачиваются из [photos] заранее;
     * [guard] проверяет аккаунт и доступ перед самой заменой, под общей блокировкой.
     */
    fun restore(db: LightDatabase, account: String, input: InputStream, password: String, photos: PhotoTarget, guard: () -> Unit) {
        val name = db.databaseName
        val stage = BackupPhotos.restoreStage(context).apply { mkdirs() }
        try {
            val payload = File(stage, "payload")
            BackupCrypto.decrypt(input, payload, password)
            val restored = File(stage, "database")
            var info: JSONObject? = null
            ZipInputStream(payload.inputStream().buffered()).use { zip ->
                while (true) {
                    when ((zip.nextEntry ?: break).name) {
                        INFO -> info = JSONObject(zip.readBytes().decodeToString())
                        DATABASE -> restored.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            payload.delete()
            val meta = info
            require(meta != null && restored.isFile) { "Резервная копия повреждена" }
            require(meta.optString("account") == account) { "Копия сделана в другом аккаунте" }
            require(meta.optInt("database") <= LightDatabase.DATABASE_VERSION) {
                "Копия сделана в более новой версии приложения. Обновите приложение"
            }
            // Opening the copy brings an older schema up to date before its photos are checked.
            val copy = LightDatabase(context, restored.absolutePath)
            val plan = try {
                BackupPhotos(context).prepareRestore(copy.writableDatabase, name, photos, stage)
            } finally {
                copy.close()
            }
            synchronized(LocalDataLock.monitor) {
                guard()
                BackupPhotos(context).commitRestore(plan, name)
                db.close()
                context.deleteDatabase(name)
                val target = context.getDatabasePath(name)
                if (!restored.renameTo(target)) restored.copyTo(target)
                // Reopens the same helper on the restored file.
                db.bindToAccount(account)
                // Files of orders that are not in the copy leave the phone.
                OrderExtrasRepository(db.writableDatabase.shared(), AndroidOrderFileStore.forDatabase(context, name)).sweepOrphans()
            }
            meta.optJSONObject("automatic")?.let { preferences.restoreAutomatic(account, it) }
            preferences.restoreHistory(account, BackupHistory.fromJson(meta.optJSONObject("history")))
            preferences.restoreFailure(account, meta.optJSONObject("failure"))
            meta.optJSONObject("settings")?.let { restoreSettings(account, it) }
        } finally {
            stage.deleteRecursively()
        }
    }

    /** Удаляет с телефона базу, файлы и настройки аккаунта; аккаунт остаётся с пустой базой. */
    fun wipe(db: LightDatabase, account: String, guard: () -> Unit) {
        val name = db.databaseName
        synchronized(LocalDataLock.monitor) {
            guard()
            db.close()
            context.deleteDatabase(name)
            check(!context.getDatabasePath(name).exists()) { "Не удалось удалить локальную базу" }
            val files = AndroidOrderFileStore.folder(context, name)
            if (files.exists()) check(files.deleteRecursively()) { "Не удалось удалить файлы нарядов" }
            File(context.cacheDir, "order-media").deleteRecursively()
            db.bindToAccount(account)
        }
        AccountSettings.reset(context, account)
    }

    private fun restoreSettings(account: String, json: JSONObject) {
        AccountSettings.preferences(context, account).edit().apply {
            AccountSettings.KEYS.forEach { key ->
                remove(key)
                when (val value = json.opt(key)) {
                    null -> Unit
                    is JSONArray -> putStringSet(key, List(value.length(), value::getString).toSet())
                    is Double -> putFloat(key, value.toFloat())
                    else -> with(AccountSettings) { put(key, value) }
                }
            }
            check(commit()) { "Не удалось сохранить настройки аккаунта" }
        }
    }

    private companion object {
        const val INFO = "backup.json"
        const val DATABASE = "database.db"
    }
}
