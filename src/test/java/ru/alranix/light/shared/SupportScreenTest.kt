/*
 * Drives the support screen end to end: it fills and sends the ticket form, checks the stored
 * ticket text, has SupportStandIn post a reply, opens the ticket's chat to see that reply, then
 * sends the same message twice. AppServices is built from the four method references of one
 * signed-in API. The screen and the test's own await calls therefore use the same api object.
 */
package ru.alranix.light.shared

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.alranix.light.data.Scene
import ru.alranix.light.network.await
import ru.alranix.light.network.signedIn
import ru.alranix.light.testing.host.SupportStandIn

class SupportScreenTest : Scene(rounds = 0, steady = true) {
    @Test
    fun ticketSentFromTheFormIsListedAndItsChatShowsTheReplyAndTakesEachMessage() {
        val api = signedIn(RuntimeEnvironment.getApplication())
        val services = AppServices(loadSupport = api::loadSupport, sendSupport = api::sendSupport, loadThread = api::loadThread, sendThread = api::sendThread)
        show(services) { SupportScreen {} }

        click("Тема сообщения *"); click("Не работает")
        enter("Опишите проблему *", "Не печатается наряд")
        click("Как с вами связаться *")
        click("Ответить в программе")
        click("Отправить")
        waitFor { find("Сообщение отправлено") }
        val ticket = await(api::loadSupport).getOrThrow().single()
        // The stored text is the description, a blank line, then a contact line that quotes the
        // option chosen on the form.
        assertEquals("Не печатается наряд\n\nКак со мной связаться: Ответить в программе", ticket.text)

        SupportStandIn.reply(ticket.number.toInt(), "Обновите приложение")
        click("Обновить ответы")
        // The list row joins the ticket number with the topic chosen on the form.
        click("№${ticket.number} · Не работает")
        waitFor { find("Обновите приложение") }

        // The same text twice is two messages: each gets its own request key. A sent message clears the field.
        repeat(2) {
            enter("Сообщение", "Спасибо")
            click("Отправить сообщение")
            // Waiting until no editable field holds the text makes each send finish and clear the
            // field before the next round types into it.
            idleUntil { nodes().none { node -> node.config.getOrNull(SemanticsProperties.EditableText)?.text == "Спасибо" } }
        }
        val thread = await { api.loadThread(ticket.id, 0, it) }.getOrThrow()
        // The thread holds four messages in order: the ticket (false), the reply SupportStandIn
        // posted (true), and the two identical sends, so neither send was dropped as a repeat.
        assertEquals(listOf(false, true, false, false), thread.messages.map { it.admin })
    }
}
