package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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
class WarehouseScreenTest {
    private val f = StoreFixture()
    private val store = f.store

    @After
    fun close() {
        ComposeHost.close()
        f.close()
    }

    @Test
    fun materialIsCreatedPurchasedAndConsumedByACompletedOrderThroughItsNorm() {
        val client = f.client("Улыбка")
        f.await { store.savePriceService(null, "Коронка", 1500, true, null, it) }
        val service = store.priceServices(true).single().id
        show()
        click("Материал")
        type("Название", "Диоксид")
        click("Сохранить")
        click("Диоксид")
        purchase("5")
        assertTrue(shown("Остаток: 5 шт"))
        purchase("7")
        click("Удалить") // the newest movement comes first
        assertTrue(shown("Остаток: 5 шт"))
        click("Склад")
        click("Нормы")
        click("Коронка")
        click("Добавить материал")
        click("Диоксид")
        type("Норма на единицу, шт", "2")
        click("Сохранить")
        assertTrue(shown("2 шт"))
        click("Нормы расхода")
        click("Склад")
        click("Настройки")
        click("При завершении наряда")
        click("Сохранить")
        assertTrue(shown("Настройки сохранены"))

        val order = WorkOrderDraft(null, "", "В работе", "", "Коронка", 2, 1500, service).copy(dueDate = "01.02.2030")
        f.await { store.createWorkOrder(client, order, it) }
        assertEquals(5.0, store.stockMaterials().single().stock, 1e-9)
        f.await { store.completeWorkOrder(store.allWorkOrders().single().id, it) }
        click("Склад")
        click("Диоксид")
        assertTrue(shown("Остаток: 1 шт"))
        assertTrue(shown("Списание по нормам") && shown("Наряд №${store.allWorkOrders().single().number}"))
    }

    @Test
    fun shortageIsListedAndPostedPurchaseCoversIt() {
        f.await { store.saveStockSettings(StockSettings(deficitMode = StockDeficitMode.ToPurchaseList), it) }
        val wax = f.await { store.saveStockMaterial(null, "Воск", "", StockUnit.Pieces, null, null, it) }
        f.await { store.stockPurchase(wax, 1.0, null, null, "", it) }
        show()
        click("Воск")
        click("Списать")
        type("Количество, шт", "3")
        click("Сохранить")
        assertTrue(shown("Остаток: 0 шт"))
        click("Склад")
        click("Докупить · 1")
        assertTrue(shown("Без наряда") && shown("2 шт"))
        click("Склад")

        click("Документы")
        click("Документ")
        type("Номер", "15")
        click("Сохранить")
        click("Провести")
        assertTrue(shown("Добавьте хотя бы одну позицию"))
        click("Добавить позицию")
        click("Воск")
        type("Количество, шт", "2")
        type("Цена за единицу", "50")
        click("Сохранить")
        click("Провести")
        assertTrue(shown("Приход · Проведен"))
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
        type("Название", "Гипс")
        f.blocked = "Запись недоступна"
        click("Создать")
        assertTrue(shown("Запись недоступна"))
        f.blocked = null
        click("Создать")
        type("Норма на единицу, шт", "3")
        click("Сохранить")
        assertTrue(shown("Гипс") && shown("3 шт"))
        assertEquals(listOf(3.0), store.serviceStockNorms(store.priceServices(true).single().id).map { it.quantity })
    }

    @Test
    fun warehouseButtonOpensTheSectionWithItsTabs() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppTheme(false) { HomeScreen(store, activity.getSharedPreferences("warehouse", 0)) } }
        settle()
        click("Ещё")
        click("Склад")
        assertTrue(shown("Материалы") && shown("Документы") && shown("Отчёты"))
        click("Документы")
        @Suppress("DEPRECATION") activity.onBackPressed()
        settle()
        assertTrue(!shown("Отчёты") && shown("Справочники"))
    }

    private fun purchase(quantity: String) {
        click("Приход")
        type("Количество, шт", quantity)
        type("Цена за единицу", "100")
        click("Сохранить")
    }

    private fun show() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AppTheme(false) { WarehouseScreen(store, {}) } }
        settle()
    }

    /** Lets the store's callbacks arrive on the main looper and the scene lay out what they change. */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        ComposeHost.render()
        Thread.sleep(5)
    }

    /**
     * The nodes of each layer, the topmost (a dialog or menu) last. Texts are looked for unmerged (a floating
     * button clears its label's semantics); a text field is found merged, with its label.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    private fun layers(merged: Boolean = false): List<List<SemanticsNode>> = ComposeHost.scene!!.semanticsOwners.map { it.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun shown(text: String) = layers().flatten().any { node -> node.texts().any { text in it } }

    /** The first node showing exactly [text] on the topmost layer that has one. */
    private fun node(text: String, editable: Boolean = false): SemanticsNode =
        layers(editable).asReversed().firstNotNullOfOrNull { layer ->
            layer.firstOrNull { text in it.texts() && (!editable || SemanticsActions.SetText in it.config) }
        } ?: error("«$text» не на экране: ${layers().flatten().flatMap { it.texts() }}")

    private fun click(text: String) {
        val center = node(text).boundsInWindow.center
        ComposeHost.click(center.x, center.y)
        settle()
    }

    private fun type(label: String, value: String) {
        node(label, editable = true).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }
}
