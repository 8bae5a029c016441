package ru.alranix.light.data

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions.ScrollBy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.shared.AppServices
import ru.alranix.light.shared.AppTheme
import ru.alranix.light.shared.LocalAppServices

/**
 * A screen test over the headless Compose host, driven by the texts it shows. After each step (a click,
 * typing) the scene settles: [rounds] times the main looper (where store and server callbacks arrive) is
 * idled and the scene rendered, [pause] ms apart, and with [steady] then until nothing moves any more (menus
 * and sheets animate in and out, and take clicks meanwhile). Nodes are read unmerged, so texts inside buttons
 * that clear their semantics are found too. A text is looked for on the topmost layer that shows it (an open
 * sheet, menu or picker), on its last node there, or with [first] on the first (a button above a list that
 * repeats it).
 */
abstract class Scene(
    private val rounds: Int = 3,
    private val pause: Long = 0,
    private val steady: Boolean = false,
    private val first: Boolean = false,
) : WithStore() {
    @After fun closeScene() = ComposeHost.close()

    /** Shows [content] in the light theme with [services] on [activity] (a new one unless given). */
    fun show(services: AppServices = AppServices(), activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get(), content: @Composable () -> Unit) {
        activity.setContent { CompositionLocalProvider(LocalAppServices provides services) { AppTheme(false) { content() } } }
        idle()
    }

    fun idle() {
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render(); Thread.sleep(pause) }
        var last: List<Rect>? = null
        if (steady) idleUntil { nodes().map { it.boundsInWindow }.let { now -> (now == last).also { last = now } } }
    }

    /** Idles and renders until [done] gives a value (the server answers on other threads), for 20 s at most. */
    fun <T : Any> waitFor(what: String = "the screen's state", done: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.render()
            done()?.let { return it }
            check(System.currentTimeMillis() < until) { "$what not reached; on screen: ${texts()}" }
            Thread.sleep(10)
        }
    }

    fun idleUntil(done: () -> Boolean) { waitFor { true.takeIf { done() } } }

    /** The scene's nodes, layer by layer, the topmost (a dialog, sheet or menu) last. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun layers(): List<List<SemanticsNode>> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.map { owner -> all(owner.unmergedRootSemanticsNode).filter { it.layoutInfo.isPlaced } }
    }

    fun nodes() = layers().flatten()

    /** What the node shows: its texts, a field's text and its description (icon buttons). */
    fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts() = nodes().flatMap { it.texts() }

    fun find(text: String) = layers().asReversed().firstNotNullOfOrNull { layer -> layer.filter { text in it.texts() }.let { if (first) it.firstOrNull() else it.lastOrNull() } }

    /** Whether a text on screen holds [part]. */
    fun shown(part: String) = texts().any { part in it }

    /** The text holding [part], once it is on screen. */
    fun see(part: String) = waitFor("«$part»") { texts().firstOrNull { part in it } }

    /** The centre of [text] once it is on screen; a label outside the window is scrolled (animated) to the middle of its scroller first. */
    fun at(text: String): Offset {
        fun visible(node: SemanticsNode) = node.boundsInWindow.height > 0
        val node = find(text) ?: waitFor("«$text»") { find(text) }
        val scroller = generateSequence(node.parent) { it.parent }.firstOrNull { ScrollBy in it.config }
        if (!visible(node) && scroller != null) {
            scroller.config[ScrollBy].action?.invoke(0f, node.positionInRoot.y + node.size.height / 2 - scroller.boundsInRoot.center.y)
            var last: Offset? = node.positionInRoot
            waitFor("«$text» scrolled into view") { find(text)?.takeIf(::visible)?.positionInRoot?.takeIf { it == last }.also { last = find(text)?.positionInRoot } }
        }
        if (steady) idle()
        return find(text)!!.boundsInWindow.center
    }

    fun click(text: String) = click(at(text))

    fun click(at: Offset) {
        ComposeHost.click(at.x, at.y)
        idle()
    }

    /** Presses Alt+[key] (the shell's shortcuts) and lets the scene settle. */
    fun alt(key: Char) {
        ComposeHost.key(KeyEvent(object : Component() {}, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, key.uppercaseChar().code, key, KeyEvent.KEY_LOCATION_STANDARD))
        idle()
    }

    /** Presses back, as Android's back button does, and lets the scene settle. */
    fun back() {
        @Suppress("DEPRECATION") ComposeHost.activity!!.onBackPressed()
        idle()
    }

    fun enter(field: String, text: String) {
        click(field)
        ComposeHost.type(text)
        idle()
    }
}
