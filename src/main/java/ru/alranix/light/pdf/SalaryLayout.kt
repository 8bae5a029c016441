/*
 * Lays out a salary report as paged PDF drawing. write draws the title banner, then walks the rows
 * with a y cursor that grows down the page. It opens a continuation page when the next row would
 * pass BOTTOM. Every text goes through fit, which shrinks the size to a width. The local footer
 * stamps the page number on the page being left.
 */
package ru.alranix.light.pdf

import java.io.IOException
import ru.alranix.light.shared.SalaryReport

/** Расчётный лист: заголовок и строки отчёта (FinanceReportRow), суммы у правого края. */
internal object SalaryLayout {
    private const val NAVY = 0xFF10263B.toInt()
    private const val BLUE = 0xFF337FBF.toInt()
    private const val LINE = 0xFFB8C5D0.toInt()
    private const val MUTED = 0xFF687C8D.toInt()
    private const val STRIPE = 0xFFF6F8FA.toInt()
    /**
     * Horizontal margins and the lowest y a row may reach, in the units PdfPage draws in.
     */
    private const val LEFT = 34f
    private const val RIGHT = 561f
    private const val BOTTOM = 754f
    /**
     * Row height. AMOUNT is the width of the right-hand sum column.
     */
    private const val ROW = 22f
    private const val AMOUNT = 130f

    @Throws(IOException::class)
    fun write(report: SalaryReport, fonts: PdfFonts): ByteArray {
        val document = PdfDocument(fonts)
        var page = document.page()
        var pageNumber = 1
        page.line(LEFT, 24f, RIGHT, 24f, 1f, NAVY)
        page.fillRoundRect(LEFT, 40f, RIGHT, 77f, 6f, BLUE)
        fit(page, report.title, 44f, 65f, 507f, 0xFFFFFFFF.toInt(), true, 18f, 11f, PdfAlign.Center)
        var y = 92f

        // Reads the page and pageNumber variables, so it must run before they move on to the next
        // page.
        fun footer() = page.text("Страница $pageNumber", RIGHT, 822f, 8f, MUTED, align = PdfAlign.Right)

        report.rows.forEach { row ->
            // A heading keeps at least one row after it on the same page.
            if (y + (if (row.heading) ROW * 2 else ROW) > BOTTOM) {
                // Break example: at y = 720 a plain row ends at 742 and fits. A heading needs 720
                // + 44 = 764 > 754, so it moves to a new page.
                footer()
                pageNumber++
                page = document.page()
                page.line(LEFT, 28f, RIGHT, 28f, 1f, NAVY)
                fit(page, "${report.title} — продолжение", LEFT, 57f, RIGHT - LEFT, NAVY, true, 16f, 9f)
                // Continuation pages start their rows at 84 instead of 92, since their header is
                // one line.
                y = 84f
            }
            // A null amount becomes empty. fit skips empty text, and the text column widens for it
            // below.
            val amount = row.amount.orEmpty()
            if (row.heading) {
                // Headings get 6 extra units above their stripe, so they advance 28 in all, while
                // the break check reserved 44.
                y += 6f
                page.fillRect(LEFT, y, RIGHT, y + ROW, STRIPE)
            }
            page.line(LEFT, y + ROW, RIGHT, y + ROW, .45f, if (row.heading) NAVY else LINE)
            // Text width is 561 − 34 − 8 = 519 without an amount, or 519 − 138 = 381 when the
            // amount column is used.
            val textWidth = RIGHT - LEFT - 8f - if (amount.isBlank()) 0f else AMOUNT + 8f
            fit(page, row.text, LEFT + 4f, y + 15f, textWidth, NAVY, row.heading, 12f, 7f)
            // With Right alignment the anchor is RIGHT − 4 − AMOUNT + AMOUNT = RIGHT − 4, so all
            // sums end on one edge.
            fit(page, amount, RIGHT - 4f - AMOUNT, y + 15f, AMOUNT, NAVY, row.heading, 12f, 7f, PdfAlign.Right)
            y += ROW
        }
        // The last page gets its footer here, because the loop stamps only the pages it leaves.
        footer()
        return document.bytes(report.title)
    }

    private fun fit(
        page: PdfPage,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        color: Int,
        bold: Boolean,
        maxSize: Float,
        minSize: Float,
        align: PdfAlign = PdfAlign.Left,
    ) {
        if (text.isBlank()) return
        var size = maxSize
        // Steps down by 0.5 until the text fits or minSize is reached. At minSize the text is
        // drawn even if it is still too wide; from 12 to 7 that is at most 10 measurements.
        while (size > minSize && page.measure(text, size, bold) > width) size -= 0.5f
        // Turns the box into the anchor x for page.text: left edge, middle or right edge. The
        // title centres at 44 + 507 / 2 = 297.5.
        val drawX = when (align) {
            PdfAlign.Left -> x
            PdfAlign.Center -> x + width / 2f
            PdfAlign.Right -> x + width
        }
        page.text(text, drawX, baseline, size, color, bold, align)
    }
}
