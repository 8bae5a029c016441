/*
 * Lays out a price list as a PDF: the shared company header and vCard QR, a blue title bar, an
 * optional client line, then one table per section that has services. The `page` and `y` variables
 * are a top-down cursor captured by the nested continuation, ensure and tableHeader functions, so
 * every block calls ensure before it draws on the current page. Page numbers are stamped on each
 * page just before the next page opens, and once on the last page.
 */
package ru.alranix.light.pdf

import java.io.IOException
import ru.alranix.light.shared.PriceListPdfData
import ru.alranix.light.shared.formatFinanceAmount

internal object PriceListLayout {
    /**
     * ARGB constants; PdfPage ignores the alpha byte.
     */
    private const val NAVY = 0xFF10263B.toInt()
    private const val BLUE = 0xFF337FBF.toInt()
    private const val MUTED = 0xFF687C8D.toInt()
    private const val STRIPE = 0xFFF6F8FA.toInt()
    private const val LEFT = 34f
    private const val RIGHT = 561f
    private const val BOTTOM = 754f
    private const val ROW = 22f
    private const val PAGE_HEIGHT = 842
    /**
     * Number, service and price columns; together they are 527 points, exactly RIGHT − LEFT.
     */
    private val widths = floatArrayOf(34f, 373f, 120f)
    private val tableWidth = widths.sum()

    @Throws(IOException::class)
    fun write(data: PriceListPdfData, fonts: PdfFonts, logo: PdfImage?): ByteArray {
        // A list whose sections are all empty is rejected with IllegalArgumentException.
        if (data.sections.none { it.services.isNotEmpty() }) {
            throw IllegalArgumentException("В прайсе нет услуг")
        }
        val document = PdfDocument(fonts)
        val qr = WorkOrderLayout.vCardQr(data.company)
        var page = document.page()
        var pageNumber = 1
        WorkOrderLayout.header(page, data.company, logo, qr)
        page.fillRoundRect(LEFT, 146f, RIGHT, 183f, 6f, BLUE)
        val title = "ПРАЙС-ЛИСТ" + if (data.date.isBlank()) "" else " от ${data.date}"
        // The 507-point box starting at 44 centres the title at x = 297.5, shrinking it from 18
        // towards 11 points to fit.
        fit(
            page,
            title,
            44f,
            171f,
            507f,
            0xFFFFFFFF.toInt(),
            bold = true,
            maxSize = 18f,
            minSize = 11f,
            align = PdfAlign.Center,
        )
        var y = 210f

        // Stamps the outgoing page's number before switching, draws the new page's rule and
        // heading, and resets y to 84.
        fun continuation() {
            page.text(
                "Страница $pageNumber",
                RIGHT,
                822f,
                8f,
                MUTED,
                align = PdfAlign.Right,
            )
            pageNumber++
            page = document.page()
            page.line(LEFT, 28f, RIGHT, 28f, 1f, NAVY)
            page.text("ПРАЙС-ЛИСТ — продолжение", LEFT, 57f, 16f, NAVY, bold = true)
            y = 84f
        }

        // Opens a new page only if the block would cross BOTTOM: with y = 740 and needed 22, 762 >
        // 754 breaks the page.
        fun ensure(needed: Float) {
            if (y + needed > BOTTOM) continuation()
        }

        fun tableHeader() {
            // White fill first, then the outline, so the border stays on top.
            page.fillRect(LEFT, y, LEFT + tableWidth, y + ROW, 0xFFFFFFFF.toInt())
            page.strokeRect(LEFT, y, LEFT + tableWidth, y + ROW, .45f, NAVY)
            var x = LEFT
            listOf("№", "Услуга", "Цена").forEachIndexed { index, title ->
                fit(page, title, x + 2f, y + 16f, widths[index] - 4f, NAVY, true, 13f, 7f,
                    if (index == 2) PdfAlign.Right else PdfAlign.Left)
                x += widths[index]
            }
            y += ROW
        }

        // Sits under the title bar and moves y from 210 to 232.
        if (data.clientName.isNotBlank()) {
            fit(page, "для ${data.clientName}", 44f, 200f, 507f, NAVY, true, 14f, 9f, PdfAlign.Center)
            y += ROW
        }
        var rowNumber = 0
        data.sections.forEach { section ->
            if (section.services.isEmpty()) return@forEach
            // Reserves room so a section heading and table header start together on one page.
            ensure(74f)
            y += 10f
            page.text(section.name, LEFT + 4f, y + 13f, 13f, BLUE, true)
            y += ROW
            tableHeader()
            section.services.forEachIndexed { index, service ->
                ensure(ROW)
                // rowNumber runs across all sections, so striping continues between tables while
                // the № column restarts at 1.
                val background = if (rowNumber % 2 == 0) 0xFFFFFFFF.toInt() else STRIPE
                page.fillRect(LEFT, y, LEFT + tableWidth, y + ROW, background)
                page.strokeRect(LEFT, y, LEFT + tableWidth, y + ROW, .45f, NAVY)
                var x = LEFT
                fit(page, (index + 1).toString(), x + 4f, y + 15f, widths[0] - 8f, NAVY, false, 13f, 7f)
                x += widths[0]
                fit(page, service.name, x + 4f, y + 15f, widths[1] - 8f, NAVY, false, 13f, 7f)
                x += widths[1]
                fit(page, formatFinanceAmount(service.priceMinor), x + 4f, y + 15f, widths[2] - 8f, NAVY,
                    false, 13f, 7f, PdfAlign.Right)
                y += ROW
                rowNumber++
            }
        }
        // The last page receives its number here, since continuation only numbers pages it leaves.
        page.text(
            "Страница $pageNumber",
            RIGHT,
            822f,
            8f,
            MUTED,
            align = PdfAlign.Right,
        )
        return document.bytes(title)
    }

    /**
     * Shrinks the size in 0.5-point steps from maxSize until the text fits or minSize is reached,
     * where it may still overflow. It then turns the box into the anchor x that PdfPage.text
     * expects for the alignment. Blank text is skipped.
     */
    private fun fit(
        page: PdfPage,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        color: Int,
        bold: Boolean = false,
        maxSize: Float,
        minSize: Float,
        align: PdfAlign = PdfAlign.Left,
    ) {
        if (text.isBlank()) return
        var size = maxSize
        while (size > minSize && page.measure(text, size, bold) > width) size -= 0.5f
        val drawX = when (align) {
            PdfAlign.Left -> x
            PdfAlign.Center -> x + width / 2f
            PdfAlign.Right -> x + width
        }
        page.text(text, drawX, baseline, size, color, bold, align)
    }
}
