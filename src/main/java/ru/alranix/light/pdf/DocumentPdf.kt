/*
 * Turns app data into PDF bytes and file names, and supplies shared text-layout helpers for the
 * layout objects. Bitmaps are downscaled into PdfImage pixel arrays, then passed as logos to the
 * work order, invoice and price list builders, each of which hands its data and PdfFonts to a
 * matching layout object. File names are built by replacing characters outside a per-document
 * allow-list with '_' and appending .pdf. Layout code calls layout() to wrap text into a TextBlock
 * for a width and font, then draw() to paint it from a top edge with left, centre or right
 * alignment.
 */
package ru.alranix.light.pdf

import androidx.compose.ui.graphics.ImageBitmap
import ru.alranix.light.shared.InvoiceData
import ru.alranix.light.shared.PriceListPdfData
import ru.alranix.light.shared.SalaryReport
import ru.alranix.light.shared.WorkOrderPdfData

object DocumentPdf {

    // Downscales so the longer side fits maxSide, averaging each scale x scale block with alpha-weighted colour.
    fun image(bitmap: ImageBitmap, maxSide: Int = 420): PdfImage {
        val source = IntArray(bitmap.width * bitmap.height)
        bitmap.readPixels(source, 0, 0, bitmap.width, bitmap.height)
        // scale is the ceiling of the longer side over maxSide: a 1000x500 bitmap with maxSide 420
        // gives (1000+419)/420 = 3, so the output is 333x166, and integer division drops the
        // leftover column and two rows.
        val scale = maxOf(1, (maxOf(bitmap.width, bitmap.height) + maxSide - 1) / maxSide)
        // At or below maxSide the source array is returned unchanged, without averaging.
        if (scale == 1) return PdfImage(bitmap.width, bitmap.height, source)
        val width = bitmap.width / scale
        val height = bitmap.height / scale
        val output = IntArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            for (py in 0 until scale) for (px in 0 until scale) {
                val item = source[(y * scale + py) * bitmap.width + x * scale + px]
                // ushr keeps alpha in 0..255; weighting channels by alpha stops transparent pixels
                // pulling the average toward their stored colour.
                val alpha = item ushr 24
                a += alpha
                r += ((item shr 16) and 0xFF) * alpha
                g += ((item shr 8) and 0xFF) * alpha
                b += (item and 0xFF) * alpha
            }
            val count = scale * scale
            // Alpha is averaged over all count pixels and colour over total alpha; a block with
            // zero total alpha becomes fully transparent 0 instead of dividing by zero.
            output[y * width + x] = if (a == 0) 0
            else ((a / count) shl 24) or ((r / a) shl 16) or ((g / a) shl 8) or (b / a)
        }
        return PdfImage(width, height, output)
    }

    /**
     * Each builder returns the finished PDF bytes from its layout object; the logo may be null.
     */
    fun workOrder(data: WorkOrderPdfData, fonts: PdfFonts, logo: PdfImage?): ByteArray =
        WorkOrderLayout.write(data, fonts, logo)

    fun invoice(data: InvoiceData, fonts: PdfFonts, logo: PdfImage?): ByteArray =
        InvoiceLayout.write(data, fonts, logo)

    fun salary(report: SalaryReport, fonts: PdfFonts): ByteArray =
        SalaryLayout.write(report, fonts)

    fun priceList(data: PriceListPdfData, fonts: PdfFonts, logo: PdfImage?): ByteArray =
        PriceListLayout.write(data, fonts, logo)

    // Replaces every character that is neither a letter/digit nor listed in allowed with '_'.
    private fun clean(value: String, allowed: String): String =
        value.map { if (it.isLetterOrDigit() || allowed.contains(it)) it else '_' }.joinToString("")

    fun workOrderFileName(data: WorkOrderPdfData): String {
        // The number is limited to ASCII letters, digits, dot, underscore and hyphen, unlike
        // clean(), which keeps letters of any script.
        val number = data.number.map { character ->
            if (character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' ||
                character in "._-"
            ) character else '_'
        }.joinToString("").ifBlank { "order" }
        // Blank parts are dropped and the rest joined with '_'; clean() turns the space and '№'
        // into '_', so number 12 yields a part like Наряд__12.
        val base = listOf(
            "Наряд №${data.number}",
            data.clinicName,
            data.patientName,
            data.createdDate
        )
            .filter { it.isNotBlank() }
            .joinToString("_") { part ->
                clean(
                    part.trim()
                        .split(*charArrayOf())
                        .filter(String::isNotEmpty)
                        .joinToString("_"),
                    ""
                ).trim(*charArrayOf())
            }
            .ifBlank(number::toString)
        return "$base.pdf"
    }

    /**
     * Any-script letters, digits, '-' and '_' are kept, then the name is cut to 70 characters; a
     * blank client name gives just .pdf.
     */
    fun invoiceFileName(data: InvoiceData): String =
        "${clean(data.clientName, "-_").take(70)}.pdf"

    /**
     * Stripping an existing .pdf first keeps the extension from doubling, since '.' is allowed and
     * would survive clean().
     */
    fun salaryFileName(report: SalaryReport): String =
        "${clean(report.fileName.removeSuffix(".pdf"), "._-").take(100)}.pdf"

    fun priceListFileName(data: PriceListPdfData): String {
        // The client prefix and its '_' separator appear only for a non-blank name; the cleaned
        // date follows.
        val prefix = data.clientName
            .takeIf { it.isNotBlank() }
            ?.let { "${clean(it, "._-").trim(*charArrayOf())}_" }
            .orEmpty()
        val suffix = clean(data.date, "._-").ifBlank { "" }
        return "$prefix$suffix.pdf"
    }
}

/**
 * Opaque black as a signed ARGB Int; toInt() keeps the Long literal's bit pattern.
 */
private const val BLACK = 0xff000000.toInt()

// Breaks text into lines no wider than width; words that alone exceed width are split by characters.
private fun PdfPage.wrapLines(
    text: String,
    width: Float,
    size: Float,
    bold: Boolean
): List<String> {
    val result = ArrayList<String>()
    for (paragraph in text.split(*charArrayOf())) {
        var line = ""
        for (word in paragraph.split(*charArrayOf())) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // The negated <= also treats a NaN measure as not fitting; on overflow the current
            // line is flushed and the word is handled alone.
            if (!(measure(candidate, size, bold) <= width) && candidate.isNotEmpty()) {
                if (line.isNotEmpty()) result.add(line)
                var rest = word
                // Oversized words are cut into the longest prefixes that fit, at least one
                // character each so the loop always advances; with room for four characters,
                // abcdefghij gives abcd, efgh, and ij starts the next line.
                while (rest.isNotEmpty() && measure(rest, size, bold) > width) {
                    var count = (rest.length - 1).coerceAtLeast(1)
                    while (count > 1 && measure(rest.take(count), size, bold) > width) count--
                    result.add(rest.take(count))
                    rest = rest.drop(count)
                }
                line = rest
                continue
            }
            line = candidate
        }
        // Each paragraph's last line is added even when empty, so empty paragraphs still take a
        // line.
        result.add(line)
    }
    return result
}

/**
 * Wraps at width truncated to whole points, as draw() does, and sets line height to ascent plus
 * descent with no extra leading.
 */
internal fun PdfPage.layout(
    text: String,
    width: Float,
    size: Float,
    bold: Boolean
): TextBlock = TextBlock(
    wrapLines(text, width.toInt().toFloat(), size, bold),
    size,
    bold,
    ascent(size, bold) + descent(size, bold),
    ascent(size, bold)
)

internal fun PdfPage.draw(
    block: TextBlock,
    x: Float,
    top: Float,
    width: Float,
    argb: Int,
    align: PdfAlign
) {
    // Width is truncated to whole points before aligning.
    val w = width.toInt().toFloat()
    block.lines.forEachIndexed { index, value ->
        val y = top + index * block.lineHeight + block.ascent
        // Trailing spaces are dropped so they don't shift centred or right-aligned text.
        val line = value.trimEnd()
        when (align) {
            PdfAlign.Left -> text(line, x, y, block.size, argb, block.bold)
            PdfAlign.Center -> text(
                line,
                x + w / 2f,
                y,
                block.size,
                argb,
                block.bold,
                PdfAlign.Center
            )
            PdfAlign.Right -> text(
                line,
                x + w,
                y,
                block.size,
                argb,
                block.bold,
                PdfAlign.Right
            )
        }
    }
}

private const val WHITE = 0xffffffff.toInt()

/** Текст, разбитый на строки под ширину: то же, что StaticLayout в Android-генераторе. */
internal class TextBlock(
    val lines: List<String>,
    val size: Float,
    val bold: Boolean,
    val lineHeight: Float,
    val ascent: Float,
) {
    val lineCount: Int get() = lines.size
    // Total vertical extent used to place the next block below; zero when there are no lines.
    val height: Float get() = lines.size * lineHeight
}
