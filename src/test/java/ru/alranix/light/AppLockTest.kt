package ru.alranix.light

import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.security.LocalAccessSecurity
import ru.alranix.light.security.LocalSessionTimeout
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.shared.SecuritySettings
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.StandInServer

/** MainActivity's lock: sent to the background and back, the signed-in app asks for the PIN. */
@RunWith(AppTestRunner::class)
class AppLockTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val email = "lock${System.nanoTime()}@example.ru"

    private fun <T : Any> await(what: String, done: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.render()
            done()?.let { return it }
            check(System.currentTimeMillis() < until) { "$what not reached" }
            Thread.sleep(20)
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
    }

    private fun node(text: String) = await("\"$text\"") { nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } } }

    private fun click(text: String) {
        val center = node(text).boundsInRoot.center
        ComposeHost.click(center.x, center.y)
    }

    private fun type(field: String, text: String) {
        click(field)
        ComposeHost.type(text)
    }

    @Test
    fun lockedAfterTheBackgroundAndOpenedByThePin() {
        val auth = ServerAuthApi(activity)
        var registered: Result<Unit>? = null
        auth.register(email, "пароль-123", MailingConsents()) { registered = it }
        await("registration") { registered }.getOrThrow()
        val code = await("code") { StandInServer.lines.lastOrNull { email in it && "verification code" in it } }.substringAfter("verification code ").take(6)
        var verified: Result<Unit>? = null
        auth.completeEmailVerificationCode(email, code, "пароль-123") { verified = it }
        await("verification") { verified }.getOrThrow()
        type("Email", email)
        type("Пароль", "пароль-123")
        click("Войти")
        node("Главная")

        val account = activity.account!!.userId
        LocalAccessSecurity(activity).setPin("1234")
        LocalSessionTimeout(activity) { account }.saveSettings(SecuritySettings(lockOnBackground = true, hideRecents = true))
        controller.pause().stop().start().resume()
        node("Приложение заблокировано")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        "1234".forEach { click(it.toString()) }
        node("Главная")
    }
}
