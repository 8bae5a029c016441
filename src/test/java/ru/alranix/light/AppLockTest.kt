package ru.alranix.light

import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.alranix.light.data.Scene
import ru.alranix.light.network.ServerAuthApi
import ru.alranix.light.network.register
import ru.alranix.light.security.LocalAccessSecurity
import ru.alranix.light.security.LocalSessionTimeout
import ru.alranix.light.shared.SecuritySettings

/** MainActivity's lock: sent to the background and back, or rebooted meanwhile, the signed-in app asks for the PIN. */
class AppLockTest : Scene() {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val email = "lock${System.nanoTime()}@example.ru"

    @Test
    fun lockedAfterTheBackgroundOrARebootAndOpenedByThePin() {
        register(ServerAuthApi(activity), email, "пароль-123")
        enter("Email", email)
        enter("Пароль", "пароль-123")
        click("Войти")
        see("Главная")

        val account = activity.account!!.userId
        LocalAccessSecurity(activity).setPin("1234")
        LocalSessionTimeout(activity) { account }.saveSettings(SecuritySettings(lockOnBackground = true, hideRecents = true))
        controller.pause().stop().restart().resume()
        see("Приложение заблокировано")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        "1234".forEach { click(it.toString()) }
        see("Главная")

        // Without the background lock, only a reboot while in the background locks the app, even
        // once the new uptime has passed the stored mark.
        LocalSessionTimeout(activity) { account }.saveSettings(SecuritySettings())
        controller.pause().stop()
        Settings.Global.putInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 1 + Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 0))
        SystemClock.sleep(1000)
        controller.restart().resume()
        see("Приложение заблокировано")
    }
}
