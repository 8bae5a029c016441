/*
 * Tests SupportReplies.run on a signed-in account. poll wraps run's completion callback, which
 * passes whether a retry is wanted, into the shared await. The first poll only records a cursor. A
 * reply to a ticket sent afterwards and a new announcement must each yield a notification on the
 * next poll.
 */
package ru.alranix.light.notifications

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.await
import ru.alranix.light.network.signedIn
import ru.alranix.light.shared.supportMessageBody
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.SupportStandIn

@RunWith(AppTestRunner::class)
class SupportRepliesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun poll() = await<Boolean> { done -> SupportReplies.run(app, { false }) { retry -> done(Result.success(retry)) } }

    @Test
    fun answeredTicketAndNewAnnouncementAreNotifiedByTheJob() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val api = signedIn(app)
        poll() // the first poll only takes the cursor
        val body = supportMessageBody("Не печатается наряд", "Ответить в программе", "", "")
        await { api.sendSupport("5b2f0c3e-0000-4000-8000-000000000001", "Не работает", body, it) }.getOrThrow()
        // The ticket's number is what the reply is addressed to and what the notification text
        // quotes.
        val ticket = await(api::loadSupport).getOrThrow().single()
        SupportStandIn.reply(ticket.number.toInt(), "Обновите приложение")
        val announcement = SupportStandIn.announce("Тарифы на 2031 год", "Тариф меняется", "2030-07-01T12:00:00Z")

        // false: the run finished without asking to be retried.
        assertEquals(false, poll().getOrThrow())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it) }
        // single also fails if the reply was notified twice.
        assertEquals("Обращение №${ticket.number} · откройте «Ещё → Техподдержка»", posted.single { it.contentTitle == "Ответ техподдержки" }.contentText)
        assertEquals(1, posted.count { it.contentTitle == "Тарифы на 2031 год" })
        // Withdrawn, so later tests' new accounts are not shown it.
        SupportStandIn.withdraw(announcement)
    }
}
