package ru.alranix.light.shared

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.zip.InflaterInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.data.StoreFixture
import ru.alranix.light.pdf.PdfFonts
import ru.alranix.light.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class DirectoryScreensTest {
    private val f = StoreFixture()
    private val store = f.store
    private var opened: Pair<String, ByteArray>? = null

    @After
    fun close() {
        ComposeHost.close()
        ComposeHost.height = 720
        f.close()
    }

    private fun show(content: @Composable () -> Unit) {
        val services = AppServices(openOrderFile = { name, _, bytes, done -> opened = name to bytes; done(Result.success(Unit)) })
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(LocalAppServices provides services) { AppTheme(false) { content() } }
        }
        idle()
    }

    /** Lets the store's callbacks arrive and the scene settle. */
    private fun idle() = repeat(8) {
        shadowOf(Looper.getMainLooper()).idle()
        ComposeHost.render()
        Thread.sleep(15)
    }

    /** The scene's nodes, the newest layer (dialog, picker) first. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        return ComposeHost.scene!!.semanticsOwners.reversed().flatMap { it.rootSemanticsNode.all() }
    }

    private fun node(text: String): SemanticsNode =
        nodes().first { n ->
            val c = n.config
            (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).contains(text) &&
                (SemanticsActions.OnClick in c || SemanticsActions.SetText in c)
        }

    private fun click(text: String) = click(node(text))

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** The floating create button: its label is not in the semantics. */
    private fun clickCreate() = click(nodes().last { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config })

    /** A press where the node is drawn, for fields that open a picker through an overlay. */
    private fun tap(text: String) {
        node(text).boundsInWindow.center.let { ComposeHost.click(it.x, it.y) }
        idle()
    }

    private fun type(label: String, text: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    @Test
    fun sectionAndServiceAreCreatedCopiedLinkedWithOperationsInOrder() {
        f.await { store.createOperation(OperationDraft("Моделирование", 30000, emptyList(), emptyList(), null), it) }
        f.await { store.createOperation(OperationDraft("Глазурь", 10000, emptyList(), emptyList(), null), it) }
        show { PriceCatalogScreen(store) {} }
        click("Новый раздел"); type("Название", "Керамика"); click("Сохранить")
        val section = store.priceSections().single { it.name == "Керамика" }
        clickCreate(); type("Название", "Коронка"); type("Цена", "1 500,50"); click("Сохранить")
        val crown = store.priceServices(true).single()
        assertEquals(listOf(section.id, 150050L), listOf(crown.sectionId, crown.priceMinor))
        // The editor stays on the created service: its operations tab is there.
        click("Операции")
        click("Добавить операцию"); click("Моделирование")
        click("Добавить операцию"); click("Глазурь")
        click("Выше")
        assertEquals(listOf("Глазурь", "Моделирование"), store.priceServiceOperations(crown.id).map { it.name })

        click("Услуга"); click("Копировать"); click("Сохранить")
        val copy = store.priceServices(true).single { it.id != crown.id }
        assertEquals("Коронка (копия)", copy.name)
        click("Связать услугу"); click("Коронка")
        assertEquals(listOf(crown.id), store.linkedPriceServices(copy.id).map { it.id })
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
        clickCreate(); type("Название", "Моделирование"); type("Цена", "300"); click("Петров"); click("Сохранить")
        val operation = store.operations().single()
        assertEquals(listOf(30000L, petrov.id), listOf(operation.priceMinor, operation.technicianIds.single()))

        show { TechniciansScreen(store) {} }
        clickCreate(); type("Имя", "Сидоров"); tap("Дата приёма"); click("Сегодня"); click("Сохранить")
        val sidorov = store.technicians().single { it.name == "Сидоров" }
        assertEquals(currentDateText, sidorov.hiredAt)
        click("Операции"); click("Моделирование"); type("Цена для техника", "350"); click("Сохранить")
        assertEquals(mapOf(operation.id to 35000L), store.technicianOperationPrices(sidorov.id))
        assertEquals(listOf(petrov.id, sidorov.id), store.operations().single().technicianIds)
        click("Основное"); click("Уволить"); click("Сегодня")
        assertFalse(store.technicians().single { it.id == sidorov.id }.isWorking)
    }

    @Test
    fun directoryEntriesOpenTheirScreens() {
        show { HomeScreen(store, ComposeHost.activity!!.getSharedPreferences("directories", 0)) }
        click("Ещё"); click("Справочники")
        mapOf("Прайс" to "Прайс пока пуст", "Операции" to "Операций пока нет", "Техники" to "Техников пока нет").forEach { (entry, empty) ->
            click(entry)
            assertTrue(entry, nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == empty } })
            click("Справочники")
        }
    }

    @Test
    fun choosingALegalFormShowsItsDetails() {
        ComposeHost.height = 1600
        show { CompanyScreen(store, {}, {}, { null }) }
        tap("Правовая форма"); click("ИП")
        assertTrue(runCatching { node("ФИО предпринимателя") }.isSuccess)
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
        assertEquals("${currentDateText}.pdf", name)
        val raw = String(pdf, Charsets.ISO_8859_1)
        val content = Regex("/Length (\\d+) /Filter /FlateDecode >>\nstream\n").findAll(raw).joinToString {
            val start = it.range.last + 1
            InflaterInputStream(pdf.copyOfRange(start, start + it.groupValues[1].toInt()).inputStream()).readBytes().toString(Charsets.ISO_8859_1)
        }
        val font = PdfFonts.load(ComposeHost.activity!!).regular
        fun shown(text: String) = content.contains("<" + text.map { font.glyph(it.code).toString(16).padStart(4, '0') }.joinToString("") + "> Tj")
        assertTrue(shown("Коронка"))
        assertFalse(shown("Винир"))
    }
}
