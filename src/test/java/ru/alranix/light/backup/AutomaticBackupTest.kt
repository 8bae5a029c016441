/*
 * Checks automatic backups under the app's Robolectric runner. It covers when a copy is due by its
 * daily time or after a sign-in, that a sign-in queues one pending job for the backup job service,
 * and that perform writes a .tucb copy into the picked folder and clears the due state. It also
 * covers how failures are stored and reported. Each test that makes a copy first opens and closes
 * the account database so that it exists, and turns the password off through the shared
 * BackupPreferences.
 */
package ru.alranix.light.backup

import android.app.job.JobScheduler
import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import ru.alranix.light.db.AccountDatabaseManager
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class AutomaticBackupTest {
    @get:Rule val temp = TemporaryFolder()

    private val app: Context = RuntimeEnvironment.getApplication()
    private val account = "5b1c2d3e-4f50-4617-8829-3a4b5c6d7e8f"
    private val preferences = BackupPreferences(app)

    @Test
    fun dailyCopyIsDueFromItsTime() {
        val zone = ZoneId.of("Europe/Moscow")
        val settings = AutoBackupSettings(enabled = true, mode = AutoBackupMode.DAILY, time = "09:30")
        // Gives the instant of a wall-clock time on one fixed day in the Moscow zone, so due is
        // judged by local time in that zone.
        val at = { time: String -> LocalDate.of(2025, 3, 10).atTime(LocalTime.parse(time)).atZone(zone).toInstant() }
        // A daily copy set for 09:30, with no last copy and no login day, is not due at 09:29 and
        // is due at 09:30 exactly.
        assertFalse(AutomaticBackup.due(settings, null, null, at("09:29"), zone))
        assertTrue(AutomaticBackup.due(settings, null, null, at("09:30"), zone))
        // A copy recorded at 09:31 that day satisfies the schedule, so it is not due even at 21:00
        // the same evening.
        assertFalse(AutomaticBackup.due(settings, BackupHistory(at("09:31"), BackupDestination.PHONE), null, at("21:00"), zone))
    }

    @Test
    fun loginCopyIsDueAfterSignInAndMadeByTheJob() {
        AccountDatabaseManager(app).open(account).close()
        val folder = temp.newFolder()
        val tree = FolderDocuments.serve(folder)
        preferences.setUsePassword(account, false)
        preferences.saveAutomatic(account, AutoBackupSettings(true, AutoBackupMode.LOGIN, "21:00", BackupDestination.PHONE, tree.toString()))
        // Reads settings, last copy and login day afresh from preferences on each call, using the
        // form of due that takes no time or zone.
        val due = { AutomaticBackup.due(preferences.automatic(account), preferences.last(account), preferences.loginDay(account)) }
        // Login mode is not due while no sign-in has been recorded.
        assertFalse(due())

        AutomaticBackup.onLogin(app, account)
        // Drains the backup executor and the main looper, so the work onLogin queued has run
        // before due is checked again.
        settle()
        assertTrue(due())
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // Exactly one job is pending, with this fixed id, and it targets AutomaticBackupJob.
        assertEquals(73051, job.id)
        assertEquals(AutomaticBackupJob::class.java.name, job.service.className)

        AutomaticBackup.perform(app, account)
        // perform put one .tucb file into the tree's copies folder, and that completion stops the
        // login day from making a copy due.
        assertEquals(1, File(folder, "copies").list()!!.count { it.endsWith(".tucb") })
        assertFalse(due())
    }

    @Test
    fun failedAutomaticCopyWaitsForItsRetryAndIsReported() {
        AccountDatabaseManager(app).open(account).close()
        preferences.setUsePassword(account, false)
        preferences.saveAutomatic(account, AutoBackupSettings(true, AutoBackupMode.DAILY, "00:00", BackupDestination.PHONE))
        // PHONE is chosen without a folder tree, so perform throws IllegalArgumentException and
        // stores a failure that carries retryAt.
        assertThrows(IllegalArgumentException::class.java) { AutomaticBackup.perform(app, account) }

        val retryAt = Instant.parse(preferences.failure(account)!!.getString("retryAt"))
        AutomaticBackup.schedule(app)
        // schedule must not plan the next attempt before the stored retry; the one-second margin
        // tolerates a small gap between the two instants.
        assertTrue(preferences.nextAttempt(account)!! >= retryAt.minusSeconds(1))
        // The stored failure reason reaches the reminder status as the prompt to choose a phone
        // folder.
        assertEquals("Выберите папку телефона", preferences.reminderStatus(account, true).failure?.reason)
    }

    @Test
    fun copyFailingInBothPlacesIsNotReportedAsSaved() {
        AccountDatabaseManager(app).open(account).close()
        preferences.setUsePassword(account, false)
        preferences.saveAutomatic(account, AutoBackupSettings(true, AutoBackupMode.DAILY, "00:00", BackupDestination.BOTH))
        // The phone refuses the file; Yandex Disk takes it, but its photos fail.
        val error = assertThrows(IOException::class.java) {
            // Hooks replace the real writer and photo upload: write throws only for PHONE, and
            // photos always throws.
            AutomaticBackup.perform(
                app,
                account,
                write = { place, _ -> if (place == BackupDestination.PHONE) throw IOException("Папка недоступна") },
                photos = { throw IOException("Нет сети") },
            )
        }
        // The phone's error is the one thrown, not the photo network error, so the copy fails as a
        // whole.
        assertEquals("Папка недоступна", error.message)
    }
}
