/*
 * Covers the finance screen's expense, unpaid-debt, transaction and salary pages, reaching each
 * page through the section picker in page. The show helper supplies print services whose third
 * handler stores the SalaryReport it receives in printed, so the printed salary sheet can be
 * checked row by row. Completed orders are written to the store before the screen opens.
 */
package ru.alranix.light.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.data.Scene

class FinanceScreenTest : Scene() {
    private var printed: SalaryReport? = null

    private fun show() = show(AppServices(print = PrintServices({ _, _ -> }, {}, { printed = it }))) { FinanceScreen(store) }

    private fun page(title: String) { click("Раздел"); click(title) }

    /**
     * Builds a single completed order with one item of 1 000 000 minor units.
     * allWorkOrders().single() holds only while the store has no other order.
     */
    private fun completedOrder(client: Long, operations: List<WorkOrderOperationDraft> = emptyList()) {
        val draft = WorkOrderDraft(null, "Петров", "В работе", "01.02.2030", "", "", false, "", "single", "",
            listOf(WorkOrderItemDraft(null, "Коронка", 1, 1_000_000)), operations)
        f.await { store.createWorkOrder(client, draft, it) }
        f.await { store.completeWorkOrder(store.allWorkOrders().single().id, it) }
    }

    @Test
    fun expenseWithNewCategoryShowsInItsPageAndReport() {
        show()
        page("Расходы")
        click("Расход")
        click("Статья затрат")
        click("Новая статья")
        enter("Название", "Фрезы")
        click("Добавить")
        // Waits for the new-category dialog to close, so the amount goes into the expense form
        // rather than the dialog.
        idleUntil { find("Новая статья") == null }
        enter("Сумма", "1500")
        click("Сохранить")
        waitFor { find("Фрезы") }
        assertNotNull(find("1 500 ₽"))
        assertTrue(store.expenseCategories().any { it.name == "Фрезы" })

        page("Обзор")
        assertNotNull(find("Фрезы"))
        // 1500 entered is stored as 150 000 minor units.
        assertEquals(listOf(150_000L), store.financeSnapshot().transactions.map { it.amountMinor })
    }

    @Test
    fun incomeForClientLowersItsDebt() {
        val client = f.client("Улыбка")
        completedOrder(client)
        show()
        page("Неоплаченные")
        assertNotNull(find("Долг 10 000 ₽"))
        click("Улыбка")
        enter("Сумма", "4000")
        click("Сохранить")
        waitFor { find("Долг 6 000 ₽") }
        assertEquals(600_000L, store.debtMinor(client))
    }

    @Test
    fun transactionIsDeleted() {
        val today = store.financeSnapshot().today
        f.await { store.saveFinanceTransaction(FinanceTransactionDraft(kind = FinanceKind.Expense, date = today, amountMinor = 25_000, category = "Аренда"), it) }
        show()
        page("Расходы")
        click("Аренда")
        click("Удалить запись")
        click("Удалить")
        idleUntil { find("Аренда") == null }
        assertTrue(store.financeSnapshot().transactions.isEmpty())
    }

    @Test
    fun salaryIsPaidAndItsSheetPrinted() {
        f.await { store.createTechnician(TechnicianDraft("Сидоров", "", "", ""), it) }
        val technician = store.technicians().single().id
        completedOrder(f.client("Улыбка"), listOf(WorkOrderOperationDraft(null, "Моделирование", technician, 2, 500)))
        show()
        page("Зарплата")
        click("Выплатить")
        enter("Сумма", "10")
        click("Сохранить")
        // The operation is 2 at 500 minor units, 1 000 in all or 10 ₽, so paying 10 leaves nothing
        // due.
        waitFor { find("К выплате 0 ₽") }
        click("Расчётный лист")
        click("Печать")
        // The printed sheet carries the paid total as a row equal to this one.
        assertTrue(printed!!.rows.contains(FinanceReportRow("Итого выплачено", "10 ₽", true)))
    }
}
