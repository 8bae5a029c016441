/*
 * Shows an amount with its integer digits grouped in threes by inserted spaces, while the edited
 * text itself stays unchanged. filter builds the spaced string and a table holding each raw
 * index's display position, which the offset mapping reads both ways.
 */
package ru.alranix.light.shared

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Splits the digits before the decimal separator into groups of three with spaces.
object CurrencyGrouping : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // The first comma or dot ends the integer part; if there is neither, the whole text is
        // grouped.
        val separator = raw.indexOfFirst { it == ',' || it == '.' }.takeIf { it >= 0 } ?: raw.length
        val integer = raw.take(separator)
        val digitCount = integer.count { it.isDigit() }
        var digitIndex = 0
        val offsets = IntArray(raw.length + 1)
        val transformed = buildString {
            raw.forEachIndexed { index, char ->
                if (index < separator && char.isDigit()) {
                    // A space goes before a digit when the number of digits still to write is a
                    // multiple of three, so "12345" becomes "12 345"; a space already typed is not
                    // doubled.
                    if (digitIndex > 0 && (digitCount - digitIndex) % 3 == 0 && lastOrNull() != ' ') append(' ')
                    digitIndex += 1
                }
                offsets[index] = length
                append(char)
            }
            offsets[raw.length] = length
        }
        return TransformedText(
            AnnotatedString(transformed),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int = offsets[offset.coerceIn(0, raw.length)]
                override fun transformedToOriginal(offset: Int): Int {
                    val safe = offset.coerceIn(0, transformed.length)
                    val original = offsets.indexOfFirst { it >= safe }
                    return if (original < 0) raw.length else original
                }
            },
        )
    }
}
