package ru.alranix.light.pdf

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
            if (!(measure(candidate, size, bold) <= width) && candidate.isNotEmpty()) {
                if (line.isNotEmpty()) result.add(line)
                var rest = word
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
        result.add(line)
    }
    return result
}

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
