/*
 * Tests the price catalogue, operations, technicians, company and directory navigation screens
 * against the scene's store, checking each UI step by reading the store back. The show helper
 * replaces the order-file opener with one that records the file name and bytes in opened, so the
 * price-list test can inspect the PDF it produces. The scene is built with rounds 8, pause 15 and
 * steady set. Some tests raise ComposeHost.height, which close puts back to 720.
 */
package ru.alranix.light.shared

import androidx.activity.compose.ComposeHost
import androidx.compose.runtime.Composable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.alranix.light.data.Scene
import ru.alranix.light.pdf.PdfFonts
import ru.alranix.light.pdf.pdfStreams
import ru.alranix.light.pdf.shows

class DirectoryScreensTest : Scene(rounds = 8, pause = 15, steady = true) {
    /**
     * Holds the last name and bytes handed to openOrderFile, and stays null until a screen opens a
     * file.
     */
    private var opened: Pair<String, ByteArray>? = null

    @After fun close() { ComposeHost.height = 720 }

    private fun show(content: @Composable () -> Unit) =
        show(AppServices(openOrderFile = { name, _, bytes, done -> opened = name to bytes; done(Result.success(Unit)) }), content = content)

    @Test
    fun sectionAndServiceAreCreatedCopiedLinkedWithOperationsInOrder() {
        f.await { store.createOperation(OperationDraft("Моделирование", 30000, emptyList(), emptyList(), null), it) }
        f.await { store.createOperation(OperationDraft("Глазурь", 10000, emptyList(), emptyList(), null), it) }
        show { PriceCatalogScreen(store) {} }
        click("Новый раздел"); enter("Название", "Керамика"); click("Сохранить")
        val section = store.priceSections().single { it.name == "Керамика" }
        // «1 500,50», with a space and a comma, is parsed to 150050 minor units, and the new
        // service lands in the section created just before.
        click("Услуга"); enter("Название", "Коронка"); enter("Цена", "1 500,50"); click("Сохранить")
        val crown = store.priceServices(true).single()
        assertEquals(listOf(section.id, 150050L), listOf(crown.sectionId, crown.priceMinor))
        // The editor stays on the created service: its operations tab is there.
        click("Операции")
        click("Добавить операцию"); click("Моделирование")
        click("Добавить операцию"); click("Глазурь")
        // Moving Глазурь up reverses the order in which the operations were added, and the store
        // keeps the new order.
        click("Выше")
        assertEquals(listOf("Глазурь", "Моделирование"), store.priceServiceOperations(crown.id).map { it.name })

        click("Услуга"); click("Копировать"); click("Сохранить")
        val copy = store.priceServices(true).single { it.id != crown.id }
        assertEquals("Коронка (копия)", copy.name)
        click("Связать услугу"); click("Коронка")
        assertEquals(listOf(crown.id), store.linkedPriceServices(copy.id).map { it.id })
        // The copy takes over the operations in their reordered sequence, and the link is recorded
        // from the copy to the original.
        assertEquals(listOf("Глазурь", "Моделирование"), store.priceServiceOperations(copy.id).map { it.name })
        // A copy left unsaved is discarded when the editor closes.
        click("Копировать"); click("Прайс")
        assertEquals(2, store.priceServices(false).size)
    }

    @Test
    fun operationGetsTechniciansAndTechnicianIsHiredWithOperationPrice() {
        f.await { store.createTechnician(TechnicianDraft("Петров", "", "", "01.02.2024"), it) }
        val petrov = store.technicians().single()
        show { OperationsScreen(store) {} }
        click("Операция"); enter("Название", "Моделирование"); enter("Цена", "300"); click("Петров"); click("Сохранить")
        val operation = store.operations().single()
        // 300 entered becomes 30000 minor units, and ticking Петров attaches him to the operation.
        assertEquals(listOf(30000L, petrov.id), listOf(operation.priceMinor, operation.technicianIds.single()))

        show { TechniciansScreen(store) {} }
        click("Техник"); enter("Имя", "Сидоров"); click("Дата приёма"); click("Сегодня"); click("Сохранить")
        val sidorov = store.technicians().single { it.name == "Сидоров" }
        assertEquals(currentDateText, sidorov.hiredAt)
        click("Операции"); click("Моделирование"); enter("Цена для техника", "350"); click("Сохранить")
        // Сидоров's own price, 350 entered and stored as 35000, is kept per operation. Giving him
        // that price also adds him to the operation's technicians after Петров.
        assertEquals(mapOf(operation.id to 35000L), store.technicianOperationPrices(sidorov.id))
        assertEquals(listOf(petrov.id, sidorov.id), store.operations().single().technicianIds)
        click("Основное"); click("Уволить"); click("Сегодня")
        // Firing takes today as its date and leaves the technician marked as not working.
        assertFalse(store.technicians().single { it.id == sidorov.id }.isWorking)
    }

    @Test
    fun directoryEntriesOpenTheirScreens() {
        show { HomeScreen(store, ComposeHost.activity!!.getSharedPreferences("directories", 0)) }
        click("Ещё"); click("Справочники")
        // Each directory entry opens to its empty-state text. Going back through Справочники
        // between entries checks that the menu is reached again each time.
        mapOf("Прайс" to "Прайс пока пуст", "Операции" to "Операций пока нет", "Техники" to "Техников пока нет").forEach { (entry, empty) ->
            click(entry)
            assertNotNull(entry, find(empty))
            click("Справочники")
        }
    }

    @Test
    fun choosingALegalFormShowsItsDetails() {
        // A taller host keeps the legal-form field and the fields it reveals on screen.
        ComposeHost.height = 1600
        show { CompanyScreen(store, {}, {}, { null }) }
        click("Правовая форма"); click("ИП")
        assertNotNull(find("ФИО предпринимателя"))
    }

    @Test
    fun priceListPdfHoldsTheActiveServices() {
        f.await { store.createPriceSection("Керамика", it) }
        val section = store.priceSections().single().id
        f.await { store.savePriceService(null, "Коронка", 150000, true, section, it) }
        f.await { store.savePriceService(null, "Винир", 200000, false, section, it) }
        show { PriceCatalogScreen(store) {} }
        click("Прайс-лист PDF")
        val (name, pdf) = opened!!
        // The PDF is named after the current date. Its content streams are searched for the glyph
        // text the regular font gives each name, so only the active Коронка appears and the
        // inactive Винир does not.
        assertEquals("${currentDateText}.pdf", name)
        val content = pdfStreams(pdf)
        val font = PdfFonts.load(ComposeHost.activity!!).regular
        assertTrue(content.contains(font.shows("Коронка")))
        assertFalse(content.contains(font.shows("Винир")))
    }
}
