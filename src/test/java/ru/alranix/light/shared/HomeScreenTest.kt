package ru.alranix.light.shared

import androidx.activity.compose.ComposeHost
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.data.Scene

class HomeScreenTest : Scene() {
    @Test
    fun barAndKeysSwitchSectionAndDirectoryBackReturnsToDirectories() {
        // The store over the app's schema, with no orders and no counterparties yet.
        show { HomeScreen(store, ComposeHost.activity!!.getSharedPreferences("shell", 0)) }
        assertTrue(find("Календарь сдач и примерок") != null)
        // Alt+2 is the second section's key (the shell holds focus from its first showing).
        alt('2')
        assertTrue(find("Нарядов нет") != null)

        click("Клиенты")
        assertTrue(find("Клиентов пока нет") != null)
        assertFalse(find("Календарь сдач и примерок") != null)

        click("Ещё")
        click("Справочники")
        click("Контрагенты")
        assertTrue(find("Поиск") != null)
        back()
        assertFalse(find("Поиск") != null)
        assertTrue(find("Компания") != null)
    }
}
