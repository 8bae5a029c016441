/*
 * Registers a fresh address, unique per run through nanoTime, with the mailed code. It then checks
 * that a remembered login makes that user the active account, that refresh returns the same user,
 * and that a wrong password fails with the server's message.
 */
package ru.alranix.light.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.alranix.light.shared.MailingConsents
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class ServerAuthApiTest {
    private val auth = ServerAuthApi(RuntimeEnvironment.getApplication())

    @Test
    fun registersWithMailedCodeSignsInAndRefusesWrongPassword() {
        val email = "lab${System.nanoTime()}@example.ru"
        register(auth, email, consents = MailingConsents(updates = true))

        val session = await { auth.login(email, "пароль-1", true, it) }.getOrThrow()
        assertEquals(session.userId, auth.activeAccountId())
        assertEquals(session.userId, await { auth.refresh(it) }.getOrThrow().userId)

        val wrong = await { auth.login(email, "другой", true, it) }.exceptionOrNull()
        assertEquals("Неверный email или пароль.", wrong?.message)
    }
}
