/*
 * Builds one page's PDF content stream as plain text. Each drawing call appends operators to
 * `content`, with coordinates given top-down (y grows from the top edge) and flipped into PDF's
 * bottom-up space by subtracting from the page height. Font metrics, glyph ids and image ids come
 * from the owning PdfDocument, which this page also tells about the glyphs it uses. Every fill,
 * stroke, line, text and QR call writes its color first, so no call depends on a color left by an
 * earlier one.
 */
package ru.alranix.light.pdf

import kotlin.math.abs
import kotlin.math.roundToInt

class PdfPage(private val document: PdfDocument, val width: Float, val height: Float) {
    /**
     * Raw content-stream operators in draw order; nothing here ever clears it.
     */
    internal val content = StringBuilder()
    /**
     * Document image ids drawn on this page, each listed once.
     */
    internal val images = ArrayList<Int>()

    /**
     * Works in integer hundredths, so the output never uses exponent notation and always uses '.'
     * as the decimal point; trailing zeros are dropped: 12.5 becomes 1250 and then "12.5", 3.05
     * becomes "3.05", and -0.004 rounds to 0 and prints "0" with no sign.
     */
    private fun formatNumber(value: Float): String {
        val fixed = (value * 100).roundToInt()
        val sign = if (fixed < 0) "-" else ""
        val absolute = abs(fixed)
        val integer = absolute / 100
        val fraction = absolute % 100
        return sign + integer + if (fraction == 0) "" else "." + fraction.toString().padStart(2, '0').trimEnd('0')
    }

    /**
     * Alpha is ignored; each 0..255 channel becomes 0..1, e.g. 0x33 = 51 gives "0.2". RG sets the
     * stroke color and rg the fill color.
     */
    private fun color(argb: Int, stroke: Boolean) {
        val red = argb shr 16 and 0xff
        val green = argb shr 8 and 0xff
        val blue = argb and 0xff
        content.append(formatNumber(red / 255f)).append(' ')
            .append(formatNumber(green / 255f)).append(' ')
            .append(formatNumber(blue / 255f))
            .append(if (stroke) " RG\n" else " rg\n")
    }
    /**
     * On an 842-point page, top = 28 maps to 814.
     */
    private fun toPdfY(top: Float) = height - top
    /**
     * Clamps the radius to half the shorter side so opposite corners cannot overlap; a 20×10 box
     * with radius 6 uses r = 5. With r ≤ 0 a single `re` is emitted from the lower-left corner.
     * Otherwise the path starts just right of the top-left corner, runs clockwise through four
     * edges and four Bézier corners, and closes with h.
     */
    private fun roundRectPath(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        val r = minOf(radius, (right - left) / 2f, (bottom - top) / 2f)
        if (r <= 0f) {
            content.append(
                "${formatNumber(left)} ${formatNumber(toPdfY(bottom))} " +
                    "${formatNumber(right - left)} ${formatNumber(bottom - top)} re\n",
            )
            return
        }
        // Bezier control offset that approximates a quarter circle
        val k = 0.5523f * r
        content.append("${formatNumber(left + r)} ${formatNumber(toPdfY(top))} m\n")
        content.append("${formatNumber(right - r)} ${formatNumber(toPdfY(top))} l\n")
        content.append(
            "${formatNumber(right - r + k)} ${formatNumber(toPdfY(top))} " +
                "${formatNumber(right)} ${formatNumber(toPdfY(top + r - k))} " +
                "${formatNumber(right)} ${formatNumber(toPdfY(top + r))} c\n",
        )
        content.append("${formatNumber(right)} ${formatNumber(toPdfY(bottom - r))} l\n")
        content.append(
            "${formatNumber(right)} ${formatNumber(toPdfY(bottom - r + k))} " +
                "${formatNumber(right - r + k)} ${formatNumber(toPdfY(bottom))} " +
                "${formatNumber(right - r)} ${formatNumber(toPdfY(bottom))} c\n",
        )
        content.append("${formatNumber(left + r)} ${formatNumber(toPdfY(bottom))} l\n")
        content.append(
            "${formatNumber(left + r - k)} ${formatNumber(toPdfY(bottom))} " +
                "${formatNumber(left)} ${formatNumber(toPdfY(bottom - r + k))} " +
                "${formatNumber(left)} ${formatNumber(toPdfY(bottom - r))} c\n",
        )
        content.append("${formatNumber(left)} ${formatNumber(toPdfY(top + r))} l\n")
        content.append(
            "${formatNumber(left)} ${formatNumber(toPdfY(top + r - k))} " +
                "${formatNumber(left + r - k)} ${formatNumber(toPdfY(top))} " +
                "${formatNumber(left + r)} ${formatNumber(toPdfY(top))} c\nh\n",
        )
    }

    /**
     * Radius 0 makes roundRectPath emit one plain `re`.
     */
    fun fillRect(left: Float, top: Float, right: Float, bottom: Float, argb: Int) =
        fillRoundRect(left, top, right, bottom, 0f, argb)

    fun strokeRect(left: Float, top: Float, right: Float, bottom: Float, strokeWidth: Float, argb: Int) =
        strokeRoundRect(left, top, right, bottom, 0f, strokeWidth, argb)

    /**
     * The color must come before the path, and f paints the path just built.
     */
    fun fillRoundRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float, argb: Int) {
        color(argb, stroke = false)
        roundRectPath(left, top, right, bottom, radius)
        content.append("f\n")
    }

    fun strokeRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radius: Float,
        strokeWidth: Float,
        argb: Int,
    ) {
        color(argb, stroke = true)
        // Line width is graphics state that persists through the stream, so it is set on every
        // stroke call.
        content.append("${formatNumber(strokeWidth)} w\n")
        roundRectPath(left, top, right, bottom, radius)
        content.append("S\n")
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float, strokeWidth: Float, argb: Int) {
        color(argb, stroke = true)
        content.append(
            "${formatNumber(strokeWidth)} w\n" +
                "${formatNumber(x1)} ${formatNumber(toPdfY(y1))} m\n" +
                "${formatNumber(x2)} ${formatNumber(toPdfY(y2))} l\nS\n",
        )
    }

    /**
     * Width uses the bold or regular font, matching what text() will draw.
     */
    fun measure(text: String, size: Float, bold: Boolean = false): Float =
        document.font(bold).width(text, size)
    /**
     * Scales font units to points, e.g. ascent 800 with 1000 unitsPerEm at size 12 gives 9.6.
     */
    fun ascent(size: Float, bold: Boolean = false): Float {
        val font = document.font(bold)
        return font.ascent * size / font.unitsPerEm
    }
    fun descent(size: Float, bold: Boolean = false): Float {
        val font = document.font(bold)
        return font.descent * size / font.unitsPerEm
    }

    fun text(
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        argb: Int,
        bold: Boolean = false,
        align: PdfAlign = PdfAlign.Left,
    ) {
        // Empty text draws nothing and registers no glyphs.
        if (text.isEmpty()) return
        val font = document.font(bold)
        // Shifts the start so that x becomes the centre or the right edge of the measured run.
        val left = when (align) {
            PdfAlign.Left -> x
            PdfAlign.Center -> x - font.width(text, size) / 2f
            PdfAlign.Right -> x - font.width(text, size)
        }
        // Glyph ids as 4-digit hex, surrogate pairs combined into one code point
        val hex = buildString {
            var index = 0
            while (index < text.length) {
                val first = text[index]
                val code = if (
                    first.isHighSurrogate() &&
                    index + 1 < text.length &&
                    text[index + 1].isLowSurrogate()
                ) {
                    // Joins a surrogate pair into one code point, e.g. D83D DE00 gives 0x10000 +
                    // 0xF400 + 0x200 = 0x1F600; an unpaired surrogate falls through to the else
                    // branch as its own code.
                    0x10000 +
                        ((first.code - 0xD800) shl 10) +
                        (text[index + 1].code - 0xDC00)
                        .also { index += 2 }
                } else {
                    first.code.also { index++ }
                }
                val glyph = font.glyph(code)
                // Reports each glyph with the code point it came from to the document, for the
                // chosen font.
                document.used(bold, glyph, code)
                append(glyph.toString(16).padStart(4, '0'))
            }
        }
        color(argb, stroke = false)
        // F1 is the regular font and F2 the bold one; Td moves to the baseline start, and Tj draws
        // the hex glyph string.
        content.append(
            "BT\n/${if (bold) "F2" else "F1"} ${formatNumber(size)} Tf\n" +
                "${formatNumber(left)} ${formatNumber(toPdfY(baseline))} Td\n<",
        ).append(hex).append("> Tj\nET\n")
    }

    /**
     * q/Q keeps the cm scale and translation from leaking into later drawing; cm stretches the
     * unit-square image to width×height with its lower-left corner at (left, bottom).
     */
    fun image(image: PdfImage, left: Float, top: Float, right: Float, bottom: Float) {
        val id = document.image(image)
        if (id !in images) images += id
        content.append(
            "q\n${formatNumber(right - left)} 0 0 ${formatNumber(bottom - top)} " +
                "${formatNumber(left)} ${formatNumber(toPdfY(bottom))} cm\n/Im$id Do\nQ\n",
        )
    }

    /**
     * Splits side into size + 2 modules, leaving a one-module margin on each side: 21 modules in
     * 92 points gives 4-point modules. Dark modules in a row are merged into one rectangle per
     * horizontal run, and all rectangles are filled by the single f at the end.
     */
    internal fun qr(code: QrCode, left: Float, top: Float, side: Float, argb: Int) {
        val module = side / (code.size + 2)
        color(argb, stroke = false)
        for (y in 0 until code.size) {
            var x = 0
            while (x < code.size) {
                if (!code.dark(x, y)) { x++; continue }
                val start = x
                while (x < code.size && code.dark(x, y)) x++
                val runLeft = left + (start + 1) * module
                val runTop = top + (y + 1) * module
                // `re` takes its lower-left corner, so the run's lower edge, runTop + module, is
                // flipped.
                content.append(
                    "${formatNumber(runLeft)} ${formatNumber(toPdfY(runTop + module))} " +
                        "${formatNumber((x - start) * module)} ${formatNumber(module)} re\n",
                )
            }
        }
        content.append("f\n")
    }
}
