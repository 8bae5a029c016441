package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class FinanceScreenTest {
    private val f = StoreFixture()
    private val store = f.store
    private var printed: SalaryReport? = null

    @After
    fun close() { ComposeHost.close(); f.close() }

    private fun show() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val services = AppServices(print = PrintServices({ _, _ -> }, {}, { printed = it }))
        activity.setContent { CompositionLocalProvider(LocalAppServices provides services) { AppTheme(false) { FinanceScreen(store) } } }
        idleUntil { true }
    }

    /** Idles the main looper (store callbacks arrive there) and renders until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.render()
            if (done()) return
            Thread.sleep(5)
        }
        error("Экран не дошёл до ожидаемого состояния")
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return ComposeHost.scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }.filter { it.layoutInfo.isPlaced }
    }

    // Unmerged, so texts inside buttons that clear their semantics are found too; the last match lies on
    // the topmost layer (an open sheet or picker).
    private fun find(text: String) = nodes().lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun click(text: String) {
        val center = checkNotNull(find(text)) { "нет «$text»" }.boundsInRoot.center
        ComposeHost.click(center.x, center.y)
        idleUntil { true }
    }

    private fun enter(field: String, text: String) { click(field); ComposeHost.type(text); idleUntil { true } }

    private fun page(title: String) { click("Раздел"); click(title) }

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
        idleUntil { find("Новая статья") == null }
        enter("Сумма", "1500")
        click("Сохранить")
        idleUntil { find("Фрезы") != null }
        assertNotNull(find("1 500 ₽"))
        assertTrue(store.expenseCategories().any { it.name == "Фрезы" })

        page("Обзор")
        assertNotNull(find("Фрезы"))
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
        idleUntil { find("Долг 6 000 ₽") != null }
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
        idleUntil { find("К выплате 0 ₽") != null }
        click("Расчётный лист")
        click("Печать")
        assertTrue(printed!!.rows.contains(FinanceReportRow("Итого выплачено", "10 ₽", true)))
    }
}
