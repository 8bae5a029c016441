/*
 * Drives the backup screen end to end from the home shell, using a real per-account SQLite store
 * and a Robolectric activity that answers the folder picker. BackupActions reads the account,
 * store and write access through lambdas, and its services reach the composition through
 * AppServices. Saving needs the password typed twice and then a folder chosen through the picker.
 * After that the password is kept in BackupPreferences for the account and one copy file lands in
 * the folder.
 */
package ru.alranix.light.shared

import androidx.activity.compose.ComposeHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.alranix.light.backup.BackupActions
import ru.alranix.light.backup.BackupPreferences
import ru.alranix.light.backup.BackupTestActivity
import ru.alranix.light.backup.FolderDocuments
import ru.alranix.light.backup.pick
import ru.alranix.light.backup.settle
import ru.alranix.light.data.Scene
import ru.alranix.light.data.SqliteClientStore
import ru.alranix.light.db.AccountDatabaseManager
import ru.alranix.light.security.LocalWriteAccess

class BackupScreenTest : Scene() {
    @get:Rule val temp = TemporaryFolder()

    private val account = "5b1c2d3e-4f50-4617-8829-3a4b5c6d7e8f"
    private val db = AccountDatabaseManager(RuntimeEnvironment.getApplication()).open(account)
    private val data = SqliteClientStore(db)
    private val activity = Robolectric.buildActivity(BackupTestActivity::class.java).setup().get()
    private val actions = BackupActions(activity, { account }, { data }, { LocalWriteAccess.Allowed })

    /**
     * ComposeHost.height is set on the host object itself, so it goes back to 720 here before the
     * next test, and the database opened for the account is closed.
     */
    @After fun close() { ComposeHost.close(); ComposeHost.height = 720; db.close() }

    @Test
    fun shellOpensTheBackupScreenWhichSavesACopyToTheChosenFolderAndDeletesThePassword() {
        val services = AppServices(backup = actions.services)
        // Tall enough that the cards down to the password form are on screen without scrolling.
        ComposeHost.height = 1200
        show(services, activity) { HomeScreen(data, activity.getSharedPreferences("shell", 0)) }
        click("Ещё")
        click("Резервная копия")
        listOf("Сохранить копию", "Защита копии", "Восстановить данные", "Фото в копии", "Фото на телефоне", "Хранение", "Автоматические копии")
            .forEach { assertNotNull(it, find(it)) }

        click("Пароль")
        ComposeHost.type("копия-2025")
        click("Повторите пароль")
        ComposeHost.type("копия-2025")
        click("Сохранить в папку на телефоне")
        settle()
        // No folder yet: the save asks for one, and the picker's answer is the folder served below.
        val folder = temp.newFolder()
        activity.pick(FolderDocuments.serve(folder))
        idle()
        assertEquals("копия-2025", BackupPreferences(activity).password(account))
        // Copies are written to a copies subfolder, and counting only .tucb names checks that
        // exactly one copy was made.
        assertEquals(1, File(folder, "copies").list()!!.count { it.endsWith(".tucb") })
        assertNotNull(find("Готово"))
        click("Удалить пароль")
        assertNull(BackupPreferences(activity).password(account))
        assertNotNull(find("Пароль копии удалён"))
    }
}
