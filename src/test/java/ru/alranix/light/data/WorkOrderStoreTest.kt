/*
 * Tests the work-order side of SqlClientStore on a WithStore fixture. The first test covers
 * numbering from saved prefix settings, totals from items and price-change history, and completion
 * with salary accrual and client debt. It then covers reopening, which takes both back to zero,
 * the fitting flag and deletion. The second test checks that a payment lowers debt and that a zero
 * payment is refused. The third checks that an order consumes stock by a service norm, keeps one
 * shortage across edits, and gives everything back on delete.
 */
package ru.alranix.light.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.shared.OperationDraft
import ru.alranix.light.shared.StockDeficitMode
import ru.alranix.light.shared.StockSettings
import ru.alranix.light.shared.StockUnit
import ru.alranix.light.shared.TechnicianDraft
import ru.alranix.light.shared.WorkOrderDraft
import ru.alranix.light.shared.WorkOrderItemDraft
import ru.alranix.light.shared.WorkOrderOperationDraft

class WorkOrderStoreTest : WithStore() {
    /**
     * One item of quantity × 1500 and one operation of 2 × 500. The total is therefore quantity ×
     * 1500, and completion accrues 2 × 500 = 1000 to the technician. technician and operation may
     * be null.
     */
    private fun draft(quantity: Int, technician: Long?, operation: Long?) = WorkOrderDraft(
        null, "Петров", "В работе", "01.02.2030", "A2", "", false, "", "single", "",
        listOf(WorkOrderItemDraft(null, "Коронка", quantity, 1500)),
        listOf(WorkOrderOperationDraft(operation, "Моделирование", technician, 2, 500)),
    )

    @Test
    fun workOrderIsNumberedUpdatedCompletedReopenedAndDeleted() {
        val client = f.client("Улыбка")
        f.await { store.createTechnician(TechnicianDraft("Сидоров", "", "", ""), it) }
        val technician = store.technicians().single().id
        f.await { store.createOperation(OperationDraft("Моделирование", 500, emptyList(), listOf(technician), technician), it) }
        val operation = store.operations().single().id
        // Prefix ЗН- with last number 41, so the next number is 42 shown with the prefix.
        f.await { store.saveWorkOrderNumberSettings("ЗН-", 41, it) }
        assertEquals("ЗН-42", store.nextWorkOrderNumber())

        // Quantity 2 gives 2 × 1500 = 3000. Creating the order moves the last number to 42, so
        // ЗН-43 is offered next.
        f.await { store.createWorkOrder(client, draft(2, technician, operation), it) }
        val created = store.allWorkOrders().single()
        assertEquals(listOf("ЗН-42", 3000L, "Коронка"), listOf(created.number, created.totalMinor, created.items.single().name))
        assertEquals(listOf(42L, "ЗН-43"), listOf(store.workOrderLastNumber(), store.nextWorkOrderNumber()))
        val id = created.id
        assertEquals(listOf(2), store.workOrder(id).operations.map { it.quantity })

        // Quantity 3 gives 3 × 1500 = 4500, and the price change is written to the order's
        // history.
        f.await { store.updateWorkOrder(id, client, draft(3, technician, operation), it) }
        assertEquals(4500L, store.workOrders(client).single().totalMinor)
        assertTrue(store.orderHistory(id).any { it.title == "Изменена стоимость" })

        // Completion accrues the operation's 2 × 500 = 1000 and turns the whole 4500 into client
        // debt.
        f.await { store.completeWorkOrder(id, it) }
        assertEquals("Завершён", store.workOrder(id).status)
        assertEquals(1000L, store.financeSnapshot().salaryBalance(technician))
        assertEquals(4500L, store.debtMinor(client))
        assertEquals("Наряд уже завершён", f.failure { store.completeWorkOrder(id, it) })

        // Reopening clears completedAtUtc and takes both the accrual and the debt back to 0.
        f.await { store.reopenWorkOrder(id, it) }
        assertEquals(listOf("В работе", ""), store.workOrder(id).let { listOf(it.status, it.completedAtUtc) })
        assertEquals(0L, store.financeSnapshot().salaryBalance(technician))
        assertEquals(0L, store.debtMinor(client))

        // Switching fitting on and then off leaves fittingReturned true, so turning it off marks
        // the fitting as returned rather than undoing it.
        f.await { store.setWorkOrderFitting(id, true, it) }
        f.await { store.setWorkOrderFitting(id, false, it) }
        assertTrue(store.allWorkOrders().single().fittingReturned)
        f.await { store.deleteWorkOrder(id, it) }
        assertTrue(store.workOrders(client).isEmpty())
        // The deleted order's number is not handed out again, so the next number stays ЗН-43.
        assertEquals("ЗН-43", store.nextWorkOrderNumber())
    }

    @Test
    fun paymentLowersTheClientsDebt() {
        val client = f.client("Улыбка")
        // Created already Завершён, since in the lifecycle test debt only appeared once the order
        // was completed. 2 × 1500 = 3000.
        f.await { store.createWorkOrder(client, draft(2, null, null).copy(status = "Завершён"), it) }
        assertEquals(3000L, store.debtMinor(client))
        f.await { store.recordPayment(client, 1000, it) }
        // 3000 − 1000 = 2000, and the payment is listed once.
        assertEquals(2000L, store.debtMinor(client))
        assertEquals(listOf(1000L), store.payments(client).map { it.amountMinor })
        assertEquals("Укажите положительную сумму", f.failure { store.recordPayment(client, 0, it) })
    }

    @Test
    fun orderConsumesMaterialsAndKeepsOneShortageAcrossEdits() {
        val client = f.client("Улыбка")
        // ToPurchaseList mode is set so that a shortage is recorded in stockShortages when stock
        // runs out.
        f.await { store.saveStockSettings(StockSettings(deficitMode = StockDeficitMode.ToPurchaseList), it) }
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        val service = store.priceServices(true).single().id
        val material = f.await { store.saveStockMaterial(null, "Диоксид", "", StockUnit.Grams, null, null, it) }
        // Buys 5 grams, the entire stock the order can take.
        f.await { store.stockPurchase(material, 5.0, 100, null, "", it) }
        f.await { store.setServiceStockNorm(service, material, 4.0, it) }
        // The draft's last argument ties it to the service, and the service carries a norm of 4
        // per unit. With quantity 2 the order needs 8.
        val order = WorkOrderDraft(null, "", "В работе", "", "Коронка", 2, 1500, service).copy(dueDate = "01.02.2030")
        f.await { store.createWorkOrder(client, order, it) }
        val id = store.allWorkOrders().single().id
        // The edit must re-apply consumption without doubling it, so the shortage is still a
        // single entry.
        f.await { store.updateWorkOrder(id, client, order.copy(patientName = "Петров"), it) }
        assertEquals(0.0, store.stockMaterials().single().stock, 1e-9)
        // 8 needed − 5 in stock = 3 short, and stock is drained to 0.
        assertEquals(listOf(3.0), store.stockShortages().map { it.quantity })
        f.await { store.deleteWorkOrder(id, it) }
        // Deletion returns the 5 grams and removes the shortage.
        assertEquals(5.0, store.stockMaterials().single().stock, 1e-9)
        assertTrue(store.stockShortages().isEmpty())
    }
}
