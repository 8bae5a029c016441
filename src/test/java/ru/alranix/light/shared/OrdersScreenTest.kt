/*
 * Drives the work-order screens on a tall host: the orders screen alone, or the home shell when
 * home is set. The tests create, save, complete and reopen an order, keep a draft, and apply
 * numbering settings to the next order. Clients, price services and operations are put in the
 * store before the screen opens.
 */
package ru.alranix.light.shared

import androidx.activity.compose.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import ru.alranix.light.data.Scene

class OrdersScreenTest : Scene(rounds = 12, pause = 15) {
    private fun show(home: Boolean = false) {
        ComposeHost.height = 2400
        show { if (home) HomeScreen(store, ComposeHost.activity!!.getSharedPreferences("orders", 0)) else OrdersScreen(store) }
    }

    @Test
    fun orderWithTeethServiceAndOperationIsSavedCompletedAndReopened() {
        f.client("Дента")
        f.await { store.savePriceService(null, "Коронка", 150000, true, null, it) }
        f.await { store.createOperation(OperationDraft("Моделировка", 50000, emptyList(), emptyList(), null), it) }
        show()
        click("Наряд")
        click("Дента")
        enter("Дата сдачи", "20.12.2030")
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
        // Teeth 11 and 12 are stored as «S:11,12|B:», and the first order in an empty store gets
        // number 1.
        assertEquals(listOf("1", "S:11,12|B:", "20.12.2030", "Коронка", "Моделировка"),
            listOf(order.number, order.teeth, order.dueDate, order.items.single().name, order.operations.single().name))

        // The list row is labelled with the number and client, and opening it allows completing
        // the order and returning it to work.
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
        enter("ФИО пациента", "Иванов")
        click("Назад")
        // Leaving the editor offers to keep a draft, which the store then holds with the patient
        // name typed.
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
        enter("Префикс", "A-")
        enter("Последний номер", "41")
        click("Сохранить")
        click("Главная")
        alt('n')
        click("Дента")
        // Prefix A- and last number 41 make the next order A-42.
        assertNotNull(find("Новый наряд №A-42"))
    }
}
