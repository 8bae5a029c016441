package ru.alranix.light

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

/** MainActivity's lock: sent to the background and back, the signed-in app asks for the PIN. */
class AppLockTest : Scene() {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val email = "lock${System.nanoTime()}@example.ru"

    @Test
    fun lockedAfterTheBackgroundAndOpenedByThePin() {
        register(ServerAuthApi(activity), email, "пароль-123")
        enter("Email", email)
        enter("Пароль", "пароль-123")
        click("Войти")
        see("Главная")

        val account = activity.account!!.userId
        LocalAccessSecurity(activity).setPin("1234")
        LocalSessionTimeout(activity) { account }.saveSettings(SecuritySettings(lockOnBackground = true, hideRecents = true))
        controller.pause().stop().start().resume()
        see("Приложение заблокировано")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        "1234".forEach { click(it.toString()) }
        see("Главная")
    }
}
