package ru.alranix.light

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.WindowInsetsController
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.backup.BackupPreferences
import ru.alranix.light.backup.FolderDocuments
import ru.alranix.light.backup.pick
import ru.alranix.light.db.LightDatabase
import ru.alranix.light.network.AccountServicesApi
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.network.promoRejection
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.shared.PASSWORD_CHANGE_WRITE_HINT
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.AuthStandIn
import ru.alranix.light.testing.host.StandInServer

/** The start as a user meets it: MainActivity under Robolectric, its screen driven through the headless Compose host. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val email = "lab${System.nanoTime()}@example.ru"
    @get:Rule val temp = TemporaryFolder()

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        ComposeHost.render()
    }

    /** Waits (the server answers on other threads) until [done] holds. */
    private fun <T : Any> await(what: String, done: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            done()?.let { return it }
            check(System.currentTimeMillis() < until) { "$what not reached; on screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = nodes().flatMap { it.texts() }

    private fun shown(part: String) = await("\"$part\"") { texts().firstOrNull { part in it } }

    private fun find(label: String) = await("\"$label\"") { nodes().lastOrNull { label in it.texts() } }

    private fun click(label: String) {
        // A label outside the window is scrolled (animated) to the middle of its scroller first.
        fun visible(node: SemanticsNode) = node.boundsInRoot.height == node.size.height.toFloat()
        val node = find(label)
        val scroller = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
        if (!visible(node) && scroller != null) {
            scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, node.positionInRoot.y + node.size.height / 2 - scroller.boundsInRoot.center.y)
            var last = node.positionInRoot
            await("\"$label\" scrolled into view") { find(label).takeIf(::visible)?.positionInRoot?.takeIf { it == last }.also { last = find(label).positionInRoot } }
        }
        val bounds = find(label).boundsInRoot
        ComposeHost.click(bounds.center.x, bounds.center.y)
        idle()
    }

    private fun type(field: String, text: String) {
        click(field)
        ComposeHost.type(text)
        idle()
    }

    private fun mailed(what: String) =
        await(what) { StandInServer.lines.lastOrNull { email in it && what in it } }.substringAfter("$what ").take(6)

    private fun mailedLink(what: String) =
        "https://" + await(what) { StandInServer.lines.lastOrNull { email in it && what in it } }.substringAfter("https://").removeSuffix(")")

    /** A write through the signed-in account's store; its refusal's message. */
    private fun writeClient(): String? {
        var result: Result<Unit>? = null
        activity.account!!.store.create(ClientDraft("Клиника", "", "", "", "", "", true, false)) { result = it }
        return await("the write's answer") { result }.exceptionOrNull()?.message
    }

    /** The result [call] hands to its callback. */
    private fun <T> answer(what: String, call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        return await(what) { result }
    }

    private fun openAccount() {
        click("Ещё")
        click("Аккаунт")
    }

    /** An account registered (with the marketing consent) and signed in through the sign-in screen, its page open. */
    private fun signInToAccount() {
        val auth = ServerAuthApi(activity)
        answer("registration") { auth.register(email, "пароль-123", MailingConsents(marketing = true), it) }.getOrThrow()
        answer("verification") { auth.completeEmailVerificationCode(email, mailed("verification code"), "пароль-123", it) }.getOrThrow()
        type("Email", email)
        type("Пароль", "пароль-123")
        click("Войти")
        openAccount()
    }

    @Test
    fun registersSignsInAndReachesTheAccountWithWritesBlockedByTheLicence() {
        click("Создать аккаунт")
        type("Email", email)
        type("Пароль", "пароль-123")
        type("Повторите пароль", "пароль-123")
        click("Зарегистрироваться")
        type("Код из письма", mailed("verification code"))
        click("Подтвердить и войти")

        openAccount()
        shown("Нет действующей лицензии")
        shown(email)
        assertEquals("Для создания и изменения данных требуется подключение к серверу.", writeClient())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        type("Email", email)
        type("Пароль", "не тот")
        click("Войти")
        shown("Неверный email или пароль.")
    }

    @Test
    fun forcedPasswordChangeKeepsTheAccountReadOnlyUntilTheNewPasswordIsSaved() {
        val auth = ServerAuthApi(activity)
        var registered: Result<Unit>? = null
        auth.register(email, "пароль-123", MailingConsents()) { registered = it }
        await("registration") { registered }.getOrThrow()
        var verified: Result<Unit>? = null
        auth.completeEmailVerificationCode(email, mailed("verification code"), "пароль-123") { verified = it }
        await("verification") { verified }.getOrThrow()
        AuthStandIn.requirePasswordChange(email)

        type("Email", email)
        type("Пароль", "пароль-123")
        click("Войти")
        shown("Смените пароль: его сбросил администратор.")
        assertEquals(PASSWORD_CHANGE_WRITE_HINT, writeClient())

        click("Сменить пароль")
        type("Код из письма", mailed("password change code"))
        type("Новый пароль", "пароль-456")
        type("Повторите пароль", "пароль-456")
        click("Сохранить новый пароль")
        openAccount()
        shown("Нет действующей лицензии")
        await("dialog closed") { texts().none { "Смена пароля" in it }.takeIf { it } }
    }

    @Test
    fun accountShowsTheUnpaidPlanTheLicenceRefusalConsentsAndARefusedPromoCode() {
        signInToAccount()
        shown("Без тарифа")
        assertTrue(listOf("—", "0").all { it in texts() })
        // The licence server refused: its reason shows, and the link is not taken for a missing connection.
        shown("Нет действующей лицензии")
        shown("Связь с сервером есть")
        assertTrue(texts().none { "Включите интернет" in it })

        click("Согласен получать новости об обновлениях и новых возможностях")
        val api = AccountServicesApi(activity, ServerAuthApi(activity))
        await("consents saved") { answer("consents") { api.loadConsents(it) }.getOrThrow().takeIf { it.updates } }
        assertEquals(MailingConsents(marketing = true, updates = true), answer("consents") { api.loadConsents(it) }.getOrThrow())

        click("\u0423 \u043c\u0435\u043d\u044f \u0435\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434")
        type("\u041f\u0440\u043e\u043c\u043e\u043a\u043e\u0434", "SPRING-2025")
        click("\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c")
        shown(promoRejection("promo_unavailable")!!)
    }

    @Test
    fun deletionConfirmedWithTheMailedCodeEndsTheAccount() {
        signInToAccount()
        val id = activity.account!!.userId
        click("Удалить аккаунт")
        click("Да, отправить код")
        type("Код подтверждения", mailed("account deletion code"))
        click("Удалить окончательно")
        await("sign-in") { true.takeIf { activity.account == null } }
        assertTrue(AccountDeletion.isDeleted(activity, id))
        assertFalse(activity.getDatabasePath(LightDatabase.accountDatabaseName(id)).exists())
        val login = answer("login") { ServerAuthApi(activity).login(email, "пароль-123", false, it) }
        assertEquals("Неверный email или пароль.", login.exceptionOrNull()?.message)
    }

    @Test
    fun confirmedWipeAfterABackupEmptiesTheLocalDataAndReturnsToSignIn() {
        signInToAccount()
        val id = activity.account!!.userId
        val database = activity.account!!.store.helper
        database.writableDatabase.execSQL("INSERT INTO clients(name, created_at_utc, updated_at_utc) VALUES('Клиника', '', '')")
        BackupPreferences(activity).savePassword(id, "копия-2025")
        click("Удалить данные с телефона")
        click("Сделать копию на телефон")
        activity.pick(FolderDocuments.serve(temp.newFolder()))
        shown("Копия создана")
        click("Отправить код")
        type("Код из письма", mailed("local data wipe code"))
        click("Удалить данные с телефона")
        click("Удалить окончательно")
        shown("Войти")
        LightDatabase(activity, database.databaseName).use { db ->
            assertEquals(0, db.readableDatabase.rawQuery("SELECT COUNT(*) FROM clients", null).use { it.moveToFirst(); it.getInt(0) })
        }
    }

    @Test
    fun fileAttachedInTheSupportChatIsListedAndOpensFromIt() {
        signInToAccount()
        val api = AccountServicesApi(activity, ServerAuthApi(activity))
        answer("ticket") { api.sendSupport("5b2f0c3e-0000-4000-8000-000000000002", "Не работает", "Не печатается наряд", it) }.getOrThrow()
        val ticket = answer("tickets") { api.loadSupport(it) }.getOrThrow().single()
        click("Ещё")
        click("Техподдержка")
        // The ticket list follows the form in the same lazy list: scrolled down to it.
        generateSequence(find("Мои обращения")) { it.parent }.first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action?.invoke(0f, 600f)
        click("№${ticket.number} · Не работает")
        shown("Не печатается наряд")
        click("Прикрепить файл")
        // The system's document picker answers with a PDF.
        val bytes = "%PDF-1.4 скан".toByteArray()
        val file = File(activity.cacheDir, "order-media/test/акт.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)))
        click("акт.pdf")
        val view = await("the viewer") { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertArrayEquals(bytes, activity.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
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
        val send = await("the chooser") { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val pdf = activity.contentResolver.openInputStream(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }
        assertTrue(String(pdf, Charsets.ISO_8859_1).startsWith("%PDF-"))
    }

    @Test
    fun themeAndStyleChosenInSettingsApplyAtOnce() {
        signInToAccount()
        click("Ещё")
        click("Настройки")
        val bars = activity.window.insetsController!!
        fun lightBars() = bars.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0
        assertTrue(lightBars())
        click("Тёмная")
        // The window's bar icons turn light (no light-appearance flag) with the dark theme.
        assertFalse(lightBars())
        // The larger type widens a card's title.
        val title = find("Тема").size.width
        click("Крупный")
        await("large text") { true.takeIf { find("Тема").size.width > title } }
        click("Светлая")
        assertTrue(lightBars())
    }

    @Test
    fun printedWorkOrderCarriesTheCompanyLogo() {
        signInToAccount()
        val logo = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The account's data from before (writes are refused by the licence; printing only reads).
        activity.account!!.store.helper.writableDatabase.apply {
            execSQL("INSERT INTO company_profile(id, logo_base64, laboratory_name) VALUES(1, ?, 'Лаборатория')", arrayOf(Base64.encodeToString(logo.toByteArray(), Base64.NO_WRAP)))
            execSQL("INSERT INTO clients(name, created_at_utc, updated_at_utc) VALUES('Дента', '', '')")
            execSQL("INSERT INTO work_orders(number, client_id, patient_name, status, created_at_utc, updated_at_utc) VALUES('1', 1, 'Иванов', 'В работе', '', '')")
        }
        click("Наряды")
        click("Иванов")
        click("Печать")
        val send = await("the chooser") { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val pdf = activity.contentResolver.openInputStream(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }
        assertTrue("/Subtype /Image" in String(pdf, Charsets.ISO_8859_1))
    }

    @Test
    fun mailedLinksConfirmTheEmailAndReplaceTheForgottenPasswordOnce() {
        val auth = ServerAuthApi(activity)
        fun open(link: String) { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link))); idle() }
        answer("registration") { auth.register(email, "пароль-123", MailingConsents(), it) }.getOrThrow()
        open(mailedLink("verification code"))
        shown("Почта подтверждена. Войдите по email и паролю.")

        click("Забыли пароль?")
        type("Email", email)
        click("Отправить письмо")
        val reset = mailedLink("password reset link")
        open(reset)
        type("Пароль", "пароль-456")
        type("Повторите пароль", "пароль-456")
        click("Сохранить пароль")
        shown("Пароль изменён. Войдите с новым паролем.")
        assertEquals("Неверный email или пароль.", answer("old password") { auth.login(email, "пароль-123", false, it) }.exceptionOrNull()?.message)

        // The link is spent: opened again, the new password is refused with the server's message.
        open(reset)
        type("Пароль", "пароль-789")
        type("Повторите пароль", "пароль-789")
        click("Сохранить пароль")
        shown("Ссылка восстановления недействительна или её срок истёк.")
        click("Вход")
        type("Пароль", "пароль-456")
        click("Войти")
        await("signed in") { activity.account }
    }
}
