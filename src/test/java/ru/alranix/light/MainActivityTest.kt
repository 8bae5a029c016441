package ru.alranix.light

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.WindowInsetsController
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.backup.BackupPreferences
import ru.alranix.light.backup.FolderDocuments
import ru.alranix.light.backup.pick
import ru.alranix.light.data.Scene
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.network.AccountServicesApi
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.network.await
import ru.alranix.light.network.promoRejection
import ru.alranix.light.network.register
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.shared.PASSWORD_CHANGE_WRITE_HINT
import ru.alranix.light.testing.host.AuthStandIn
import ru.alranix.light.testing.host.StandInServer

/** The start as a user meets it: MainActivity under Robolectric, its screen driven through the headless Compose host. */
class MainActivityTest : Scene() {
    /**
     * setup() takes the activity through create, start and resume before any test runs, so each
     * test starts on the sign-in screen and can enter the email at once.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val email = "lab${System.nanoTime()}@example.ru"
    @get:Rule val temp = TemporaryFolder()

    /** The stand-in's last letter to [email] about [what]. */
    private fun letter(what: String) = waitFor(what) { StandInServer.lines.lastOrNull { email in it && what in it } }

    /**
     * Takes the six characters after "<what> " in the letter: a line "... verification code 123456
     * ..." yields "123456".
     */
    private fun mailed(what: String) = letter(what).substringAfter("$what ").take(6)

    private fun mailedLink(what: String) = "https://" + letter(what).substringAfter("https://").removeSuffix(")")

    /** The intent the app handed to the system's chooser (share or open). */
    private fun chosen() = waitFor("the chooser") { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /**
     * Reads the whole stream behind the URI; a null stream fails the test at the !!.
     */
    private fun read(uri: Uri) = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** A write through the signed-in account's store; its refusal's message. */
    private fun writeClient() = await { activity.account!!.store.create(ClientDraft("Клиника", "", "", "", "", "", true, false), it) }.exceptionOrNull()?.message

    /**
     * Reaches the account page through the "more" menu, so the main screen must already be
     * showing.
     */
    private fun openAccount() {
        click("Ещё")
        click("Аккаунт")
    }

    /** An account registered (with the marketing consent) and signed in through the sign-in screen, its page open. */
    private fun signInToAccount() {
        // Registers through the API, skipping the verification screens; the marketing consent set
        // here is the state the consent test later expects to keep.
        register(ServerAuthApi(activity), email, "пароль-123", MailingConsents(marketing = true))
        enter("Email", email)
        enter("Пароль", "пароль-123")
        click("Войти")
        openAccount()
    }

    @Test
    fun registersSignsInAndReachesTheAccountWithWritesBlockedByTheLicence() {
        click("Создать аккаунт")
        enter("Email", email)
        enter("Пароль", "пароль-123")
        enter("Повторите пароль", "пароль-123")
        click("Зарегистрироваться")
        enter("Код из письма", mailed("verification code"))
        click("Подтвердить и войти")

        openAccount()
        see("Нет действующей лицензии")
        see(email)
        // With no licence, a write through the store is refused, and the exact message of that
        // refusal is checked.
        assertEquals("Для создания и изменения данных требуется подключение к серверу.", writeClient())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        // No account was registered for this email, so the server refuses the sign-in and its own
        // message is what the screen shows.
        enter("Email", email)
        enter("Пароль", "не тот")
        click("Войти")
        see("Неверный email или пароль.")
    }

    @Test
    fun forcedPasswordChangeKeepsTheAccountReadOnlyUntilTheNewPasswordIsSaved() {
        register(ServerAuthApi(activity), email, "пароль-123")
        AuthStandIn.requirePasswordChange(email)

        enter("Email", email)
        enter("Пароль", "пароль-123")
        click("Войти")
        see("Смените пароль: его сбросил администратор.")
        // While the change is pending, writes are refused with the shared hint rather than the
        // licence message.
        assertEquals(PASSWORD_CHANGE_WRITE_HINT, writeClient())

        click("Сменить пароль")
        enter("Код из письма", mailed("password change code"))
        enter("Новый пароль", "пароль-456")
        enter("Повторите пароль", "пароль-456")
        click("Сохранить новый пароль")
        openAccount()
        see("Нет действующей лицензии")
        // After saving, the change screen may still be leaving; idleUntil waits until its title is
        // gone.
        idleUntil { !shown("Смена пароля") }
    }

    @Test
    fun accountShowsTheUnpaidPlanTheLicenceRefusalConsentsAndARefusedPromoCode() {
        signInToAccount()
        see("Без тарифа")
        // An unpaid plan shows its fields as a dash and a zero.
        assertTrue(listOf("—", "0").all { it in texts() })
        // The licence server refused: its reason shows, and the link is not taken for a missing connection.
        see("Нет действующей лицензии")
        see("Связь с сервером есть")
        assertFalse(shown("Включите интернет"))

        click("Согласен получать новости об обновлениях и новых возможностях")
        val api = AccountServicesApi(activity, ServerAuthApi(activity))
        // The checkbox saves asynchronously, so loadConsents is polled until updates is true; the
        // full comparison then shows marketing from registration was kept.
        waitFor("consents saved") { await { api.loadConsents(it) }.getOrThrow().takeIf { it.updates } }
        assertEquals(MailingConsents(marketing = true, updates = true), await { api.loadConsents(it) }.getOrThrow())

        click("\u0423 \u043c\u0435\u043d\u044f \u0435\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434")
        enter("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434", "SPRING-2025")
        click("\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c")
        // promoRejection turns the server's rejection code into the text the screen shows; a code
        // with no text fails the test at the !!.
        see(promoRejection("promo_unavailable")!!)
    }

    @Test
    fun deletionConfirmedWithTheMailedCodeEndsTheAccount() {
        signInToAccount()
        val id = activity.account!!.userId
        click("Удалить аккаунт")
        click("Да, отправить код")
        enter("Код подтверждения", mailed("account deletion code"))
        click("Удалить окончательно")
        // Deletion completes asynchronously; the test idles until the activity has dropped its
        // account.
        idleUntil { activity.account == null }
        // Deletion is recorded for the user id, and that account's database file is removed from
        // the device.
        assertTrue(AccountDeletion.isDeleted(activity, id))
        assertFalse(activity.getDatabasePath(LightDatabase.accountDatabaseName(id)).exists())
        // Afterwards, the old credentials are refused with the same message as an unknown account.
        val login = await { ServerAuthApi(activity).login(email, "пароль-123", false, it) }
        assertEquals("Неверный email или пароль.", login.exceptionOrNull()?.message)
    }

    @Test
    fun confirmedWipeAfterABackupEmptiesTheLocalDataAndReturnsToSignIn() {
        signInToAccount()
        val id = activity.account!!.userId
        // The helper is kept to learn the database file name, so the same file can be reopened
        // after the wipe.
        val database = activity.account!!.store.helper
        // The row is inserted with raw SQL because store writes are refused without a licence.
        database.writableDatabase.execSQL("INSERT INTO clients(name, created_at_utc, updated_at_utc) VALUES('Клиника', '', '')")
        BackupPreferences(activity).savePassword(id, "копия-2025")
        click("Удалить данные с телефона")
        click("Сделать копию на телефон")
        // Answers the folder picker with a temporary folder served as a documents provider, where
        // the backup is written.
        activity.pick(FolderDocuments.serve(temp.newFolder()))
        see("Копия создана")
        click("Отправить код")
        enter("Код из письма", mailed("local data wipe code"))
        // Two steps: the wipe button, then the final confirmation.
        click("Удалить данные с телефона")
        click("Удалить окончательно")
        see("Войти")
        // The file is reopened by name after the wipe; a count of zero shows the client row is
        // gone.
        LightDatabase(activity, database.databaseName).use { db ->
            assertEquals(0, db.readableDatabase.rawQuery("SELECT COUNT(*) FROM clients", null).use { it.moveToFirst(); it.getInt(0) })
        }
    }

    @Test
    fun fileAttachedInTheSupportChatIsListedAndOpensFromIt() {
        signInToAccount()
        val api = AccountServicesApi(activity, ServerAuthApi(activity))
        // The ticket is created through the API before the support screen opens; single() then
        // requires exactly one ticket for this account.
        await { api.sendSupport("5b2f0c3e-0000-4000-8000-000000000002", "Не работает", "Не печатается наряд", it) }.getOrThrow()
        val ticket = await { api.loadSupport(it) }.getOrThrow().single()
        click("Ещё")
        click("Техподдержка")
        // The ticket list follows the form in the same lazy list: scrolled down to it.
        generateSequence(waitFor { find("Мои обращения") }) { it.parent }.first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action?.invoke(0f, 600f)
        // A ticket row is labelled with its number and subject, joined by " · ".
        click("№${ticket.number} · Не работает")
        see("Не печатается наряд")
        click("Прикрепить файл")
        // The system's document picker answers with a PDF.
        val bytes = "%PDF-1.4 скан".toByteArray()
        // getUriForFile throws for a file outside the paths configured for the provider, so the
        // file is written under the cache's order-media folder.
        val file = File(activity.cacheDir, "order-media/test/акт.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The attach click started the document picker for a result; receiveResult answers that
        // same intent with RESULT_OK and the file's URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)))
        // Opening the attachment goes through the chooser; the wrapped intent must carry the PDF
        // type and the same bytes that were picked.
        click("акт.pdf")
        val view = chosen()
        assertEquals("application/pdf", view.type)
        assertArrayEquals(bytes, read(view.data!!))
    }

    @Test
    fun salarySheetIsHandedOnAsAPdfThroughTheChooser() {
        signInToAccount()
        // The account's data from before (writes are refused by the licence; printing only reads).
        activity.account!!.store.helper.writableDatabase.execSQL("INSERT INTO technicians(full_name, created_at_utc, updated_at_utc) VALUES('Сидоров', '', '')")
        click("Ещё")
        click("Техники")
        click("Сидоров")
        click("Сформировать")
        val send = chosen()
        assertEquals("application/pdf", send.type)
        // The sheet is handed over as EXTRA_STREAM, not as data.
        val pdf = read(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        // ISO_8859_1 maps each byte to exactly one char, so the binary file can be matched on its
        // "%PDF-" header.
        assertTrue(String(pdf, Charsets.ISO_8859_1).startsWith("%PDF-"))
    }

    @Test
    fun themeAndStyleChosenInSettingsApplyAtOnce() {
        signInToAccount()
        click("Ещё")
        click("Настройки")
        val bars = activity.window.insetsController!!
        // Light status-bar icons are requested by setting APPEARANCE_LIGHT_STATUS_BARS; the dark
        // theme clears it.
        fun lightBars() = bars.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0
        assertTrue(lightBars())
        click("Тёмная")
        // The window's bar icons turn light (no light-appearance flag) with the dark theme.
        assertFalse(lightBars())
        // The larger type widens a card's title.
        val title = find("Тема")!!.size.width
        click("Крупный")
        // The larger type applies on recomposition, so the test idles until the width grows rather
        // than checking once.
        idleUntil { find("Тема")!!.size.width > title }
        click("Светлая")
        assertTrue(lightBars())
    }

    @Test
    fun printedWorkOrderCarriesTheCompanyLogo() {
        signInToAccount()
        // A 40×20 solid blue PNG serves as the logo.
        val logo = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The account's data from before (writes are refused by the licence; printing only reads).
        activity.account!!.store.helper.writableDatabase.apply {
            // The logo is stored as Base64 on one line (NO_WRAP) in the profile row with id 1.
            execSQL("INSERT INTO company_profile(id, logo_base64, laboratory_name) VALUES(1, ?, 'Лаборатория')", arrayOf(Base64.encodeToString(logo.toByteArray(), Base64.NO_WRAP)))
            execSQL("INSERT INTO clients(name, created_at_utc, updated_at_utc) VALUES('Дента', '', '')")
            // client_id 1 refers to the client inserted just before, the first row in this
            // account's clients table.
            execSQL("INSERT INTO work_orders(number, client_id, patient_name, status, created_at_utc, updated_at_utc) VALUES('1', 1, 'Иванов', 'В работе', '', '')")
        }
        click("Наряды")
        click("Иванов")
        click("Печать")
        val send = chosen()
        val pdf = read(send.getParcelableExtra(Intent.EXTRA_STREAM)!!)
        // "/Subtype /Image" marks an image object in a PDF, so its presence shows the logo was
        // embedded.
        assertTrue("/Subtype /Image" in String(pdf, Charsets.ISO_8859_1))
    }

    @Test
    fun mailedLinksConfirmTheEmailAndReplaceTheForgottenPasswordOnce() {
        val auth = ServerAuthApi(activity)
        // newIntent delivers the VIEW intent to the running activity, as a tapped link would, and
        // idle lets it be handled.
        fun open(link: String) { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); idle() }
        await { auth.register(email, "пароль-123", MailingConsents(), it) }.getOrThrow()
        // The link from the verification letter confirms the address without a code.
        open(mailedLink("verification code"))
        see("Почта подтверждена. Войдите по email и паролю.")

        click("Забыли пароль?")
        enter("Email", email)
        click("Отправить письмо")
        val reset = mailedLink("password reset link")
        open(reset)
        enter("Пароль", "пароль-456")
        enter("Повторите пароль", "пароль-456")
        click("Сохранить пароль")
        see("Пароль изменён. Войдите с новым паролем.")
        // Once the reset is saved, the old password is refused.
        assertEquals("Неверный email или пароль.", await { auth.login(email, "пароль-123", false, it) }.exceptionOrNull()?.message)

        // The link is spent: opened again, the new password is refused with the server's message.
        open(reset)
        enter("Пароль", "пароль-789")
        enter("Повторите пароль", "пароль-789")
        click("Сохранить пароль")
        see("Ссылка восстановления недействительна или её срок истёк.")
        // Only the password is typed on return to sign-in; the email field is expected to still
        // hold the address.
        click("Вход")
        enter("Пароль", "пароль-456")
        click("Войти")
        // Sign-in with the new password succeeds once the activity holds an account.
        waitFor("signed in") { activity.account }
    }
}
