/*
 * Walks the warehouse screen through its material, stock, norm and purchase-document flows. Each
 * test mixes clicks in the UI with direct calls on store awaited through f.await, and checks both
 * what is shown and what store returns. Data is prepared through store first. show() then composes
 * WarehouseScreen over that store, except in the last test, which composes HomeScreen and reaches
 * the warehouse through its menu.
 */
package ru.alranix.light.shared

import androidx.activity.compose.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.data.Scene

class WarehouseScreenTest : Scene(rounds = 20, pause = 5, first = true) {
    @Test
    fun materialIsCreatedPurchasedAndConsumedByACompletedOrderThroughItsNorm() {
        val client = f.client("Улыбка")
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        // single() holds because the service saved just above is the only one in store.
        val service = store.priceServices(true).single().id
        show()
        click("Материал")
        enter("Название", "Диоксид")
        click("Сохранить")
        click("Диоксид")
        purchase("5")
        assertTrue(shown("Остаток: 5 шт"))
        // Stock is 12 after this purchase; deleting the newest movement removes these 7 and leaves
        // 5.
        purchase("7")
        click("Удалить") // the newest movement comes first
        assertTrue(shown("Остаток: 5 шт"))
        click("Склад")
        click("Нормы")
        click("Коронка")
        click("Добавить материал")
        click("Диоксид")
        // This norm of 2 per unit is what the completed order below is charged against.
        enter("Норма на единицу, шт", "2")
        click("Сохранить")
        assertTrue(shown("2 шт"))
        click("Нормы расхода")
        click("Склад")
        click("Настройки")
        click("При завершении наряда")
        click("Сохранить")
        assertTrue(shown("Настройки сохранены"))

        // The 2 after the service name and the norm of 2 per unit account for the 4 pieces written
        // off on completion: 5 − 4 = 1.
        val order = WorkOrderDraft(null, "", "В работе", "", "Коронка", 2, 1500, service).copy(dueDate = "01.02.2030")
        f.await { store.createWorkOrder(client, order, it) }
        // Creating the order alone writes nothing off; stock stays 5 until the order is completed.
        assertEquals(5.0, store.stockMaterials().single().stock, 1e-9)
        f.await { store.completeWorkOrder(store.allWorkOrders().single().id, it) }
        click("Склад")
        click("Диоксид")
        assertTrue(shown("Остаток: 1 шт"))
        // The movement is listed as a write-off by norms and carries the completed order's number.
        assertTrue(shown("Списание по нормам") && shown("Наряд №${store.allWorkOrders().single().number}"))
    }

    @Test
    fun shortageIsListedAndPostedPurchaseCoversIt() {
        // In this mode a write-off larger than the stock is recorded as something to buy.
        f.await { store.saveStockSettings(StockSettings(deficitMode = StockDeficitMode.ToPurchaseList), it) }
        val wax = f.await { store.saveStockMaterial(null, "Воск", "", StockUnit.Pieces, null, null, it) }
        f.await { store.stockPurchase(wax, 1.0, null, null, "", it) }
        show()
        click("Воск")
        // Writing off 3 pieces with 1 in stock shows 0 and leaves a shortage of 3 − 1 = 2.
        click("Списать")
        enter("Количество, шт", "3")
        click("Сохранить")
        assertTrue(shown("Остаток: 0 шт"))
        click("Склад")
        click("Докупить · 1")
        // The one shortage is listed without an order and needs 2 pieces.
        assertTrue(shown("Без наряда") && shown("2 шт"))
        click("Склад")

        click("Документы")
        click("Документ")
        enter("Номер", "15")
        click("Сохранить")
        click("Провести")
        // Posting a document that has no lines is refused with this message.
        assertTrue(shown("Добавьте хотя бы одну позицию"))
        click("Добавить позицию")
        click("Воск")
        enter("Количество, шт", "2")
        enter("Цена за единицу", "50")
        click("Сохранить")
        click("Провести")
        assertTrue(shown("Приход · Проведен"))
        // Stock ends at 2, not 0, because the earlier shortage did not drive stock below zero;
        // posting the purchase also empties the shortage list.
        assertEquals(2.0, store.stockMaterials().single().stock, 1e-9)
        assertTrue(store.stockShortages().isEmpty())
    }

    @Test
    fun materialCreatedFromNormsIsKeptOnlyOnceSavedAndGetsTheNorm() {
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        show()
        click("Нормы")
        click("Коронка")
        click("Добавить материал")
        click("Новый материал")
        enter("Название", "Гипс")
        // While blocked is set, the first create shows the message instead of creating the
        // material.
        f.blocked = "Запись недоступна"
        click("Создать")
        assertTrue(shown("Запись недоступна"))
        f.blocked = null
        click("Создать")
        enter("Норма на единицу, шт", "3")
        click("Сохранить")
        assertTrue(shown("Гипс") && shown("3 шт"))
        // Exactly one norm, of 3, exists, so the failed create left nothing behind.
        assertEquals(listOf(3.0), store.serviceStockNorms(store.priceServices(true).single().id).map { it.quantity })
    }

    @Test
    fun warehouseButtonOpensTheSectionWithItsTabs() {
        show { HomeScreen(store, ComposeHost.activity!!.getSharedPreferences("warehouse", 0)) }
        click("Ещё")
        click("Склад")
        assertTrue(shown("Материалы") && shown("Документы") && shown("Отчёты"))
        click("Документы")
        back()
        // Back from the Documents tab leaves the tabbed section and shows a screen that has
        // Справочники but not Отчёты.
        assertTrue(!shown("Отчёты") && shown("Справочники"))
    }

    private fun purchase(quantity: String) {
        click("Приход")
        enter("Количество, шт", quantity)
        enter("Цена за единицу", "100")
        click("Сохранить")
    }

    private fun show() = show { WarehouseScreen(store, {}) }
}
