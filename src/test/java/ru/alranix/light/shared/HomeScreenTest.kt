package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class HomeScreenTest {
    // The store over the app's schema, with no orders and no counterparties yet.
    private val fixture = StoreFixture("shell.db")
    private val store = fixture.store

    @After fun close() = fixture.close()

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render() }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.rootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    private fun find(text: String) = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        idle()
    }

    @Test
    fun barAndKeysSwitchSectionAndDirectoryBackReturnsToDirectories() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppTheme(false) { HomeScreen(store, activity.getSharedPreferences("shell", 0)) } }
        idle()
        assertTrue(find("Календарь сдач и примерок") != null)
        // Alt+2 is the second section's key (the shell holds focus from its first showing).
        ComposeHost.key(KeyEvent(object : Component() {}, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_2, '2', KeyEvent.KEY_LOCATION_STANDARD))
        idle()
        assertTrue(find("Нарядов нет") != null)

        click("Клиенты")
        assertTrue(find("Клиентов пока нет") != null)
        assertFalse(find("Календарь сдач и примерок") != null)

        click("Ещё")
        click("Справочники")
        click("Контрагенты")
        assertTrue(find("Поиск") != null)
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertFalse(find("Поиск") != null)
        assertTrue(find("Компания") != null)
    }
}
