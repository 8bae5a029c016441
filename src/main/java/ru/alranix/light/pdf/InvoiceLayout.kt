/*
 * Builds an invoice PDF that lists unpaid work orders and their remaining amounts. `pages` runs
 * first on a measuring page: it wraps each order's cell text and splits the rows across pages by
 * measured height. `write` then reuses that measuring page as page one and adds more pages as
 * needed. On each page it draws the header, title panel, client line, table and page counter, with
 * the totals on the last page. Both passes share `tableTop` and `widths`, so the measured heights
 * match what is drawn.
 */
package ru.alranix.light.pdf

import java.io.IOException
import ru.alranix.light.shared.InvoiceData
import ru.alranix.light.shared.financeDateLabel
import ru.alranix.light.shared.formatFinanceAmount

internal object InvoiceLayout {
    private const val BLUE = 0xFF337EBE.toInt()
    private const val BOTTOM = 754f
    private const val LEFT = 34f
    private const val NAVY = 0xFF0F253B.toInt()
    private const val RIGHT = 561f
    /**
     * Column widths in points; they sum to 527, the span from LEFT to RIGHT, and cell text wraps
     * at each width minus 8 for 4 points of padding per side.
     */
    private val widths = listOf(24f, 90f, 92f, 96f, 143f, 82f)

    // Days since 1970-01-01 for a proleptic Gregorian date.
    private fun epochDay(year: Int, month: Int, day: Int): Long {
        val y = year - if (month <= 2) 1 else 0
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        // Months are shifted so the year starts in March. For 1970-01-01: y=1969, era=4, yoe=369,
        // doy=306, doe=135080, and 4*146097+135080-719468=0.
        val doy = (153 * ((month + 9) % 12) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    // Completion date label, followed by how long ago it was relative to `today` (dd.MM.yyyy).
    private fun completion(date: String, today: String): String {
        if (date.isBlank()) return "Не завершён"
        val completed = financeDateLabel(date)
        // Reads `date` as yyyy-MM-dd in its first ten characters and `today` as dd.MM.yyyy; a
        // parse failure or a future date leaves just the plain label.
        val days = runCatching {
            val d = date.take(10)
            val from = epochDay(d.take(4).toInt(), d.substring(5, 7).toInt(), d.substring(8, 10).toInt())
            require(today.length == 10 && today[2] == '.' && today[5] == '.')
            val to = epochDay(today.substring(6).toInt(), today.substring(3, 5).toInt(), today.take(2).toInt())
            to - from
        }.getOrElse { return completed }
        val suffix = when {
            days == 0L -> "сегодня"
            days == 1L -> "вчера"
            days < 0L -> return completed
            else -> {
                // Russian plural agreement, with the 11 to 14 check first: 21 gives "день", 22
                // gives "дня", and 12 or 111 give "дней".
                val unit = when {
                    days % 100 in 11..14 -> "дней"
                    days % 10 == 1L -> "день"
                    days % 10 in 2..4L -> "дня"
                    else -> "дней"
                }
                "$days $unit назад"
            }
        }
        return "$completed\n($suffix)"
    }

    private fun block(page: PdfPage, value: String, width: Float, bold: Boolean = false, size: Float = 10f) =
        page.layout(value, width, size, bold)

    private fun tableTop(p: PdfPage, data: InvoiceData): Float {
        val client = block(p, "Клиент: ${data.clientName}", 527f, size = 14f)
        // The table starts below the client line, which `write` draws at y=202.
        return client.height + 208f
    }

    private fun pages(p: PdfPage, data: InvoiceData): List<Page> {
        // Fails with a user-facing message if there are no orders, if any order is already paid,
        // or if the client name leaves under 80 points for rows.
        require(data.orders.isNotEmpty()) { "Выберите наряды" }
        require(data.orders.all { it.remainingMinor > 0L }) { "В счёте есть оплаченный наряд" }
        val topStart = tableTop(p, data)
        val headerHeight = 38f
        val top = topStart + headerHeight
        require(top + 80f < BOTTOM) { "Слишком длинное название клиента" }
        val result = ArrayList<Page>()
        var rows = ArrayList<Row>()
        var y = top
        // The most 10-point lines one cell piece may hold so that a row fits on an otherwise empty
        // page. Longer cells are chunked and continue in extra rows, with shorter columns padded
        // by empty strings.
        val maxLines = ((BOTTOM - y - 12f) / block(p, "Тест", 100f).height).toInt().coerceAtLeast(1)
        data.orders.forEachIndexed { index, order ->
            val services = data.servicesByOrder[order.id].orEmpty().joinToString("\n") {
                "${it.name} — ${it.quantity} шт."
            }
            val cells = listOf(
                "${index + 1}",
                "№ ${order.number}\nот ${financeDateLabel(order.createdDate)}",
                completion(order.completedDate, data.date),
                order.patientName,
                services.ifBlank { "—" },
                formatFinanceAmount(order.remainingMinor)
            )
            val wrapped = cells.mapIndexed { column, value ->
                block(p, value, widths[column] - 8f).lines.chunked(maxLines) { it.joinToString("\n") }
            }
            repeat(wrapped.maxOf { it.size }) { line ->
                val pieces = wrapped.map { it.getOrElse(line) { "" } }
                // A row is at least 44 points tall; otherwise it takes the tallest piece plus 12
                // points of padding.
                val height = maxOf(44f, pieces.mapIndexed { i, v ->
                    block(p, v, widths[i] - 8f).height + 12f
                }.max())
                // A row that overflows starts a new page, unless the current page is still empty,
                // so only the final page can be rowless.
                if (y + height > BOTTOM && rows.isNotEmpty()) {
                    result.add(Page(rows))
                    rows = ArrayList()
                    y = top
                }
                rows.add(Row(pieces, height))
                y += height
            }
        }
        // Reserves 80 points for the total and signature; if they don't fit, they go on a final
        // page with no rows.
        if (y + 80f > BOTTOM) {
            result.add(Page(rows))
            rows = ArrayList()
        }
        result.add(Page(rows, totals = true))
        return result
    }

    @Throws(IOException::class)
    fun write(data: InvoiceData, fonts: PdfFonts, logo: PdfImage?): ByteArray {
        val doc = PdfDocument(fonts)
        val measure = doc.page()
        val pageData = pages(measure, data)
        val qr = WorkOrderLayout.vCardQr(data.company)
        pageData.forEachIndexed { index, pageContent ->
            val p = if (index == 0) measure else doc.page()
            WorkOrderLayout.header(p, data.company, logo, qr)
            val title = "Счёт на оплату${data.number.takeIf(String::isNotBlank)?.let { " № $it" }.orEmpty()} от ${data.date}"
            var titleSize = 17f
            var titleBlock = block(p, title, 511f, true, titleSize)
            // Shrinks the title by half a point until it fits on one line or reaches 10 points.
            while (titleBlock.lineCount > 1 && titleSize > 10f) {
                titleSize -= 0.5f
                titleBlock = block(p, title, 511f, true, titleSize)
            }
            require(titleBlock.height <= 40f) { "Слишком длинный номер счёта" }
            val panelY = 151f
            val panelH = 44f
            p.fillRoundRect(LEFT, panelY, RIGHT, panelY + panelH, 6f, BLUE)
            p.draw(titleBlock, 42f, panelY + (panelH - titleBlock.height) / 2f, 511f, 0xFFFFFFFF.toInt(), PdfAlign.Center)
            val client = block(p, "Клиент: ${data.clientName}", 527f, size = 14f)
            p.draw(client, LEFT, 202f, 527f, NAVY, PdfAlign.Right)
            var y = tableTop(p, data)
            // Draws a row at the running y, boxing each cell and centering its text vertically,
            // then moves y down by the row height.
            fun row(cells: List<String>, height: Float, header: Boolean = false) {
                var x = LEFT
                cells.forEachIndexed { column, value ->
                    p.strokeRect(x, y, x + widths[column], y + height, 0.6f, 0xFF000000.toInt())
                    val cell = block(p, value, widths[column] - 8f, header)
                    p.draw(cell, x + 4f, y + (height - cell.height) / 2f, widths[column] - 8f, 0xFF000000.toInt(), PdfAlign.Center)
                    x += widths[column]
                }
                y += height
            }
            row(listOf("№", "Заказ-наряд", "Дата\nзавершения", "Пациент", "Услуги", "Сумма"), 38f, true)
            pageContent.rows.forEach { row(it.cells, it.height) }
            if (pageContent.totals) {
                // Sum of the remaining amounts in minor units across all orders.
                val total = data.orders.sumOf { it.remainingMinor }
                p.draw(
                    block(p, "Общая стоимость: ${formatFinanceAmount(total)}", 527f, true, 14f),
                    LEFT,
                    y + 16f,
                    527f,
                    0xFF000000.toInt(),
                    PdfAlign.Right
                )
                // The signature sits 52 points below the table, inside the 80 points reserved by
                // `pages`.
                p.draw(
                    block(p, "Подпись: ________________________", 260f, size = 12f),
                    301f,
                    y + 52f,
                    260f,
                    0xFF000000.toInt(),
                    PdfAlign.Right
                )
            }
            p.draw(
                block(p, "Страница ${index + 1} из ${pageData.size}", 527f, size = 9f),
                LEFT,
                811f,
                527f,
                NAVY,
                PdfAlign.Center
            )
        }
        return doc.bytes("Счёт на оплату")
    }

    /**
     * Holds already-chunked cell texts and the height `pages` measured for them.
     */
    class Row(val cells: List<String>, val height: Float)
    class Page(val rows: List<Row>, val totals: Boolean = false)
}
