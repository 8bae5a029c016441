package ru.alranix.light.shared

import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.security.AccountConnectionGate
import ru.alranix.light.security.AuthenticationAttemptLimiter
import ru.alranix.light.security.AuthenticationAttemptLimiter.Method
import ru.alranix.light.security.LocalAccessSecurity
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class LockScreenTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After fun close() = ComposeHost.close()

    private fun show(content: @Composable () -> Unit) {
        activity.setContent { AppTheme(false) { content() } }
        idle()
    }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render() }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    private fun find(text: String) = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        idle()
    }

    private fun enter(field: String, text: String) { click(field); ComposeHost.type(text); idle() }

    private fun pin(digits: String) = digits.forEach { click(it.toString()) }

    @Test
    fun pinSetInSettingsOpensLockScreenAndWrongPinsLockOut() {
        show { Column { SecuritySettingsScreen() } }
        enter("Новый PIN-код", "1234")
        enter("Повторите PIN-код", "1234")
        click("Установить PIN-код")
        assertNotNull(find("PIN-код сохранён."))
        val security = LocalAccessSecurity(activity)
        assertTrue(security.verifyPin("1234"))
        assertFalse(security.verifyPin("4321"))

        // As on a phone, the lockout runs on the elapsed clock of this boot (BootSession).
        Settings.Global.putInt(activity.contentResolver, "boot_count", 1)
        // The account has been online on this phone (sign-in), so the PIN opens it offline.
        AccountConnectionGate(activity, "account-1").acceptOnline()
        var unlocked = false
        show { LockScreen("account-1", onUnlock = { unlocked = true }, onPasswordSignIn = {}) }
        repeat(4) { pin("0000") }
        assertNotNull(find("Неверный PIN-код. Осталось попыток: 1."))
        pin("0000")
        assertNotNull(find("Вход по PIN-коду временно заблокирован на 1 мин."))
        // The right PIN is refused while the lockout lasts, and opens the app once it is over.
        pin("1234")
        assertFalse(unlocked)
        assertNotNull(find("Вход по PIN-коду временно заблокирован. Повторите попытку через 60 сек."))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        pin("1234")
        assertTrue(unlocked)
    }

    @Test
    fun tooManyPinFailuresRequireEmailSignInUntilItSucceeds() {
        val limiter = AuthenticationAttemptLimiter(activity)
        repeat(15) { limiter.recordFailure(Method.Pin) }
        assertTrue(limiter.check(Method.Pin)!!.contains("Войдите по email и паролю"))
        limiter.clearAfterServerSignIn()
        assertNull(limiter.check(Method.Pin))
    }
}
