package ru.alranix.light

import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.shared.ClientDraft
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.shared.PASSWORD_CHANGE_WRITE_HINT
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.AuthStandIn
import ru.alranix.light.testing.host.StandInServer

/** The start as a user meets it: MainActivity under Robolectric, its screen driven through the headless Compose host. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val email = "lab${System.nanoTime()}@example.ru"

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

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun shown(part: String) = await("\"$part\"") { texts().firstOrNull { part in it } }

    private fun click(label: String) {
        val bounds = await("\"$label\"") { nodes().lastOrNull { label in it.texts() } }.boundsInRoot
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

    /** A write through the signed-in account's store; its refusal's message. */
    private fun writeClient(): String? {
        var result: Result<Unit>? = null
        activity.account!!.store.create(ClientDraft("Клиника", "", "", "", "", "", true, false)) { result = it }
        return await("the write's answer") { result }.exceptionOrNull()?.message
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
        shown("Нет действующей лицензии")
        await("dialog closed") { texts().none { "Смена пароля" in it }.takeIf { it } }
    }
}
