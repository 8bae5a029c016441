/*
 * Checks the PDFs that DocumentPdf builds with the app's fonts. streams verifies the header,
 * trailer and cross-reference offsets, then inflates the content and ToUnicode streams. Expected
 * strings are searched for as the exact hex Tj operators the chosen font would produce. The
 * work-order test also rebuilds the QR code from its filled rectangles and decodes it with ZXing.
 * The other tests check invoice and price-list limits, the account's currency symbol and the
 * salary sheet.
 */
package ru.alranix.light.pdf

import android.content.Context
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import ru.alranix.light.shared.*
import ru.alranix.light.testing.AppTestRunner
import java.util.zip.InflaterInputStream
import kotlin.math.roundToInt

/** The PDF's content and ToUnicode streams, decompressed. */
internal fun pdfStreams(pdf: ByteArray) = Regex("<<  /Length (\\d+) /Filter /FlateDecode >>\nstream\n").findAll(String(pdf, Charsets.ISO_8859_1)).joinToString("\n") {
    // Stream data starts right after the header's final newline. The captured Length is its
    // compressed byte count.
    val start = it.range.last + 1
    // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
    InflaterInputStream(pdf.copyOfRange(start, start + it.groupValues[1].toInt()).inputStream()).readBytes().toString(Charsets.ISO_8859_1)
}

/** The text operator PdfPage writes for [text]: glyph ids of the font file as hex. */
internal fun TrueTypeFont.shows(text: String) = "<" + text.codePoints().toArray().joinToString("") { glyph(it).toString(16).padStart(4, '0') } + "> Tj"

@RunWith(AppTestRunner::class)
class DocumentPdfTest {
    private val fonts = PdfFonts.load(RuntimeEnvironment.getApplication())
    private val company = CompanyProfile(laboratoryName = "Лаборатория Дента", phone = "+7 900 000-00-00", address = "Москва")

    /** Checks the file's frame and xref, and returns its decompressed content and ToUnicode streams. */
    private fun streams(pdf: ByteArray): String {
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-1.4\n") && text.endsWith("%%EOF\n"))
        // The number after the last startxref is the byte offset of the xref table.
        val xref = text.substringAfterLast("startxref\n").trim().removeSuffix("%%EOF").trim().toInt()
        // Dropping three lines skips the xref keyword, the subsection header and the free entry
        // for object 0. Entry i therefore belongs to object i + 1, and its first 10 characters are
        // the offset where "i+1 0 obj" must start.
        text.substring(xref).lines().drop(3).takeWhile { it.endsWith(" n ") }.forEachIndexed { i, entry ->
            assertTrue(text.startsWith("${i + 1} 0 obj\n", entry.take(10).toInt()))
        }
        return pdfStreams(pdf)
    }

    /**
     * Each text is also the assertion message, so a failure names the missing string.
     */
    private fun assertShows(content: String, vararg texts: String, bold: Boolean = false) =
        texts.forEach { assertTrue(it, content.contains((if (bold) fonts.bold else fonts.regular).shows(it))) }

    @Test
    fun workOrderWithBridgeQrAndMissingGlyph() {
        // Mixes a surrogate pair with a character the regular font has no glyph for.
        val patient = "Иванов \uD835\uDD38 中"
        // Six units at 550000 give 3300000 minor units, shown as 33 000,00 ₽. The bridge joins
        // teeth 13 and 23.
        val data = WorkOrderPdfData(
            company, "A-17", "01.02.2025", "Клиника Дента", patient, "Петров", "A2", "", false, "Без примечаний",
            setOf("13", "23"), setOf("13", "12", "11", "21", "22", "23"),
            listOf(WorkOrderPdfLine("Мост металлокерамический", 6, 550000)), "10.02.2025", bridges = listOf("13" to "23"),
        )
        val content = streams(DocumentPdf.workOrder(data, fonts, null))
        assertShows(content, "ЗАКАЗ-НАРЯД № A-17 от 01.02.2025", "ЗУБНАЯ ФОРМУЛА", "Общая стоимость", "33 000,00 ₽", bold = true)
        assertShows(content, "Клиника Дента", patient, "Мост металлокерамический")
        // A missing character is drawn as glyph 0, and ToUnicode maps it back; non-BMP code points go through cmap 12.
        assertEquals(0, fonts.regular.glyph('中'.code))
        assertTrue(content.contains("<0000> <4e2d>") && content.contains("> <d835dd38>"))
        // Bridge bar (AMBER_DARK) and bridge teeth (BRIDGE).
        assertTrue(content.contains("0.91 0.57 0.16 rg") && content.contains("1 0.82 0.54 rg"))

        // The QR's rectangles decode back to the vCard.
        val rects = content.substringAfter("0 0 0 rg\n").substringBefore("f\n").lines().filter { it.endsWith(" re") }
            .map { line -> line.split(" ").take(4).map(String::toFloat) }
        // Each rectangle is one module tall, so the first one's height gives the module size.
        val module = rects.first()[3]
        // For example, with a module of 3 the matrix is round(93 / 3) − 2 = 29 modules wide.
        val size = (93f / module).roundToInt() - 2
        val bits = BitMatrix(size)
        rects.forEach { (x, y, w, _) ->
            val row = ((842f - y - module - 30f) / module).roundToInt() - 1
            val col = ((x - 468f) / module).roundToInt() - 1
            // A rectangle is a horizontal run of dark modules in one row, and w / module is its
            // length.
            bits.setRegion(col, row, (w / module).roundToInt(), 1)
        }
        val vCard = Decoder().decode(bits)
        assertEquals("M", vCard.ecLevel)
        assertTrue(vCard.text.contains("ORG:Лаборатория Дента\r\nTEL;TYPE=WORK,VOICE:+7 900 000-00-00"))
    }

    @Test
    fun invoiceAndOverLongClientName() {
        // 150000 minor units appear on the invoice as 1 500 ₽, with no kopecks shown.
        val order = FinanceOrder(1, "17", 1, "Клиника Дента", "Петров", "2025-01-20", "2025-01-30", true, 150000, 0)
        val data = InvoiceData(company, "Клиника Дента", "01.02.2025", listOf(order), mapOf(1L to listOf(WorkOrderPdfLine("Коронка", 1, 150000))), "5")
        val content = streams(DocumentPdf.invoice(data, fonts, null))
        assertShows(content, "Счёт на оплату № 5 от 01.02.2025", "Общая стоимость: 1 500 ₽", bold = true)
        assertShows(content, "Клиент: Клиника Дента", "Петров", "Страница 1 из 1")

        val long = data.copy(clientName = "Ш".repeat(1200))
        val error = assertThrows(IllegalArgumentException::class.java) { DocumentPdf.invoice(long, fonts, null) }
        assertEquals("Слишком длинное название клиента", error.message)
        // The over-long name is refused in the document but cut to its first 70 characters for the
        // file name.
        assertEquals("${"Ш".repeat(70)}.pdf", DocumentPdf.invoiceFileName(long))
    }

    @Test
    fun priceListInTheAccountsCurrency() {
        val section = PriceListPdfSection("Ортопедия", listOf(PriceListPdfLine("Коронка металлокерамическая", 550000)))
        val data = PriceListPdfData(company, "01.02.2025", listOf(section), clientName = "Клиника Дента")
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // commit writes synchronously. The preferences are then made the active account's, so the
        // price list reads the ₸ symbol. The finally block resets them for other tests.
        preferences.edit().putString("currency_symbol", "₸").commit()
        activeAccountPreferences = preferences
        val content = try { streams(DocumentPdf.priceList(data, fonts, null)) } finally { activeAccountPreferences = null }
        assertShows(content, "ПРАЙС-ЛИСТ от 01.02.2025", "для Клиника Дента", "Ортопедия", bold = true)
        // 550000 minor units become 5 500 ₸.
        assertShows(content, "Коронка металлокерамическая", "5 500 ₸", "Страница 1")
        val empty = data.copy(sections = listOf(section.copy(services = emptyList())))
        // A section with no services is refused.
        assertThrows(IllegalArgumentException::class.java) { DocumentPdf.priceList(empty, fonts, null) }
    }

    @Test
    fun salarySheet() {
        // Quantity 2 at 100000 gives 200000, shown as 2 000 ₽ in the total and as 2 × 1 000 ₽ on
        // the line.
        val entry = SalaryEntry(1, 1, "2025-03-05", 1, "17", "Клиника Дента", "Каркас", 2, 100000, 200000, false, false, 0)
        val snapshot = FinanceSnapshot("2025-03-10", emptyList(), emptyList(), listOf(entry))
        val report = salaryReport(snapshot, Technician(1, "Сидоров", "", "", "", true, ""), FinanceMonth(2025, 3), company)
        val content = streams(DocumentPdf.salary(report, fonts))
        assertShows(content, "Расчётный лист · Сидоров", "Лаборатория Дента", "Итого начислено", "2 000 ₽", bold = true)
        // With no payout entries in the snapshot, the sheet prints the no-payouts line.
        assertShows(content, "Техник: Сидоров", "Период: Март 2025", "Каркас · 2 × 1 000 ₽", "Нет выплат за период")
    }
}
