package ru.alranix.light.shared

import android.content.SharedPreferences
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class SettingsScreenTest {
    private val fixture = StoreFixture("settings.db")
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val prefs: SharedPreferences = activity.getSharedPreferences("settings_account_test", 0)

    @After fun close() { ComposeHost.close(); fixture.close() }

    private fun show(content: @Composable () -> Unit) { activity.setContent(content); idle() }

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render() }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    // The topmost match: the page's text lies above the shell's bar that may repeat it.
    private fun at(text: String) = checkNotNull(nodes().filter { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }.minByOrNull { it.boundsInRoot.top }) { "нет «$text»" }.boundsInRoot.center

    private fun click(text: String) { at(text).let { ComposeHost.click(it.x, it.y) }; idle() }

    @Test
    fun menuEditorMovesAButtonAndKeepsFourEnabled() {
        show { SettingsScreen(fixture.store, prefs, {}) }
        click("Настроить меню")
        // A long press on «Клиенты» (third in the first row), then a drag two cells to the left.
        val from = at("Клиенты")
        val cell = from.x - at("Наряды").x
        val scene = ComposeHost.scene!!
        val pressed = PointerButtons(isPrimaryPressed = true)
        scene.sendPointerEvent(PointerEventType.Press, from, buttons = pressed, button = PointerButton.Primary)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        for (step in 1..4) {
            scene.sendPointerEvent(PointerEventType.Move, from - Offset(cell * step / 2, 0f), buttons = pressed)
            idle()
        }
        scene.sendPointerEvent(PointerEventType.Release, from - Offset(cell * 2, 0f), buttons = PointerButtons(), button = PointerButton.Primary)
        idle()
        assertTrue(prefs.getString("nav_menu", null)!!.startsWith("clients,home,orders,finance;"))

        // With four buttons left, taking one more out is refused with the rule's message and nothing is saved.
        click("Настройки")
        prefs.edit().putString("nav_menu", "home,orders,clients,finance|warehouse|5").commit()
        click("Настроить меню")
        click("Убрать «Клиенты»")
        at("В меню не меньше 4 включённых кнопок")
        assertEquals("home,orders,clients,finance|warehouse|5", prefs.getString("nav_menu", null))
        click("Склад")
        assertEquals("home,orders,clients,finance,warehouse||5", prefs.getString("nav_menu", null))
    }

    @Test
    fun invoiceNumberingIsChosenAndSavedInSettings() {
        show { SettingsScreen(fixture.store, prefs, {}) }
        // The card lies below the first screen: the page is scrolled (animated) to it.
        val card = nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Счёт" } }
        nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action?.invoke(0f, card.positionInRoot.y - 100f)
        repeat(20) { Thread.sleep(25); idle() }
        click("Номер счёта обязательный")
        click("Номер для каждого клиента")
        click("Сохранить")
        at("Настройки сохранены")
        assertEquals(InvoiceSettings(numberRequired = true, perClient = true), fixture.store.invoiceSettings())
    }
}
