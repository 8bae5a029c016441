/*
 * Drives BackupActions on a Robolectric FragmentActivity against a real account database and
 * SqliteClientStore. One test saves a password copy with its photo to a picked folder, wipes the
 * data, then lists and restores the copy; another shows retention pruning; a third shows the
 * reminder following the days since the last copy. Local operations open a folder picker, so each
 * one is followed by activity.pick(tree), which answers the picker and settles the backup thread
 * and the main looper. The folder and its served tree are created lazily on first use, and
 * copies() returns only .tucb names, sorted.
 */
package ru.alranix.light.backup

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.alranix.light.data.AndroidOrderFileStore
import ru.alranix.light.data.SqliteClientStore
import ru.alranix.light.db.AccountDatabaseManager
import ru.alranix.light.notifications.BackupReminderPlanner
import ru.alranix.light.security.LocalWriteAccess
import ru.alranix.light.shared.CloudBackup
import ru.alranix.light.shared.OrderNotificationSettings
import ru.alranix.light.shared.backupReminder
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class BackupActionsTest {
    @get:Rule val temp = TemporaryFolder()

    private val app: Context = RuntimeEnvironment.getApplication()
    private val account = "5b1c2d3e-4f50-4617-8829-3a4b5c6d7e8f"
    private val db = AccountDatabaseManager(app).open(account)
    private val store = SqliteClientStore(db)
    private val activity = Robolectric.buildActivity(BackupTestActivity::class.java).setup().get()
    /**
     * The write-access lambda returns Allowed every time, so no action here is refused for lack of
     * write access.
     */
    private val actions = BackupActions(activity, { account }, { store }, { LocalWriteAccess.Allowed })
    private val services = actions.services
    private val folder by lazy { temp.newFolder() }
    private val tree by lazy { FolderDocuments.serve(folder) }

    private fun copies() = File(folder, "copies").list()!!.filter { it.endsWith(".tucb") }.sorted()
    private fun clients() = db.readableDatabase.rawQuery("SELECT COUNT(*) FROM clients", null).use { it.moveToFirst(); it.getInt(0) }
    /**
     * Runs an action that reports through a callback, settles the executor and looper, and returns
     * the result; the !! fails the test if the callback never fired.
     */
    private fun <T> call(action: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        action { result = it }
        settle()
        return result!!
    }

    @Test
    fun copyWithPasswordIsRestoredWithItsPhotoAndWrongPasswordRefused() {
        val now = Instant.now().toString()
        val photo = UUID.randomUUID().toString()
        // The patterned bytes (index mod 253) let the restored photo be compared byte for byte.
        val bytes = ByteArray(70_000) { (it % 253).toByte() }
        db.writableDatabase.apply {
            // Inserts one client, one order for client id 1, and one photo row whose id is a fresh
            // UUID and whose size matches the bytes.
            execSQL("INSERT INTO clients(name, created_at_utc, updated_at_utc) VALUES(?, ?, ?)", arrayOf("Клиника", now, now))
            execSQL("INSERT INTO work_orders(number, client_id, created_at_utc, updated_at_utc) VALUES('1', 1, ?, ?)", arrayOf(now, now))
            execSQL("INSERT INTO order_files(id, order_id, name, mime, size, added_at_utc) VALUES(?, 1, 'a.jpg', 'image/jpeg', ?, ?)",
                arrayOf<Any>(photo, bytes.size, now))
        }
        val files = AndroidOrderFileStore.folder(app, db.databaseName)
        // The photo's bytes go into the account's order-file folder under the row's id, which is
        // where wipe and restore act on them.
        AndroidOrderFileStore(files).write(photo, bytes)
        // Creating the copy waits for the folder pick; after it, the folder holds one copy and the
        // photo as photos/<id>.tucf.
        services.localCreate("копия-2025") {}
        activity.pick(tree)
        assertEquals(1, copies().size)
        assertTrue(File(folder, "copies/photos/$photo.tucf").isFile)

        // Wiping empties the clients table and removes the photo file from disk.
        assertTrue(call<Unit> { actions.wipeLocalData(it) }.isSuccess)
        assertEquals(0, clients())
        assertFalse(File(files, photo).exists())

        var listed: Result<List<CloudBackup>>? = null
        // Listing also goes through the picker; the single listed copy's id equals its file name.
        services.localList { listed = it }
        activity.pick(tree)
        val copy = listed!!.getOrThrow().single()
        assertEquals(copies().single(), copy.id)

        // A wrong password fails with the message for a wrong password or a damaged copy, and the
        // database stays empty.
        val refused = call<Unit> { services.localRestore(copy.id, "не тот пароль", it) }
        assertEquals("Неверный пароль или резервная копия повреждена", refused.exceptionOrNull()?.message)
        assertEquals(0, clients())

        assertTrue(call<Unit> { services.localRestore(copy.id, "копия-2025", it) }.isSuccess)
        assertEquals(1, clients())
        assertArrayEquals(bytes, File(files, photo).readBytes())
        // After the restore, the database is still bound to the same account id.
        assertEquals(account, db.boundAccountId())
    }

    @Test
    fun savingKeepsOnlyTheLastCopies() {
        services.setUsePassword(false)
        // With retention 7 and seven older copies present, saving one more must drop the oldest.
        services.setRetention(7)
        // Names are backup-<millis>-<uuid>.tucb; millis from 1_700_000_000_001 up to …007 make the
        // first name the oldest.
        val old = (1..7).map { "backup-${1_700_000_000_000 + it}-${UUID.randomUUID()}.tucb" }
        File(folder, "copies").apply { mkdirs(); old.forEach { File(this, it).writeText("old") } }
        // A file that is not a copy sits in the same folder and must survive pruning.
        File(folder, "copies/notes.txt").writeText("чужой файл")

        var saved: Result<Unit>? = null
        services.localCreate("") { saved = it }
        activity.pick(tree)

        assertTrue(saved!!.isSuccess)
        val kept = copies()
        // Seven remain: six old copies plus the new one, without the first old name.
        assertEquals(7, kept.size)
        assertFalse(old.first() in kept)
        assertTrue(kept.any { it !in old })
        assertTrue(File(folder, "copies/notes.txt").exists())
    }

    @Test
    fun reminderAfterDaysWithoutCopy() {
        val settings = OrderNotificationSettings(backupReminderDays = 7)
        val preferences = BackupPreferences(app)
        // A completion six days ago is under the seven-day threshold, so no reminder is produced.
        preferences.recordCompletion(account, BackupDestination.PHONE, Result.success(Unit), Instant.now().minus(6, ChronoUnit.DAYS))
        assertNull(backupReminder(services.status()!!, settings))

        // The status then reports 8 days, so this later-recorded completion is the one counted.
        preferences.recordCompletion(account, BackupDestination.PHONE, Result.success(Unit), Instant.now().minus(8, ChronoUnit.DAYS))
        val status = services.status()!!
        assertEquals(8, status.daysSinceLast)
        val reminder = backupReminder(status, settings)!!
        assertEquals("Нет резервной копии 8 дней", reminder.title)
        // The planner yields one event, whose key carries status.today and whose text quotes
        // lastText.
        val event = BackupReminderPlanner.plan(status, settings, ZoneId.systemDefault()).single()
        assertEquals("backup-missing:${status.today}", event.key)
        assertEquals("Последняя копия — ${status.lastText}. Сделайте копию, чтобы не потерять данные.", event.text)
    }
}
