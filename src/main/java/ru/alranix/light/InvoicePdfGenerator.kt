/*
 * Renders an invoice for a set of work orders as a multi-page PDF at 595×842 points. pages() runs
 * first and plans the pages: it lays out each order's cells, breaks text that is too tall into
 * chunks, and groups the resulting rows so they fit above BOTTOM, with room kept for the totals.
 * write() then draws each planned page: the company header, the title banner, the client line, the
 * table header, the rows and a page counter. tableTop() is shared by both, so the planned rows and
 * the drawn table start at the same height.
 */
package ru.alranix.light

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import ru.alranix.light.shared.InvoiceData
import ru.alranix.light.shared.financeDateLabel
import ru.alranix.light.shared.formatFinanceAmount

object InvoicePdfGenerator {
    private const val LEFT = 34f
    private const val RIGHT = 561f
    private const val BOTTOM = 754f
    /**
     * Column widths add up to 527, which is RIGHT − LEFT, so the table spans the full text width.
     */
    private val widths = listOf(24f, 90f, 92f, 96f, 143f, 82f)
    private val navy = Color.rgb(15, 37, 59)
    private val blue = Color.rgb(51, 126, 190)

    private fun layout(value: String, width: Float, bold: Boolean = false, size: Float = 10f, color: Int = Color.BLACK, align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = size; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        return StaticLayout.Builder.obtain(value, 0, value.length, paint, width.toInt()).setAlignment(align).setIncludePad(false).build()
    }
    /**
     * Translating lets a StaticLayout draw at its own origin, and restoreToCount in finally undoes
     * the translation even if drawing throws.
     */
    private fun Canvas.draw(block: StaticLayout, x: Float, y: Float) { val s = save(); translate(x, y); try { block.draw(this) } finally { restoreToCount(s) } }
    private fun completion(date: String, today: String): String {
        if (date.isBlank()) return "Не завершён"
        val label = financeDateLabel(date)
        // The stored date's first ten characters are parsed as ISO and today is parsed as
        // dd.MM.yyyy; if either fails to parse, only the date label is returned.
        val days = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(date.take(10)), LocalDate.parse(today, DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }.getOrNull() ?: return label
        // Russian plural choice, for example: 22 days gives "дня", 12 days gives "дней" because
        // 11..14 is tested first, and 21 days gives "день". A future completion date (negative
        // days) also returns just the label.
        val suffix = when { days == 0L -> "сегодня"; days == 1L -> "вчера"; days < 0 -> return label; else -> "$days ${if (days % 100 in 11..14) "дней" else if (days % 10 == 1L) "день" else if (days % 10 in 2..4L) "дня" else "дней"} назад" }
        return "$label\n($suffix)"
    }

    /**
     * The client line is drawn at 202 in write(), so the table begins 6 points below it.
     */
    private fun tableTop(data: InvoiceData): Float =
        208f + layout("Клиент: ${data.clientName}", 527f, false, 14f, navy, Layout.Alignment.ALIGN_OPPOSITE).height

    data class Row(val cells: List<String>, val height: Float)
    data class InvoicePage(val rows: List<Row>, val totals: Boolean = false)

    internal fun pages(data: InvoiceData): List<InvoicePage> {
        require(data.orders.isNotEmpty()) { "Выберите наряды" }
        require(data.orders.all { it.remainingMinor > 0L }) { "В счёте есть оплаченный наряд" }
        /**
         * The 38 added here is the height of the header row that write() draws.
         */
        val top = tableTop(data) + 38f
        /**
         * 80 points are kept free below the rows for the total and the signature line.
         */
        require(top + 80f < BOTTOM) { "Слишком длинное название клиента" }
        val result = mutableListOf<InvoicePage>(); var current = mutableListOf<Row>(); var y = top
        /**
         * Counts how many 10-point text lines fit on an otherwise empty page below the header, so
         * that one chunk can never be taller than a page.
         */
        val maxLines = ((BOTTOM - top - 12f) / layout("Тест", 100f).height).toInt().coerceAtLeast(1)
        data.orders.forEachIndexed { index, order ->
            val values = listOf("${index + 1}", "№ ${order.number}\nот ${financeDateLabel(order.createdDate)}",
                completion(order.completedDate, data.date),
                order.patientName, data.servicesByOrder[order.id].orEmpty().joinToString("\n") { "${it.name} — ${it.quantity} шт." }.ifBlank { "—" },
                formatFinanceAmount(order.remainingMinor))
            // Each cell is split into chunks of at most maxLines lines so long text can continue on the next page.
            val cells = values.mapIndexed { i, value ->
                val inner = widths[i] - 8f
                val laid = layout(value, inner)
                (0 until laid.lineCount step maxLines).map { first ->
                    values[i].substring(laid.getLineStart(first), laid.getLineEnd((first + maxLines).coerceAtMost(laid.lineCount) - 1)).trimEnd('\n')
                }
            }
            // An order takes as many rows as its longest column has chunks, and shorter columns
            // get empty cells.
            val rows = cells.maxOf { it.size }
            repeat(rows) { line ->
                val texts = cells.map { parts -> parts.getOrElse(line) { "" } }
                val height = texts.mapIndexed { i, value -> layout(value, widths[i] - 8f).height + 12f }.max().coerceAtLeast(44f)
                // A row only moves to a new page when the current page already has rows, so a
                // single very tall row is still placed instead of looping.
                if (y + height > BOTTOM && current.isNotEmpty()) { result += InvoicePage(current); current = mutableListOf(); y = top }
                current += Row(texts, height); y += height
            }
        }
        /**
         * If the totals block would overflow, the filled page is closed and the totals go on a
         * page with no rows.
         */
        if (y + 80f > BOTTOM) { result += InvoicePage(current); current = mutableListOf() }
        result += InvoicePage(current, totals = true)
        return result
    }

    @Throws(IOException::class)
    fun write(data: InvoiceData, file: File) {
        // Any require failure in pages() or in the title check below throws before anything is
        // written to the file.
        val pages = pages(data)
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                val info = PdfDocument.PageInfo.Builder(595, 842, index + 1).create()
                val pdfPage = document.startPage(info); val canvas = pdfPage.canvas
                WorkOrderPdfGenerator.drawCompanyHeader(canvas, data.company)
                val suffix = if (data.number.isNullOrBlank()) "" else " № ${data.number}"
                // Номер счёта должен быть виден целиком — шрифт масштабируется, а не обрезается.
                var titleSize = 17f
                val lines = { layout("Счёт на оплату$suffix от ${data.date}", 511f, true, titleSize, Color.WHITE) }
                // Shrinks the title in 0.5-point steps until it fits on one line or reaches 10
                // points; the lambda reads the current titleSize each time.
                while (lines().lineCount > 1 && titleSize > 10f) titleSize -= 0.5f
                val title = lines()
                // The banner is 44 points tall (151 to 195), so a title taller than 40 would not
                // fit inside it.
                require(title.height <= 40) { "Слишком длинный номер счёта" }
                canvas.drawRoundRect(LEFT, 151f, RIGHT, 195f, 6f, 6f, Paint().apply { color = blue })
                canvas.draw(title, LEFT + 8f, 151f + (44f - title.height) / 2f)
                canvas.draw(layout("Клиент: ${data.clientName}", 527f, false, 14f, navy, Layout.Alignment.ALIGN_OPPOSITE), LEFT, 202f)
                var y = tableTop(data)
                // Draws one table row by advancing x across the columns, then moves the shared y
                // down by the row height.
                fun cells(values: List<String>, height: Float, header: Boolean) {
                    var x = LEFT
                    values.forEachIndexed { i, value ->
                        canvas.drawRect(x, y, x + widths[i], y + height, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = .6f })
                        val text = layout(value, widths[i] - 8f, header)
                        canvas.draw(text, x + 4f, y + (height - text.height) / 2f)
                        x += widths[i]
                    }
                    y += height
                }
                cells(listOf("№", "Заказ-наряд", "Дата\nзавершения", "Пациент", "Услуги", "Сумма"), 38f, true)
                page.rows.forEach { cells(it.cells, it.height, false) }
                if (page.totals) {
                    // The total sums every order's remainingMinor, not just the rows on this page.
                    canvas.draw(layout("Общая стоимость: ${formatFinanceAmount(data.orders.sumOf { it.remainingMinor })}", 527f, true, 14f, align = Layout.Alignment.ALIGN_OPPOSITE), LEFT, y + 16f)
                    canvas.draw(layout("Подпись: ________________________", 260f, size = 12f, align = Layout.Alignment.ALIGN_OPPOSITE), 301f, y + 52f)
                }
                canvas.draw(layout("Страница ${index + 1} из ${pages.size}", 527f, size = 9f, color = navy), LEFT, 811f)
                document.finishPage(pdfPage)
            }
            // The file is written only once all pages are finished, and close() in finally runs
            // even if writing fails.
            file.parentFile?.mkdirs(); FileOutputStream(file).use(document::writeTo)
        } finally { document.close() }
    }
}
