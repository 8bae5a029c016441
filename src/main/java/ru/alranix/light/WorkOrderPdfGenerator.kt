/*
 * Renders a dental work order as a multi-page A4 PDF file through Android's PdfDocument and
 * Canvas, with a company header, shade and tooth-chart sections, a services table and totals.
 * write decodes the logo and builds the vCard QR bitmap once, splits the service lines into pages
 * of seven, draws page one with drawFirstPage and each later page with drawContinuationPage, then
 * writes the file. All text goes through paint, drawFit and fittedPaint, which shrink a font in
 * half-point steps until the text fits a given width. companyHeaderLines and drawCompanyHeader are
 * internal, so other code in the module can reuse the header layout; drawCompanyHeader decodes and
 * recycles its own bitmaps.
 */
package ru.alranix.light

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import ru.alranix.light.shared.CompanyProfile
import ru.alranix.light.shared.WorkOrderPdfData
import ru.alranix.light.shared.WorkOrderPdfLine

internal object WorkOrderPdfGenerator {
    /**
     * Page size in points (A4); LEFT and RIGHT bound a 527-point content width that many
     * hard-coded widths below assume.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val LEFT = 34f
    private const val RIGHT = 561f
    private val NAVY = Color.rgb(16, 38, 59)
    private val BLUE = Color.rgb(51, 127, 191)
    private val MUTED = Color.rgb(104, 124, 141)
    private val MINT = Color.rgb(234, 245, 243)
    private val BRIDGE = Color.rgb(255, 210, 138)
    private val AMBER_DARK = Color.rgb(231, 146, 40)

    /**
     * Throws if the file cannot be written, but the finally block still recycles both bitmaps and
     * closes the document.
     */
    fun write(data: WorkOrderPdfData, destination: File) {
        val document = PdfDocument()
        val logo = decodeLogo(data.company.logoBase64)
        val qr = createVCardQr(data.company)
        try {
            // Ceiling division by seven: 14 items give 20 / 7 = 2 pages, 15 give 21 / 7 = 3, and
            // an empty list still yields one page.
            val totalPages = if (data.items.isEmpty()) 1 else (data.items.size + 6) / 7
            for (pageIndex in 0 until totalPages) {
                val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageIndex + 1).create()
                val page = document.startPage(pageInfo)
                if (pageIndex == 0) {
                    drawFirstPage(page.canvas, data, logo, qr, totalPages > 1)
                } else {
                    drawContinuationPage(
                        canvas = page.canvas,
                        data = data,
                        fromIndex = pageIndex * 7,
                        toIndex = min(data.items.size, (pageIndex + 1) * 7),
                        pageNumber = pageIndex + 1,
                    )
                }
                document.finishPage(page)
            }
            // Missing parent folders are created first, otherwise opening the stream would fail; a
            // file with no parent skips this.
            destination.parentFile?.mkdirs()
            FileOutputStream(destination).use { document.writeTo(it) }
        } finally {
            logo?.recycle()
            qr?.recycle()
            document.close()
        }
    }

    private fun drawFirstPage(canvas: Canvas, data: WorkOrderPdfData, logo: Bitmap?, qr: Bitmap?, hasContinuation: Boolean) {
        drawHeader(canvas, data.company, logo, qr)

        // Work-order title
        canvas.drawRoundRect(RectF(LEFT, 146f, RIGHT, 183f), 6f, 6f, paint(BLUE))
        // A blank createdDate drops the whole " от …" suffix, leaving only the number.
        val title = "ЗАКАЗ-НАРЯД № ${data.number}${data.createdDate.takeIf { it.isNotBlank() }?.let { " от $it" }.orEmpty()}"
        drawFit(canvas, title, 44f, 171f, 507f, 20f, Color.WHITE, bold = true, maxSize = 18f, minSize = 11f, align = Paint.Align.CENTER)

        // The sections below are shifted down by nested translations that stay in effect until the final restores.
        canvas.save()
        // The three translations add up: fields move down 10, the tooth chart and notes 30, and
        // the services section 77, so the table's top of 476 lands at 553 on the page.
        canvas.translate(0f, 10f)
        drawField(canvas, "Клиника", data.clinicName, LEFT, 187f, 250f)
        drawField(canvas, "Пациент", data.patientName, LEFT + 281f, 187f, 246f)
        drawField(canvas, "Доктор", data.doctorName, LEFT, 227f, 250f)
        drawField(canvas, "Цвет", data.shade, LEFT + 281f, 227f, 246f)
        val shadeComment = listOfNotNull(
            data.shadeNote.takeIf { it.isNotBlank() },
            "есть фото".takeIf { data.hasPatientPhoto },
        ).joinToString(" · ")
        drawCaptionValue(canvas, "Комментарий к цвету", shadeComment, LEFT + 281f, 267f, 246f)

        canvas.save()
        canvas.translate(0f, 20f)
        drawCentered(canvas, "ЗУБНАЯ ФОРМУЛА", PAGE_WIDTH / 2f, 309f, 13f, BLUE, bold = true)
        drawToothChart(canvas, data, 319f)

        drawText(canvas, "Примечание", LEFT, 405f, 13f, MUTED, bold = true)
        canvas.drawRoundRect(RectF(LEFT, 411f, RIGHT, 485f), 4f, 4f, paint(Color.WHITE, stroke = true, strokeWidth = 0.8f, strokeColor = NAVY))
        // Notes are wrapped to 509, the box width minus 9 points of padding on each side, and any
        // lines past the second are not drawn.
        wrapText(data.notes, paint(NAVY, 13f), 509f).take(2).forEachIndexed { index, line ->
            canvas.drawText(line, LEFT + 9f, 428f + index * 17f, paint(NAVY, 13f))
        }

        canvas.save()
        canvas.translate(0f, 47f)
        drawCentered(canvas, "УСЛУГИ И СТОИМОСТЬ", PAGE_WIDTH / 2f, 465f, 14f, BLUE, bold = true)
        // Page one holds at most the first seven items, matching the page count in write.
        val tableBottom = drawItemsTable(canvas, data.items.take(7), top = 476f, firstIndex = 0)
        // Only the last page draws the total and signature footer; otherwise a continuation note
        // sits under the table.
        if (hasContinuation) {
            drawFit(canvas, "Продолжение на следующей странице", LEFT, tableBottom + 17f, 527f, 12f, MUTED, maxSize = 9f, minSize = 8f, align = Paint.Align.CENTER)
        } else {
            drawTotalAndFooter(canvas, data, tableBottom + 24f)
        }
        // One restore for each of the three saves above, undoing the 47, 20 and 10 point shifts.
        canvas.restore()
        canvas.restore()
        canvas.restore()
    }

    /** Draws the shared company header (logo, company details and vCard QR code). */
    internal fun drawCompanyHeader(canvas: Canvas, company: CompanyProfile) {
        // Bitmaps are created and recycled within this call, so nothing is held between calls.
        val logo = decodeLogo(company.logoBase64)
        val qr = createVCardQr(company)
        try {
            drawHeader(canvas, company, logo, qr)
        } finally {
            logo?.recycle()
            qr?.recycle()
        }
    }

    private fun drawHeader(canvas: Canvas, company: CompanyProfile, logo: Bitmap?, qr: Bitmap?) {
        val headerBottom = 134f
        canvas.drawColor(Color.WHITE)
        canvas.drawLine(LEFT, 24f, RIGHT, 24f, paint(NAVY, strokeWidth = 1f))
        var left = LEFT
        logo?.let {
            val logoBounds = RectF(LEFT, 30f, LEFT + 98f, headerBottom - 11f)
            // Scales uniformly by the tighter ratio to keep the aspect: a 200×100 logo in the
            // 98×93 box gets min(0.49, 0.93) = 0.49 and is drawn 98×49, centred.
            val scale = min(logoBounds.width() / it.width, logoBounds.height() / it.height)
            val width = it.width * scale
            val height = it.height * scale
            canvas.drawBitmap(it, null, RectF(logoBounds.centerX() - width / 2f, logoBounds.centerY() - height / 2f, logoBounds.centerX() + width / 2f, logoBounds.centerY() + height / 2f), paint(Color.WHITE))
            left += 110f
        }
        qr?.let {
            val qrSize = 93f
            canvas.drawBitmap(it, null, RectF(RIGHT - qrSize, 30f, RIGHT, 30f + qrSize), paint(Color.WHITE))
        }
        // The text block spans what is left between logo and QR: with no logo and a QR code it is
        // 561 − 34 − 105 = 422 points wide.
        val centerWidth = RIGHT - left - if (qr == null) 0f else 105f
        val centerX = left + centerWidth / 2f

        // Each line's paint already carries centre alignment and its fitted size, so it is drawn
        // at the block's centre x.
        companyHeaderLines(company, centerWidth).forEach { line ->
            canvas.drawText(line.text, centerX, line.baseline, line.style)
        }
        canvas.drawLine(LEFT, headerBottom, RIGHT, headerBottom, paint(BLUE, strokeWidth = 1.3f))
    }

    /** Lays out the shared header as absolute baselines. */
    internal fun companyHeaderLines(company: CompanyProfile, width: Float): List<CompanyHeaderLine> {
        // A blank laboratory name falls back to a default Russian heading.
        val lab = company.laboratoryName.ifBlank { "Зуботехническая лаборатория" }
        // Two rows at most: address with phone, and email with website, joined by five spaces; a
        // row whose fields are all blank becomes an empty string.
        val contactRows = listOf(
            listOfNotNull(
                company.address.takeIf { it.isNotBlank() }?.let { "Адрес: $it" },
                company.phone.takeIf { it.isNotBlank() }?.let { "Телефон: $it" },
            ).joinToString("     "),
            listOfNotNull(
                company.email.takeIf { it.isNotBlank() }?.let { "Email: $it" },
                company.website.takeIf { it.isNotBlank() }?.let { "Сайт: $it" },
            ).joinToString("     "),
        )

        // Fits the text to the block width between maxSize and minSize, so long names shrink
        // rather than wrap.
        fun line(text: String, baseline: Float, maxSize: Float, minSize: Float, color: Int, bold: Boolean = false): CompanyHeaderLine =
            CompanyHeaderLine(text, baseline, fittedPaint(text, width, maxSize, minSize, color, bold).apply { textAlign = Paint.Align.CENTER })

        // The laboratory name/slogan block is centred on its measured text bounds around y = 76.5.
        fun centeredHeading(heading: List<CompanyHeaderLine>): List<CompanyHeaderLine> {
            // Measures the block from the highest ascent to the lowest descent, then shifts every
            // line by the same amount so its midpoint falls on 76.5.
            val titleTop = heading.minOf { it.baseline + it.style.fontMetrics.ascent }
            val titleBottom = heading.maxOf { it.baseline + it.style.fontMetrics.descent }
            val shift = 76.5f - (titleTop + titleBottom) / 2f
            return heading.map { it.copy(baseline = it.baseline + shift) }
        }

        val heading = buildList {
            add(line(lab, 49f, 18f, 11f, NAVY, bold = true))
            // The slogan line exists only when the slogan is not blank; the centring then covers
            // one or two lines.
            company.slogan.takeIf { it.isNotBlank() }?.let { add(line(it, 65f, 11f, 7f, MUTED)) }
        }

        if (contactRows.any { it.isNotBlank() }) {
            // Blank rows are dropped first, so a single row gets index 0; baselines start at 0 and
            // 14 and are shifted into place below.
            val contactLines = contactRows.filter { it.isNotBlank() }.mapIndexed { index, text -> line(text, 14f * index, 10f, 7.5f, NAVY) }
            // Contact rows are aligned so that their lowest descent sits at y = 123.
            val contactBottom = contactLines.maxOf { it.baseline + it.style.fontMetrics.descent }
            // The shift puts the lowest descent of the contact rows at 123, just above the rule
            // drawn at 134.
            return centeredHeading(heading) + contactLines.map { it.copy(baseline = it.baseline + 123f - contactBottom) }
        }
        // With no contact details the header holds only the centred name and slogan.
        return centeredHeading(heading)
    }

    private fun drawContinuationPage(canvas: Canvas, data: WorkOrderPdfData, fromIndex: Int, toIndex: Int, pageNumber: Int) {
        canvas.drawColor(Color.WHITE)
        canvas.drawLine(LEFT, 28f, RIGHT, 28f, paint(NAVY, strokeWidth = 1f))
        // Continuation pages get a smaller header with no logo or QR code.
        drawText(canvas, "ЗАКАЗ-НАРЯД № ${data.number} — продолжение", LEFT, 45f + 12f, 16f, NAVY, bold = true)
        // The table is given the global start index so row numbers keep counting, e.g. page two
        // starts at 8.
        val tableBottom = drawItemsTable(canvas, data.items.subList(fromIndex, toIndex), top = 70f + 12f, firstIndex = fromIndex)
        // Page breaks follow the item index, so only the page whose slice reaches the end of the
        // list gets the total.
        if (toIndex < data.items.size) {
            drawFit(canvas, "Продолжение на следующей странице", LEFT, tableBottom + 18f, 527f, 12f, MUTED, maxSize = 9f, minSize = 8f, align = Paint.Align.CENTER)
        } else {
            drawTotalAndFooter(canvas, data, tableBottom + 24f)
        }
        // Only continuation pages print a page number, right-aligned near the bottom edge.
        drawFit(canvas, "Страница $pageNumber", LEFT, PAGE_HEIGHT - 20f, 527f, 10f, MUTED, maxSize = 8f, minSize = 8f, align = Paint.Align.RIGHT)
    }

    /**
     * Returns the y just below the last row, top + 22 × (rows + 1); for seven rows that is top +
     * 176.
     */
    private fun drawItemsTable(canvas: Canvas, items: List<WorkOrderPdfLine>, top: Float, firstIndex: Int): Float {
        // Column widths add up to 527, the full content width.
        val columnWidths = floatArrayOf(34f, 278f, 82f, 55f, 78f)
        val headers = listOf("№", "Услуги", "Цена", "Кол-во", "Сумма")
        val rowHeight = 22f
        val tableWidth = columnWidths.sum()
        var x = LEFT
        canvas.drawRoundRect(RectF(LEFT, top, LEFT + tableWidth, top + rowHeight), 3f, 3f, paint(Color.WHITE))
        canvas.drawLine(LEFT, top + rowHeight, LEFT + tableWidth, top + rowHeight, paint(NAVY, strokeWidth = 0.65f))
        headers.forEachIndexed { index, header ->
            drawFit(canvas, header, x + 2f, top + 16f, columnWidths[index] - 4f, 16f, NAVY, bold = true, maxSize = 13f, minSize = 7f, align = if (index < 2) Paint.Align.LEFT else Paint.Align.CENTER)
            x += columnWidths[index]
        }
        var y = top + rowHeight
        items.forEachIndexed { localIndex, item ->
            val background = if (localIndex % 2 == 0) Color.WHITE else 0xFFF6F8FA.toInt()
            // Fill first, then the outline over it, so the border is not hidden.
            canvas.drawRect(LEFT, y, LEFT + tableWidth, y + rowHeight, paint(background))
            canvas.drawRect(LEFT, y, LEFT + tableWidth, y + rowHeight, paint(NAVY, stroke = true, strokeWidth = 0.45f))
            var columnX = LEFT
            val cells = listOf(
                (firstIndex + localIndex + 1).toString(),
                item.name,
                formatMoney(item.unitPriceMinor),
                item.quantity.toString(),
                formatMoney(item.unitPriceMinor * item.quantity),
            )
            cells.forEachIndexed { index, cell ->
                drawFit(canvas, cell, columnX + 4f, y + 15f, columnWidths[index] - 8f, 16f, NAVY, maxSize = 13f, minSize = 7f, align = if (index < 2) Paint.Align.LEFT else Paint.Align.CENTER)
                columnX += columnWidths[index]
            }
            y += rowHeight
        }
        return y
    }

    private fun drawTotalAndFooter(canvas: Canvas, data: WorkOrderPdfData, top: Float) {
        // Sums every item in the order, not only those on this page.
        val total = data.items.sumOf { it.unitPriceMinor * it.quantity }
        drawFit(canvas, "Общая стоимость", LEFT + 266f, top, 130f, 17f, NAVY, bold = true, maxSize = 14f, minSize = 10f, align = Paint.Align.RIGHT)
        drawFit(canvas, formatMoney(total), LEFT + 404f, top, 123f, 17f, NAVY, bold = true, maxSize = 14f, minSize = 10f, align = Paint.Align.RIGHT)
        canvas.drawLine(LEFT, top + 16f, RIGHT, top + 16f, paint(NAVY, strokeWidth = 0.9f))

        drawFit(canvas, "Дата сдачи", LEFT + 6f, top + 50f, 90f, 16f, NAVY, bold = true, maxSize = 12f, minSize = 10f)
        // Blank dates print as a dash so the row does not look empty.
        drawFit(canvas, data.dueDate.ifBlank { "—" }, LEFT + 100f, top + 50f, 150f, 16f, NAVY, maxSize = 12f, minSize = 10f)
        drawFit(canvas, "Дата завершения", LEFT + 6f, top + 78f, 90f, 16f, NAVY, bold = true, maxSize = 12f, minSize = 10f)
        drawFit(canvas, data.completedDate.ifBlank { "—" }, LEFT + 100f, top + 78f, 150f, 16f, NAVY, maxSize = 12f, minSize = 10f)
        drawFit(canvas, "Подпись: __________________________", LEFT + 296f, top + 50f, 231f, 14f, NAVY, maxSize = 10f, minSize = 8f, align = Paint.Align.RIGHT)
    }

    private fun drawToothChart(canvas: Canvas, data: WorkOrderPdfData, top: Float) {
        // Upper jaw on the first row and lower jaw on the second, in two-digit tooth numbers
        // ordered across the mouth so neighbouring teeth sit side by side.
        val rows = listOf(
            listOf("18", "17", "16", "15", "14", "13", "12", "11", "21", "22", "23", "24", "25", "26", "27", "28"),
            listOf("48", "47", "46", "45", "44", "43", "42", "41", "31", "32", "33", "34", "35", "36", "37", "38"),
        )
        rows.forEachIndexed { rowIndex, teeth ->
            val rowTop = top + rowIndex * 31f
            val gap = 3f
            // Sixteen teeth and fifteen gaps share 527 points: (527 − 45) / 16 = 30.125 points per
            // tooth.
            val width = (527f - 15f * gap) / 16f
            data.bridges.forEach { range ->
                val start = teeth.indexOf(range.first)
                val end = teeth.indexOf(range.second)
                if (start >= 0 && end >= 0) {
                    canvas.drawRoundRect(RectF(LEFT + min(start, end) * (width + gap), rowTop, LEFT + max(start, end) * (width + gap) + width, rowTop + 3f), 1.5f, 1.5f, paint(AMBER_DARK))
                }
            }
            // Without explicit ranges, bars are inferred from runs of neighbouring bridge teeth in
            // display order, e.g. 13, 12, 11 and 21 make one bar from index 5 to 8 across the
            // midline.
            if (data.bridges.isEmpty()) {
                var runStart: Int? = null
                teeth.forEachIndexed { index, tooth ->
                    if (tooth in data.bridgeTeeth && runStart == null) runStart = index
                    // A run ends at the row's last tooth or where the next tooth is not a bridge
                    // tooth.
                    val end = runStart != null && (index == teeth.lastIndex || teeth[index + 1] !in data.bridgeTeeth)
                    if (end) {
                        canvas.drawRoundRect(RectF(LEFT + runStart!! * (width + gap), rowTop, LEFT + index * (width + gap) + width, rowTop + 3f), 1.5f, 1.5f, paint(AMBER_DARK))
                        runStart = null
                    }
                }
            }
            teeth.forEachIndexed { index, tooth ->
                val x = LEFT + index * (width + gap)
                val selected = tooth in data.selectedTeeth
                val bridge = tooth in data.bridgeTeeth
                // Bridge colour wins over selection, so a tooth in both sets is drawn as a bridge.
                val fill = when {
                    bridge -> BRIDGE
                    selected -> NAVY
                    else -> Color.WHITE
                }
                canvas.drawRoundRect(RectF(x, rowTop + 4f, x + width, rowTop + 29f), 3f, 3f, paint(fill))
                canvas.drawRoundRect(RectF(x, rowTop + 4f, x + width, rowTop + 29f), 3f, 3f, paint(NAVY, stroke = true, strokeWidth = 0.7f, strokeColor = NAVY))
                // White text only on the dark navy fill; bridge and plain teeth keep navy text.
                drawFit(canvas, tooth, x + 1f, rowTop + 20f, width - 2f, 10f, if (selected && !bridge) Color.WHITE else NAVY, bold = true, maxSize = 8f, minSize = 6f, align = Paint.Align.CENTER)
            }
        }
    }

    private fun drawField(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Float) {
        drawText(canvas, label, x, y, 9f, MUTED, bold = true)
        // A blank value shows as a dash; the value may shrink from 13 down to 8 points to fit.
        drawFit(canvas, value.ifBlank { "—" }, x, y + 19f, width, 16f, NAVY, maxSize = 13f, minSize = 8f)
        canvas.drawLine(x, y + 23f, x + width, y + 23f, paint(0xFFB8C5D0.toInt(), strokeWidth = 0.65f))
    }

    /** Two-line field; the text is shrunk down to 7pt to fit two lines before it is truncated. */
    private fun drawCaptionValue(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Float) {
        drawText(canvas, label, x, y, 9f, MUTED, bold = true)
        // Blank values keep the same single-line layout as drawField.
        if (value.isBlank()) {
            drawText(canvas, "—", x, y + 19f, 13f, NAVY)
            canvas.drawLine(x, y + 23f, x + width, y + 23f, paint(0xFFB8C5D0.toInt(), strokeWidth = 0.65f))
            return
        }
        var textSize = 10f
        var lines = wrapText(value, paint(NAVY, textSize), width)
        // Shrinks in half-point steps from 10 until the text wraps to two lines or the size
        // reaches 7; at 7 it may still wrap to more lines.
        while (lines.size > 2 && textSize > 7f) {
            textSize -= 0.5f
            lines = wrapText(value, paint(NAVY, textSize), width)
        }
        // Text that fits on one line is redrawn in the single-line style, which may grow it back
        // up to 13 points.
        if (lines.size <= 1) {
            drawFit(canvas, lines.firstOrNull().orEmpty(), x, y + 19f, width, 16f, NAVY, maxSize = 13f, minSize = 8f)
            canvas.drawLine(x, y + 23f, x + width, y + 23f, paint(0xFFB8C5D0.toInt(), strokeWidth = 0.65f))
            return
        }
        // Only two lines are drawn, 11 points apart, and the rule moves down to y + 29 to clear
        // the second line.
        lines.take(2).forEachIndexed { index, line ->
            drawFit(canvas, line, x, y + 14f + index * 11f, width, 12f, NAVY, maxSize = textSize, minSize = 7f)
        }
        canvas.drawLine(x, y + 29f, x + width, y + 29f, paint(0xFFB8C5D0.toInt(), strokeWidth = 0.65f))
    }

    private fun drawCaptionValueLegacy(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Float, maxLines: Int = 1) {
        drawText(canvas, label, x, y, 8f, MUTED, bold = true)
        val lines = wrapText(value, paint(NAVY, 9f), width).take(maxLines)
        if (lines.isEmpty()) drawText(canvas, "—", x, y + 12f, 9f, NAVY)
        else lines.forEachIndexed { index, line -> drawText(canvas, line, x, y + 12f + index * 10f, 9f, NAVY) }
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, baseline: Float, size: Float, color: Int, bold: Boolean = false) {
        // Blank text is skipped so empty labels draw nothing.
        if (text.isBlank()) return
        canvas.drawText(text, x, baseline, paint(color, size, bold))
    }

    private fun drawCentered(canvas: Canvas, text: String, centerX: Float, baseline: Float, size: Float, color: Int, bold: Boolean = false) {
        // This one heading also gets a full-width blue band behind it and is drawn in white,
        // whatever colour is passed in.
        if (text == "УСЛУГИ И СТОИМОСТЬ") {
            canvas.drawRoundRect(RectF(LEFT, baseline - 17f, RIGHT, baseline + 5f), 5f, 5f, paint(BLUE))
        }
        canvas.drawText(text, centerX, baseline, paint(if (text == "УСЛУГИ И СТОИМОСТЬ") Color.WHITE else color, size, bold).apply { textAlign = Paint.Align.CENTER })
    }

    private fun drawFit(canvas: Canvas, text: String, left: Float, baseline: Float, width: Float, initialSize: Float, color: Int, bold: Boolean = false, maxSize: Float = initialSize, minSize: Float = initialSize, align: Paint.Align = Paint.Align.LEFT) {
        if (text.isBlank()) return
        val p = fittedPaint(text, width, maxSize, minSize, color, bold)
        p.textAlign = align
        // The x passed to drawText depends on alignment: the left edge, the box centre or the
        // right edge of the width.
        val drawX = when (align) {
            Paint.Align.CENTER -> left + width / 2f
            Paint.Align.RIGHT -> left + width
            else -> left
        }
        canvas.drawText(text, drawX, baseline, p)
    }

    private fun fittedPaint(text: String, width: Float, maxSize: Float, minSize: Float, color: Int, bold: Boolean): Paint =
        paint(color, maxSize, bold).apply {
            // Starts at maxSize and drops by 0.5 while the text is wider than width; at minSize it
            // stops, whatever the width.
            while (textSize > minSize && measureText(text) > width) textSize -= 0.5f
        }

    private fun wrapText(text: String, style: Paint, maxWidth: Float): List<String> {
        val result = mutableListOf<String>()
        // Each source line is wrapped separately, so explicit line breaks are kept and blank lines
        // add nothing.
        text.lines().forEach { line ->
            var current = ""
            line.split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
                val candidate = if (current.isBlank()) word else "$current $word"
                // A word is moved to a new line only when the line already has text, so a single
                // word wider than maxWidth stays whole on its own line.
                if (current.isNotBlank() && style.measureText(candidate) > maxWidth) {
                    result += current
                    current = word
                } else current = candidate
            }
            if (current.isNotBlank()) result += current
        }
        return result
    }

    /**
     * Shapes use the default text size of 1; with stroke set, strokeColor replaces color.
     */
    private fun paint(color: Int, size: Float = 1f, bold: Boolean = false, stroke: Boolean = false, strokeWidth: Float = 1f, strokeColor: Int = color): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = if (stroke) strokeColor else color
            textSize = size
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL
            this.strokeWidth = strokeWidth
        }

    private fun formatMoney(minor: Long): String {
        val sign = if (minor < 0) "\u2212" else ""
        val value = abs(minor)
        // Groups the rubles in threes by reversing, chunking and reversing back: 123456789 minor
        // units give "1 234 567".
        val rub = (value / 100L).toString().reversed().chunked(3).joinToString(" ").reversed()
        // Kopecks are padded to two digits, so −123456789 becomes "−1 234 567,89 ₽" with a true
        // minus sign.
        return "$sign$rub,${(value % 100L).toString().padStart(2, '0')} ₽"
    }

    private fun decodeLogo(encoded: String): Bitmap? = runCatching {
        // The return leaves decodeLogo itself with null, as does any decoding error caught by
        // runCatching.
        if (encoded.isBlank()) return null
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    private fun createVCardQr(company: CompanyProfile): Bitmap? = runCatching {
        val organization = company.laboratoryName.trim()
        // No QR code is made when the name and all contact fields are blank.
        if (listOf(organization, company.phone, company.address, company.email, company.website).all { it.isBlank() }) return null

        val contactLines = buildList {
            // FN is always present, with a default name when the organisation is blank.
            add("FN:${escapeVCard(organization.ifBlank { "Лаборатория" })}")
            if (organization.isNotBlank()) add("ORG:${escapeVCard(organization)}")
            company.phone.trim().takeIf { it.isNotBlank() }?.let { add("TEL;TYPE=WORK,VOICE:${escapeVCard(it)}") }
            company.address.trim().takeIf { it.isNotBlank() }?.let { add("ADR;TYPE=WORK:;;${escapeVCard(it)};;;;") }
            company.email.trim().takeIf { it.isNotBlank() }?.let { add("EMAIL;TYPE=INTERNET:${escapeVCard(it)}") }
            company.website.trim().takeIf { it.isNotBlank() }?.let { add("URL:${escapeVCard(it)}") }
        }.takeIf { it.isNotEmpty() } ?: return null

        // vCard 3.0 requires an N property, so an empty one is added; lines are joined with CRLF
        // as vCard expects.
        val vCard = (listOf("BEGIN:VCARD", "VERSION:3.0", "N:;;;;") + contactLines + "END:VCARD")
            .joinToString("\r\n")
        // UTF-8 carries the Cyrillic text, level M error correction is used, and a one-module
        // margin keeps the code close to its edges.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // The matrix is asked for at 384×384; the bitmap copies its actual size, and drawHeader
        // scales it to 93 points.
        val matrix = QRCodeWriter().encode(vCard, BarcodeFormat.QR_CODE, 384, 384, hints)
        val width = matrix.width
        val height = matrix.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (y in 0 until height) for (x in 0 until width) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        bitmap
    }.getOrNull()

    /**
     * Backslashes are escaped first so the backslashes added by the later replacements are not
     * doubled; every kind of line break becomes a literal \n.
     */
    private fun escapeVCard(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\r\n", "\\n")
        .replace("\r", "\\n")
        .replace("\n", "\\n")
        .replace(";", "\\;")
        .replace(",", "\\,")

    /**
     * One laid-out header line: text, absolute baseline and the paint carrying its fitted size and
     * centre alignment; copy keeps the same Paint object.
     */
    data class CompanyHeaderLine(
        val text: String,
        val baseline: Float,
        val style: Paint,
    )
}
