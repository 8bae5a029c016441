/*
 * Checks PIN-based local locking. A PIN set through the security settings screen is stored by
 * LocalAccessSecurity, and the lock screen counts wrong entries through the attempt limiter until
 * PIN entry is locked for a time. The second test drives AuthenticationAttemptLimiter directly. It
 * shows that enough PIN failures demand an email and password sign-in, which
 * clearAfterServerSignIn lifts.
 */
package ru.alranix.light.shared

import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.Scene
import ru.alranix.light.security.AccountConnectionGate
import ru.alranix.light.security.AuthenticationAttemptLimiter
import ru.alranix.light.security.AuthenticationAttemptLimiter.Method
import ru.alranix.light.security.LocalAccessSecurity

class LockScreenTest : Scene() {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Enters a PIN by tapping one keypad button per digit.
     */
    private fun pin(digits: String) = digits.forEach { click(it.toString()) }

    @Test
    fun pinSetInSettingsOpensLockScreenAndWrongPinsLockOut() {
        show(activity = activity) { Column { SecuritySettingsScreen() } }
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
        show(activity = activity) { LockScreen("account-1", onUnlock = { unlocked = true }, onPasswordSignIn = {}) }
        // Four wrong PINs leave one attempt, so five are allowed before the lockout.
        repeat(4) { pin("0000") }
        assertNotNull(find("Неверный PIN-код. Осталось попыток: 1."))
        pin("0000")
        assertNotNull(find("Вход по PIN-коду временно заблокирован на 1 мин."))
        // The right PIN is refused while the lockout lasts, and opens the app once it is over.
        pin("1234")
        assertFalse(unlocked)
        assertNotNull(find("Вход по PIN-коду временно заблокирован. Повторите попытку через 60 сек."))
        // Advancing the main looper by 61 seconds moves the Robolectric clock past the 60-second
        // lockout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        pin("1234")
        assertTrue(unlocked)
    }

    @Test
    fun tooManyPinFailuresRequireEmailSignInUntilItSucceeds() {
        val limiter = AuthenticationAttemptLimiter(activity)
        // Fifteen recorded failures make check return a message asking for email sign-in. A null
        // from check means PIN entry is allowed again.
        repeat(15) { limiter.recordFailure(Method.Pin) }
        assertTrue(limiter.check(Method.Pin)!!.contains("Войдите по email и паролю"))
        limiter.clearAfterServerSignIn()
        assertNull(limiter.check(Method.Pin))
    }
}
