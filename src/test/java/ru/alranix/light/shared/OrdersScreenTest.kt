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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class OrdersScreenTest {
    private val f = StoreFixture()
    private val store = f.store

    @After
    fun close() {
        ComposeHost.close()
        f.close()
    }

    private fun show(home: Boolean = false) {
        ComposeHost.height = 2400
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppTheme(false) { if (home) HomeScreen(store, activity.getSharedPreferences("orders", 0)) else OrdersScreen(store) } }
        settle()
    }

    /** Lets the store's writes call back and the scene recompose. */
    private fun settle() = repeat(12) { shadowOf(Looper.getMainLooper()).idle(); ComposeHost.render(); Thread.sleep(15) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun find(text: String): SemanticsNode? {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.lastOrNull { node ->
            node.layoutInfo.isPlaced && ((node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).any { it.text == text } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text })
        }
    }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        settle()
    }

    private fun type(field: String, text: String) {
        click(field)
        ComposeHost.type(text)
        settle()
    }

    @Test
    fun orderWithTeethServiceAndOperationIsSavedCompletedAndReopened() {
        f.client("Дента")
        f.await { store.savePriceService(null, "Коронка", 150000, true, null, it) }
        f.await { store.createOperation(OperationDraft("Моделировка", 50000, emptyList(), emptyList(), null), it) }
        show()
        click("Наряд")
        click("Дента")
        type("Дата сдачи", "20.12.2030")
        click("11")
        click("12")
        click("Добавить услугу")
        click("Коронка")
        click("Добавить операцию")
        click("Моделировка")
        // Writes refused (as the licence gate refuses them) leave the editor open with the message.
        f.blocked = "Запись недоступна"
        click("Сохранить наряд")
        assertNotNull(find("Запись недоступна"))
        f.blocked = null
        click("Сохранить наряд")
        val order = store.workOrder(store.allWorkOrders().single().id)
        assertEquals(listOf("1", "S:11,12|B:", "20.12.2030", "Коронка", "Моделировка"),
            listOf(order.number, order.teeth, order.dueDate, order.items.single().name, order.operations.single().name))

        click("№1 · Дента")
        click("Завершить наряд")
        assertEquals("Завершён", store.workOrder(order.id).status)
        click("Вернуть в работу")
        assertEquals("В работе", store.workOrder(order.id).status)
    }

    @Test
    fun draftIsKeptOnLeavingAndContinued() {
        f.client("Дента")
        show()
        click("Наряд")
        click("Дента")
        type("ФИО пациента", "Иванов")
        click("Назад")
        click("Сохранить черновик")
        assertEquals("Иванов", store.workOrderDrafts().single().draft.patientName)

        click("Наряд")
        click("Продолжить заполнение")
        assertNotNull(find("Иванов"))
        assertNotNull(find("Новый наряд №1"))
    }

    @Test
    fun numberSettingsApplyToTheNextOrderStartedWithAltN() {
        f.client("Дента")
        show(home = true)
        click("Наряды")
        click("Нумерация нарядов")
        type("Префикс", "A-")
        type("Последний номер", "41")
        click("Сохранить")
        click("Главная")
        ComposeHost.key(KeyEvent(object : Component() {}, KeyEvent.KEY_PRESSED, 0L, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_N, 'n', KeyEvent.KEY_LOCATION_STANDARD))
        settle()
        click("Дента")
        assertNotNull(find("Новый наряд №A-42"))
    }
}
