/*
 * Removes a signed-out account's local data in two steps. mark persists a per-account deleted flag
 * first, and cleanup, which refuses to run until that flag is set, then erases the account's
 * database, order files, preference entries and access records. Each erase step is checked, so the
 * first failure throws and stops the rest. The flag itself is never cleared, so isDeleted stays
 * true afterwards.
 */
package ru.alranix.light

import android.content.Context
import java.io.File
import ru.alranix.light.backup.AutomaticBackup
import ru.alranix.light.data.AndroidOrderFileStore
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.notifications.SupportReplies
import ru.alranix.light.security.AndroidDeviceIdentity
import ru.alranix.light.updates.UpdatePreferences

object AccountDeletion {
    fun isDeleted(context: Context, account: String): Boolean =
        context.getSharedPreferences("deleted_accounts", Context.MODE_PRIVATE).getBoolean(account, false)

    fun mark(context: Context, account: String) {
        // Called before the flag is written, so if it throws, nothing is marked.
        LightDatabase.accountDatabaseName(account)
        context.getSharedPreferences("deleted_accounts", Context.MODE_PRIVATE).edit().apply {
            putBoolean(account, true)
            // commit writes synchronously and reports success; a false result becomes an
            // IllegalStateException.
            check(commit()) { "Не удалось сохранить удаление аккаунта" }
        }
    }

    fun cleanup(context: Context, account: String) {
        // Precondition: mark must have succeeded, otherwise this throws IllegalArgumentException
        // before anything is removed.
        require(isDeleted(context, account))
        val databaseName = LightDatabase.accountDatabaseName(account)
        context.deleteDatabase(databaseName)
        // Success is judged by whether the file still exists, not by deleteDatabase's return
        // value, so an already-missing database passes.
        check(!context.getDatabasePath(databaseName).exists()) { "Не удалось удалить локальную базу" }
        val files = AndroidOrderFileStore.folder(context, databaseName)
        // The exists guard lets a repeat call pass when the folder is already gone.
        if (files.exists()) check(files.deleteRecursively()) { "Не удалось удалить файлы нарядов" }
        // In these two shared files the account name itself is the key.
        listOf("backup_history", "yandex_disk").forEach { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().apply {
                remove(account)
                check(commit()) { "Не удалось очистить настройки аккаунта" }
            }
        }
        context.getSharedPreferences("backup_passwords", Context.MODE_PRIVATE).edit().apply {
            remove("password:$account")
            check(commit()) { "Не удалось удалить пароль копий" }
        }
        context.getSharedPreferences("automatic_backup", Context.MODE_PRIVATE).edit().apply {
            remove(account); remove("login:$account"); remove("usePassword:$account"); remove("retention:$account"); remove("photos:$account")
            check(commit()) { "Не удалось удалить настройки копирования" }
        }
        context.getSharedPreferences("backup_attempts", Context.MODE_PRIVATE).edit().apply {
            remove("failure:$account"); remove("next:$account"); remove("delivered:$account")
            check(commit()) { "Не удалось удалить историю копирования" }
        }
        context.getSharedPreferences("support_replies", Context.MODE_PRIVATE).edit().apply {
            remove("cursor:$account"); remove("seen:$account")
            check(commit()) { "Не удалось удалить состояние уведомлений" }
        }
        // These files belong to one account, so they are emptied whole; for "Ab-C1" the names are
        // connection_ab-c1 and license_device_account_abc1.
        listOf("account_plan_$account", "connection_${account.lowercase()}", "offline_license_$account",
            "license_device_account_${account.lowercase().replace("-", "")}").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().apply {
                clear()
                check(commit()) { "Не удалось удалить доступ аккаунта" }
            }
        }
        AndroidDeviceIdentity(context).eraseAccount(account)
        UpdatePreferences(context).clear(account)
        AccountSettings.clear(context, account)
        // Removes the whole order-media cache folder, and its result is not checked.
        File(context.cacheDir, "order-media").takeIf { it.exists() }?.deleteRecursively()
        // Both schedules are refreshed only after all of this account's state is gone.
        AutomaticBackup.schedule(context)
        SupportReplies.schedule(context)
    }
}
