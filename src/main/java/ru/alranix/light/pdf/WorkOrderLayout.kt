/*
 * Turns a work order into PDF bytes, seven service lines per page. The first page carries the
 * company header with logo and a vCard QR code, the order fields, the tooth chart, the notes box
 * and the first items. Later pages carry only the remaining items. Only the page that ends the
 * list gets the grand total, the dates and the signature. Each page has a Canvas whose dy is added
 * to most baselines, so a step that raises dy moves everything drawn after it. In this code y
 * grows down the page.
 */
package ru.alranix.light.pdf

import java.io.IOException
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.WorkOrderPdfData
import ru.alranix.light.shared.WorkOrderPdfLine
import ru.alranix.light.shared.activeCurrencySymbol

internal object WorkOrderLayout {
    /**
     * LEFT and RIGHT bound a 527-point content width, which the item table widths add up to
     * exactly.
     */
    private const val LEFT = 34f
    private const val RIGHT = 561f
    private const val PAGE_HEIGHT = 842
    /**
     * Colours are packed ARGB ints; the -1 passed elsewhere is 0xFFFFFFFF, opaque white.
     */
    private const val NAVY = 0xFF10263B.toInt()
    private const val BLUE = 0xFF337FBF.toInt()
    private const val LINE = 0xFFB8C5D0.toInt()
    private const val MUTED = 0xFF687C8D.toInt()
    private const val STRIPE = 0xFFF6F8FA.toInt()
    private const val AMBER_DARK = 0xFFE79228.toInt()
    private const val BRIDGE = 0xFFFFD28A.toInt()

    @Throws(IOException::class)
    fun write(data: WorkOrderPdfData, fonts: PdfFonts, logo: PdfImage?): ByteArray {
        val document = PdfDocument(fonts)
        // The QR code is built once and only used on the first page; it is null when the company
        // has no contact data or encoding fails.
        val qr = vCardQr(data.company)
        val perPage = 7
        // Ceiling division, with an empty list still giving one page: 15 items give (15 + 6) / 7 =
        // 3 pages.
        val pageCount = if (data.items.isEmpty()) 1 else (data.items.size + perPage - 1) / perPage
        // For 15 items, page 1 draws items 7 until 14 and page 2 draws item 14 alone. firstPage
        // takes its seven items on its own, so that count and perPage must stay equal.
        repeat(pageCount) { page ->
            val c = Canvas(document.page())
            if (page == 0) firstPage(c, data, logo, qr, hasMorePages = pageCount > 1)
            else continuationPage(
                c,
                data,
                from = page * perPage,
                to = minOf(data.items.size, (page + 1) * perPage),
                pageNumber = page + 1
            )
        }
        return document.bytes("Заказ-наряд №${data.number}")
    }

    /**
     * Most coordinates here are base positions before dy. dy grows by 10, then 20, then 47, so a
     * field at 187 lands at 197 and the services band at 448 + 77 = 525.
     */
    private fun firstPage(
        c: Canvas,
        data: WorkOrderPdfData,
        logo: PdfImage?,
        qr: QrCode?,
        hasMorePages: Boolean
    ) {
        header(c.page, data.company, logo, qr)
        c.page.fillRoundRect(LEFT, 146f, RIGHT, 183f, 6f, BLUE)
        // The date suffix is added only when createdDate is not blank. The white title shrinks
        // from 18 to 11 points to fit the band less 20 points of padding.
        fit(c, text = "ЗАКАЗ-НАРЯД № ${data.number}${data.createdDate.takeIf { it.isNotBlank() }?.let { " от $it" } ?: ""}",
            x = 44f, baseline = 171f, width = RIGHT - LEFT - 20f, color = -1, bold = true, maxSize = 18f, minSize = 11f, align = PdfAlign.Center)
        c.dy += 10f

        field(c, "Клиника", data.clinicName, LEFT, 187f, 250f)
        field(c, "Пациент", data.patientName, 315f, 187f, 246f)
        field(c, "Доктор", data.doctorName, LEFT, 227f, 250f)
        field(c, "Цвет", data.shade, 315f, 227f, 246f)
        // Joins the shade note and a photo marker with a middle dot; when neither is present the
        // result is empty and captionValue shows a dash.
        val shadeExtra = listOfNotNull(
            data.shadeNote.takeIf { it.isNotBlank() },
            "есть фото".takeIf { data.hasPatientPhoto }
        ).joinToString(" · ")
        captionValue(c, "Комментарий к цвету", shadeExtra, 315f, 267f, 246f)
        c.dy += 20f

        // 297.5 is the midpoint of LEFT and RIGHT, so centred text sits in the middle of the
        // content width.
        c.page.text("ЗУБНАЯ ФОРМУЛА", 297.5f, 309f + c.dy, 13f, BLUE, bold = true, align = PdfAlign.Center)
        toothChart(c, data, top = 319f)
        text(c, "Примечание", LEFT, 405f, 13f, MUTED, bold = true)
        c.page.fillRoundRect(LEFT, 411f + c.dy, RIGHT, 485f + c.dy, 4f, -1)
        c.page.strokeRoundRect(LEFT, 411f + c.dy, RIGHT, 485f + c.dy, 4f, 0.8f, NAVY)
        // Only the first two wrapped lines of the notes are drawn, 17 points apart, inside the
        // fixed box.
        wrap(c.page, data.notes, 13f, false, RIGHT - LEFT - 18f).take(2).forEachIndexed { i, line ->
            c.page.text(line, LEFT + 9f, 428f + i * 17f + c.dy, 13f, NAVY)
        }
        c.dy += 47f

        c.page.fillRoundRect(LEFT, 448f + c.dy, RIGHT, 470f + c.dy, 5f, BLUE)
        c.page.text("УСЛУГИ И СТОИМОСТЬ", 297.5f, 465f + c.dy, 14f, -1, bold = true, align = PdfAlign.Center)
        // tableBottom comes back without dy, and fit adds dy again: seven rows end at 476 + 22 + 7
        // × 22 = 652, drawn at 729.
        val tableBottom = itemsTable(c, data.items.take(7), top = 476f, firstIndex = 0)
        if (hasMorePages) {
            fit(c, "Продолжение на следующей странице", LEFT, tableBottom + 17f, RIGHT - LEFT, MUTED, false, 9f, 8f, PdfAlign.Center)
        } else {
            totalAndFooter(c, data, top = tableBottom + 24f)
        }
    }

    fun header(
        page: PdfPage,
        company: CompanyProfile,
        logo: PdfImage?,
        qr: QrCode?
    ) {
        // The navy rule at 24 and the blue rule at 134 frame the header band; the logo and QR
        // boxes span 30 to 123.
        page.line(LEFT, 24f, RIGHT, 24f, 1f, NAVY)
        val logoLeft = LEFT
        val logoWidth = if (logo == null) 0f else 98f
        val logoHeight = 93f
        if (logo != null) {
            // The logo is scaled to fit a 98 × 93 box with its aspect ratio kept. A 200 × 100
            // image scales by 0.49 to 98 × 49 and is centred at y 76.5.
            val scale = minOf(logoWidth / logo.width, logoHeight / logo.height)
            val w = logo.width * scale
            val h = logo.height * scale
            val cx = logoLeft + logoWidth / 2f
            val cy = 30f + logoHeight / 2f
            page.image(logo, cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        }
        val qrSize = if (qr == null) 0f else 93f
        if (qr != null) page.qr(qr, RIGHT - qrSize, 30f, qrSize, 0xFF000000.toInt())
        val textX = if (logo == null) logoLeft else logoLeft + logoWidth + 12f
        // The if-expression's else branch is qrSize + 12, so with both logo and QR the text column
        // starts at 144 and is 561 − 144 − 105 = 312 wide.
        val textWidth = RIGHT - textX - if (qr == null) 0f else qrSize + 12f
        // Every header line is centred on the middle of the text column.
        headerLines(page, company, textWidth).forEach { line ->
            page.text(line.text, textX + textWidth / 2f, line.baseline, line.size, line.color,
                bold = line.bold, align = PdfAlign.Center)
        }
        page.line(LEFT, 134f, RIGHT, 134f, 1f, BLUE)
    }

    private fun headerLines(
        page: PdfPage,
        company: CompanyProfile,
        width: Float
    ): List<HeaderLine> {
        // A blank laboratory name falls back to a fixed title, so the heading is never empty.
        val title = company.laboratoryName.ifBlank { "Зуботехническая лаборатория" }
        val contact = listOf<String?>(
            company.address.takeIf { it.isNotBlank() }?.let { "Адрес: $it" },
            company.phone.takeIf { it.isNotBlank() }?.let { "Телефон: $it" }
        ).filterNotNull().joinToString("     ")
        val contactTwo = listOf<String?>(
            company.email.takeIf { it.isNotBlank() }?.let { "Email: $it" },
            company.website.takeIf { it.isNotBlank() }?.let { "Сайт: $it" }
        ).filterNotNull().joinToString("     ")
        val slogan = company.slogan.takeIf { it.isNotBlank() }
            ?.let { headerLine(page, width, it, 65f, 11f, 7f, MUTED) }
        val heading = buildList {
            add(headerLine(page, width, title, 49f, 18f, 11f, NAVY, bold = true))
            if (slogan != null) add(slogan)
        }
        if (contact.isBlank() && contactTwo.isBlank()) return headerCentered(heading, page)

        // Contact lines get provisional baselines 0 and 14; only the gap between them matters,
        // because the whole block is shifted next.
        val contactLines = listOf(contact, contactTwo)
            .filter { it.isNotBlank() }
            .mapIndexed { index, text -> headerLine(page, width, text, 14f * index, 10f, 7.5f, NAVY) }
        // Нижний край блока контактов ставится на линию 123.
        val last = contactLines.maxOf { page.headerBottom(it) }
        // The heading is centred on the logo's middle. The contact block is moved so that its
        // lowest descent lands on 123, 11 points above the blue rule.
        return headerCentered(heading, page) + contactLines.map {
            HeaderLine(it.text, it.baseline + 123f - last, it.size, it.color, it.bold)
        }
    }

    private fun headerLine(
        page: PdfPage,
        width: Float,
        text: String,
        baseline: Float,
        maxSize: Float,
        minSize: Float,
        color: Int,
        bold: Boolean = false
    ): HeaderLine {
        // The size shrinks from maxSize in half-point steps until the text fits the column or
        // minSize is reached.
        val size = fittedSize(page, text, width, maxSize, minSize, bold)
        return HeaderLine(text, baseline, size, color, bold)
    }

    /**
     * The top subtracts the ascent because y grows downward; the bottom adds the descent.
     */
    private fun PdfPage.headerTop(line: HeaderLine): Float = line.baseline - ascent(line.size, line.bold)
    private fun PdfPage.headerBottom(line: HeaderLine): Float = line.baseline + descent(line.size, line.bold)

    private fun headerCentered(heading: List<HeaderLine>, page: PdfPage): List<HeaderLine> {
        // 76.5 is 30 + 93 / 2, the vertical middle of the logo and QR boxes, so the heading's ink
        // box is centred level with them.
        val target = 76.5f
        val top = heading.minOf { page.headerTop(it) }
        val bottom = heading.maxOf { page.headerBottom(it) }
        val offset = target - (top + bottom) / 2f
        return heading.map { HeaderLine(it.text, it.baseline + offset, it.size, it.color, it.bold) }
    }

    /**
     * A fresh Canvas has dy 0, so these positions are absolute. There is no header, and the page
     * number is printed only on continuation pages.
     */
    private fun continuationPage(c: Canvas, data: WorkOrderPdfData, from: Int, to: Int, pageNumber: Int) {
        c.page.line(LEFT, 28f, RIGHT, 28f, 1f, NAVY)
        text(c, "ЗАКАЗ-НАРЯД № ${data.number} — продолжение", LEFT, 57f, 16f, NAVY, bold = true)
        val bottom = itemsTable(c, data.items.subList(from, to), top = 82f, firstIndex = from)
        // The note appears while items remain after this slice; the last page gets the total and
        // footer instead.
        if (to < data.items.size) {
            fit(c, "Продолжение на следующей странице", LEFT, bottom + 18f, RIGHT - LEFT, MUTED, false, 9f, 8f, PdfAlign.Center)
        } else totalAndFooter(c, data, top = bottom + 24f)
        fit(c, "Страница $pageNumber", LEFT, 822f, RIGHT - LEFT, MUTED, false, 8f, 8f, PdfAlign.Right)
    }

    private fun itemsTable(c: Canvas, items: List<WorkOrderPdfLine>, top: Float, firstIndex: Int): Float {
        // The widths add up to 527, exactly the distance from LEFT to RIGHT.
        val widths = floatArrayOf(34f, 278f, 82f, 55f, 78f)
        val labels = listOf("№", "Услуги", "Цена", "Кол-во", "Сумма")
        val tableWidth = widths.sum()
        val p = c.page
        p.fillRoundRect(LEFT, top + c.dy, LEFT + tableWidth, top + 22f + c.dy, 3f, -1)
        p.line(LEFT, top + 22f + c.dy, LEFT + tableWidth, top + 22f + c.dy, 1f, NAVY)
        var x = LEFT
        // Number and service name columns are left-aligned; price, quantity and sum are centred,
        // each with 2 points of padding on either side.
        labels.forEachIndexed { i, label ->
            fit(
                c,
                label,
                x + 2f,
                top + 16f,
                widths[i] - 4f,
                NAVY,
                true,
                13f,
                7f,
                if (i < 2) PdfAlign.Left else PdfAlign.Center
            )
            x += widths[i]
        }
        var y = top + 22f
        items.forEachIndexed { offset, item ->
            val h = 22f
            // Stripes alternate by position on this page, so every page's first row is white.
            p.fillRect(LEFT, y + c.dy, LEFT + tableWidth, y + h + c.dy, if (offset % 2 == 0) -1 else STRIPE)
            p.strokeRect(LEFT, y + c.dy, LEFT + tableWidth, y + h + c.dy, 0.45f, NAVY)
            x = LEFT
            // Numbering continues from firstIndex, so the first row of the second page shows 8.
            // The row sum is unit price times quantity in minor units.
            listOf(
                (firstIndex + offset + 1).toString(),
                item.name,
                money(item.unitPriceMinor),
                item.quantity.toString(),
                money(item.unitPriceMinor * item.quantity)
            ).forEachIndexed { i, value ->
                fit(
                    c,
                    value,
                    x + 4f,
                    y + 15f,
                    widths[i] - 8f,
                    NAVY,
                    false,
                    13f,
                    7f,
                    if (i < 2) PdfAlign.Left else PdfAlign.Center
                )
                x += widths[i]
            }
            y += h
        }
        // The returned bottom does not include dy; callers pass it to fit, which adds dy back.
        return y
    }

    private fun totalAndFooter(c: Canvas, data: WorkOrderPdfData, top: Float) {
        // The total covers every item in the order, not just the ones on this page.
        val total = data.items.sumOf { it.unitPriceMinor * it.quantity }
        fit(
            c,
            "Общая стоимость",
            300f,
            top,
            130f,
            NAVY,
            true,
            14f,
            10f,
            PdfAlign.Right
        )
        fit(
            c,
            money(total),
            438f,
            top,
            123f,
            NAVY,
            true,
            14f,
            10f,
            PdfAlign.Right
        )
        c.page.line(LEFT, top + 16f + c.dy, RIGHT, top + 16f + c.dy, 1f, NAVY)
        // Blank due or completion dates print as a dash.
        fit(c, "Дата сдачи", LEFT + 6f, top + 50f, 90f, NAVY, true, 12f, 10f)
        fit(c, data.dueDate.ifBlank { "—" }, 134f, top + 50f, 150f, NAVY, false, 12f, 10f)
        fit(c, "Дата завершения", LEFT + 6f, top + 78f, 90f, NAVY, true, 12f, 10f)
        fit(c, data.completedDate.ifBlank { "—" }, 134f, top + 78f, 150f, NAVY, false, 12f, 10f)
        fit(
            c,
            "Подпись: __________________________",
            330f,
            top + 50f,
            231f,
            NAVY,
            false,
            10f,
            8f,
            PdfAlign.Right
        )
    }

    private fun toothChart(c: Canvas, data: WorkOrderPdfData, top: Float) {
        // Each row holds 16 tooth numbers. Each cell is (527 − 15 × 3) / 16 = 30.125 wide, with a
        // 3-point gap.
        val rows = listOf(
            listOf("18", "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "28"),
            listOf("48", "47", "46", "45", "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37", "38")
        )
        val p = c.page
        rows.forEachIndexed { row, numbers ->
            val y = top + row * 31f + c.dy
            val gap = 3f
            val width = (RIGHT - LEFT - gap * (numbers.size - 1)) / numbers.size
            // A pair is drawn as an amber bar from the lower to the higher index, and only when
            // both numbers are in this row; pairs that span the two rows draw nothing.
            data.bridges.forEach { (first, second) ->
                val firstIndex = numbers.indexOf(first)
                val secondIndex = numbers.indexOf(second)
                if (firstIndex >= 0 && secondIndex >= 0) {
                    p.fillRoundRect(LEFT + minOf(firstIndex, secondIndex) * (width + gap), y, LEFT + maxOf(firstIndex, secondIndex) * (width + gap) + width, y + 3f, 1.5f, AMBER_DARK)
                }
            }
            // Без явных пар мостов скобка рисуется над каждой непрерывной серией зубов моста.
            if (data.bridges.isEmpty()) {
                // A run opens at the first bridge tooth and closes when the next number is not a
                // bridge tooth or the row ends. For bridge teeth 14, 13 and 12 (indices 4 to 6),
                // the bar runs from x 166.5 to 262.875.
                var bridgeStart: Int? = null
                numbers.forEachIndexed { index, number ->
                    if (number in data.bridgeTeeth && bridgeStart == null) bridgeStart = index
                    val closes = bridgeStart != null && (index == numbers.lastIndex || numbers[index + 1] !in data.bridgeTeeth)
                    if (closes) {
                        p.fillRoundRect(LEFT + bridgeStart!! * (width + gap), y, LEFT + index * (width + gap) + width, y + 3f, 1.5f, AMBER_DARK)
                        bridgeStart = null
                    }
                }
            }
            // Bars occupy y to y + 3 and cells start at y + 4, so the bars sit just above the
            // cells they join.
            numbers.forEachIndexed { i, number ->
                val x = LEFT + i * (width + gap)
                val selected = data.selectedTeeth.contains(number)
                val bridge = data.bridgeTeeth.contains(number)
                // Bridge colour wins over selection; the label turns white only on a navy cell,
                // for contrast.
                p.fillRoundRect(x, y + 4f, x + width, y + 29f, 3f, if (bridge) BRIDGE else if (selected) NAVY else -1)
                p.strokeRoundRect(x, y + 4f, x + width, y + 29f, 3f, 0.7f, NAVY)
                // fitAt is used because y already includes dy; fit would add it a second time.
                fitAt(p, number, x + 1f, y + 20f, width - 2f, if (selected && !bridge) -1 else NAVY, true, 8f, 6f, PdfAlign.Center)
            }
        }
    }

    /**
     * The label is drawn at y, the value (a dash when blank) is shrunk from 13 to 8 points at y +
     * 19, and the underline is drawn at y + 23.
     */
    private fun field(c: Canvas, label: String, value: String, x: Float, y: Float, width: Float) {
        text(c, label, x, y, 9f, MUTED, true)
        fit(c, value.ifBlank { "—" }, x, y + 19f, width, NAVY, false, 13f, 8f)
        c.page.line(x, y + 23f + c.dy, x + width, y + 23f + c.dy, 1f, LINE)
    }

    // Значение занимает не больше двух строк: кегль уменьшается с 10 до 7, пока текст не уложится.
    private fun captionValue(c: Canvas, label: String, value: String, x: Float, y: Float, width: Float) {
        text(c, label, x, y, 9f, MUTED, bold = true)
        if (value.isBlank()) {
            text(c, "—", x, y + 19f, 13f, NAVY)
            c.page.line(x, y + 23f + c.dy, x + width, y + 23f + c.dy, 1f, LINE)
            return
        }
        var size = 10f
        var lines = wrap(c.page, value, size, false, width)
        // At 7 points the loop stops even if there are still more than two lines; take(2) below
        // then drops the rest.
        while (lines.size > 2 && size > 7f) {
            size -= 0.5f
            lines = wrap(c.page, value, size, false, width)
        }
        // A value that wraps to one line is redrawn through fit, which may size it back up to 13
        // points, like an ordinary field.
        if (lines.size <= 1) {
            fit(c, lines.firstOrNull().orEmpty(), x, y + 19f, width, NAVY, false, 13f, 8f)
            c.page.line(x, y + 23f + c.dy, x + width, y + 23f + c.dy, 1f, LINE)
            return
        }
        // Two lines go at y + 14 and y + 25, so the underline moves down to y + 29.
        lines.take(2).forEachIndexed { i, line ->
            fit(c, line, x, y + 14f + i * 11f, width, NAVY, false, size, 7f)
        }
        c.page.line(x, y + 29f + c.dy, x + width, y + 29f + c.dy, 1f, LINE)
    }

    private fun text(c: Canvas, text: String, x: Float, baseline: Float, size: Float, color: Int, bold: Boolean = false) {
        // Blank text is skipped, so empty optional values leave no trace.
        if (text.isBlank()) return
        c.page.text(text, x, baseline + c.dy, size, color, bold)
    }

    private fun fit(
        c: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        color: Int,
        bold: Boolean = false,
        maxSize: Float,
        minSize: Float,
        align: PdfAlign = PdfAlign.Left
    ) {
        // This is the only step that adds dy here; fitAt takes an absolute baseline.
        fitAt(c.page, text, x, baseline + c.dy, width, color, bold, maxSize, minSize, align)
    }

    private fun fitAt(
        p: PdfPage,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        color: Int,
        bold: Boolean = false,
        maxSize: Float,
        minSize: Float,
        align: PdfAlign = PdfAlign.Left
    ) {
        if (text.isBlank()) return
        val size = fittedSize(p, text, width, maxSize, minSize, bold)
        // x is moved to the point the alignment refers to: the box centre for Center, the right
        // edge for Right.
        val drawX = when (align) {
            PdfAlign.Center -> x + width / 2f
            PdfAlign.Right -> x + width
            else -> x
        }
        p.text(text, drawX, baseline, size, color, bold, align)
    }

    private fun fittedSize(p: PdfPage, text: String, width: Float, maxSize: Float, minSize: Float, bold: Boolean): Float {
        var size = maxSize
        // With 13 and 8 the loop tries at most ten sizes. The result stops at minSize even when
        // the text is still too wide.
        while (size > minSize && p.measure(text, size, bold) > width) size -= 0.5f
        return size
    }

    private fun wrap(p: PdfPage, text: String, size: Float, bold: Boolean, maxWidth: Float): List<String> {
        val result = mutableListOf<String>()
        // Each input line is wrapped on its own and whitespace runs are collapsed. Empty lines add
        // nothing, and a single word wider than maxWidth still gets its own line.
        text.lines().forEach { paragraph ->
            var line = ""
            paragraph.split(Regex("\\s+")).filter(String::isNotBlank).forEach { word ->
                val candidate = if (line.isBlank()) word else "$line $word"
                if (line.isBlank() || p.measure(candidate, size, bold) <= maxWidth) line = candidate
                else {
                    result += line
                    line = word
                }
            }
            if (line.isNotBlank()) result += line
        }
        return result
    }

    private fun money(minor: Long): String {
        val absolute = if (minor < 0) -minor else minor
        // Thousands are grouped by reversing the digits, chunking by three and reversing back:
        // 123456789 gives 1 234 567 and a fraction of 89.
        val integer = (absolute / 100).toString().reversed().chunked(3).joinToString(" ").reversed()
        val fraction = (absolute % 100).toString().padStart(2, '0')
        // A negative amount gets a Unicode minus sign. trimEnd removes the trailing space when the
        // currency symbol is blank.
        return "${if (minor < 0) "−" else ""}$integer,$fraction ${activeCurrencySymbol()}".trimEnd()
    }

    fun vCardQr(company: CompanyProfile): QrCode? {
        // Any exception from building or encoding the QR code becomes null; the early return exits
        // vCardQr itself, because runCatching is inline.
        return runCatching {
            // Визитка vCard 3.0 с контактами лаборатории.
            val organization = company.laboratoryName.trim()
            val profileFields = listOf(organization, company.phone, company.address, company.email, company.website)
            if (profileFields.all(String::isBlank)) return null
            val lines = buildList {
                add("BEGIN:VCARD")
                add("VERSION:3.0")
                // The name property is left empty and FN falls back to a generic name, so a card
                // without an organization still has a display name.
                add("N:;;;;")
                add("FN:${escape(organization.ifBlank { "Лаборатория" })}")
                if (organization.isNotBlank()) add("ORG:${escape(organization)}")
                company.phone.trim().takeIf(String::isNotBlank)?.let { add("TEL;TYPE=WORK,VOICE:${escape(it)}") }
                // The address goes whole into the street slot of ADR, the third of the seven
                // components.
                company.address.trim().takeIf(String::isNotBlank)?.let { add("ADR;TYPE=WORK:;;${escape(it)};;;;") }
                company.email.trim().takeIf(String::isNotBlank)?.let { add("EMAIL;TYPE=INTERNET:${escape(it)}") }
                company.website.trim().takeIf(String::isNotBlank)?.let { add("URL:${escape(it)}") }
                add("END:VCARD")
            }.joinToString("\r\n")
            QrCode.encode(lines)
        }.getOrNull()
    }

    /**
     * Backslashes are escaped first so that later escapes are not doubled. CRLF is replaced before
     * a lone CR or LF, so one break becomes one \n.
     */
    private fun escape(v: String) = v.replace("\\", "\\\\").replace("\r\n", "\\n")
        .replace("\r", "\\n").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,")

    /**
     * One Canvas per page; dy is the running vertical shift that text, fit, field and the table
     * add to their baselines.
     */
    class Canvas(val page: PdfPage) {
        var dy: Float = 0f
    }

    /**
     * One header text line with its already fitted size and final baseline.
     */
    private class HeaderLine(val text: String, val baseline: Float, val size: Float, val color: Int, val bold: Boolean)
}
