package ru.alranix.light.network

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.StandInServer

@RunWith(AppTestRunner::class)
class ServerAuthApiTest {
    private val auth = ServerAuthApi(RuntimeEnvironment.getApplication())

    /** Runs a call and idles the main looper until its callback, which the API posts there, has the result. */
    private fun <T> await(call: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        val until = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return checkNotNull(result) { "no answer" }
    }

    @Test
    fun registersWithMailedCodeSignsInAndRefusesWrongPassword() {
        val email = "lab${System.nanoTime()}@example.ru"
        await { auth.register(email, "пароль-1", MailingConsents(updates = true), it) }.getOrThrow()
        val code = Regex("verification code (\\d{6})").find(StandInServer.lines.last { email in it })!!.groupValues[1]
        await { auth.completeEmailVerificationCode(email, code, "пароль-1", it) }.getOrThrow()

        val session = await { auth.login(email, "пароль-1", true, it) }.getOrThrow()
        assertEquals(session.userId, auth.activeAccountId())
        assertEquals(session.userId, await { auth.refresh(it) }.getOrThrow().userId)

        val wrong = await { auth.login(email, "другой", true, it) }.exceptionOrNull()
        assertEquals("Неверный email или пароль.", wrong?.message)
    }
}
