package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.network.await
import ru.alranix.light.network.signedIn
import ru.alranix.light.testing.AppTestRunner
import ru.alranix.light.testing.host.SupportStandIn

@RunWith(AppTestRunner::class)
class SupportScreenTest {
    @After
    fun close() = ComposeHost.close()

    private fun idleUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.render()
            if (done()) return
            Thread.sleep(10)
        }
        error("Экран не дошёл до ожидаемого состояния")
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    /** The nodes that show [text] or are described by it (icon buttons). */
    private fun all(text: String) = nodes().filter { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }

    /** Renders until nothing moves any more (menus and sheets animate in and out, and take clicks meanwhile). */
    private fun settle() {
        var last: List<Rect>? = null
        idleUntil { nodes().map { it.boundsInWindow }.let { now -> (now == last).also { last = now } } }
    }

    private fun click(text: String) {
        idleUntil { all(text).isNotEmpty() }
        settle()
        val center = all(text).last().boundsInWindow.center
        ComposeHost.click(center.x, center.y)
        settle()
    }

    private fun enter(field: String, text: String) { click(field); ComposeHost.type(text); idleUntil { true } }

    @Test
    fun ticketSentFromTheFormIsListedAndItsChatShowsTheReplyAndTakesEachMessage() {
        val api = signedIn(RuntimeEnvironment.getApplication())
        val services = AppServices(loadSupport = api::loadSupport, sendSupport = api::sendSupport, loadThread = api::loadThread, sendThread = api::sendThread)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CompositionLocalProvider(LocalAppServices provides services) { AppTheme(false) { SupportScreen {} } } }

        click("Тема сообщения *"); click("Не работает")
        enter("Опишите проблему *", "Не печатается наряд")
        click("Как с вами связаться *")
        click("Ответить в программе")
        click("Отправить")
        idleUntil { all("Сообщение отправлено").isNotEmpty() }
        val ticket = await(api::loadSupport).getOrThrow().single()
        assertEquals("Не печатается наряд\n\nКак со мной связаться: Ответить в программе", ticket.text)

        SupportStandIn.reply(ticket.number.toInt(), "Обновите приложение")
        click("Обновить ответы")
        click("№${ticket.number} · Не работает")
        idleUntil { all("Обновите приложение").isNotEmpty() }

        // The same text twice is two messages: each gets its own request key. A sent message clears the field.
        repeat(2) {
            enter("Сообщение", "Спасибо")
            click("Отправить сообщение")
            idleUntil { nodes().none { node -> node.config.getOrNull(SemanticsProperties.EditableText)?.text == "Спасибо" } }
        }
        val thread = await { api.loadThread(ticket.id, 0, it) }.getOrThrow()
        assertEquals(listOf(false, true, false, false), thread.messages.map { it.admin })
    }
}
