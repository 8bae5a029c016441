/*
 * Tests the settings screen's menu editor and invoice numbering against a SharedPreferences file
 * of its own and the scene's store. The menu layout is kept as text under nav_menu, which the
 * editor rewrites on each change and reads when it opens. That lets the second half of the first
 * test set it directly and then check that a refused removal leaves it untouched.
 */
package ru.alranix.light.shared

import android.content.SharedPreferences
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.Scene

class SettingsScreenTest : Scene(first = true) {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val prefs: SharedPreferences = activity.getSharedPreferences("settings_account_test", 0)

    @Test
    fun menuEditorMovesAButtonAndKeepsFourEnabled() {
        show(activity = activity) { SettingsScreen(store, prefs, {}) }
        click("Настроить меню")
        // A long press on «Клиенты» (third in the first row), then a drag two cells to the left.
        val from = at("Клиенты")
        // One cell's width is the distance between two neighbouring buttons, used as the step for
        // the drag.
        val cell = from.x - at("Наряды").x
        val scene = ComposeHost.scene!!
        val pressed = PointerButtons(isPrimaryPressed = true)
        scene.sendPointerEvent(PointerEventType.Press, from, buttons = pressed, button = PointerButton.Primary)
        // Holding the press for 800 ms makes it a long press before any move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        for (step in 1..4) {
            // The drag goes in four half-cell moves with the UI settled after each, ending two
            // cells to the left, where «Клиенты» takes first place.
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
        // Enabling Склад adds it to the enabled part of the stored text and empties the part it
        // came from.
        assertEquals("home,orders,clients,finance,warehouse||5", prefs.getString("nav_menu", null))
    }

    @Test
    fun invoiceNumberingIsChosenAndSavedInSettings() {
        show(activity = activity) { SettingsScreen(store, prefs, {}) }
        click("Номер счёта обязательный")
        click("Номер для каждого клиента")
        click("Сохранить")
        at("Настройки сохранены")
        assertEquals(InvoiceSettings(numberRequired = true, perClient = true), store.invoiceSettings())
    }
}
