/*
 * Reads a TrueType font straight from its bytes through a big-endian ByteBuffer. The table
 * directory is parsed first, and each later property looks up its table there, so the property
 * declaration order matters. Metrics come from head, hhea and hmtx, and glyphs is filled once from
 * Windows cmap subtables. width and glyph turn text into advances scaled by unitsPerEm. A missing
 * table makes construction fail through requireNotNull.
 */
package ru.alranix.light.pdf

import java.nio.ByteBuffer
import kotlin.math.roundToInt

/** Метрики и таблица символов TrueType-шрифта (head, hhea, hmtx, cmap 4/12, name). */
internal class TrueTypeFont(val bytes: ByteArray) {
    private val data = ByteBuffer.wrap(bytes)
    /**
     * u16 masks off the sign for unsigned fields, while s16 keeps the sign.
     */
    private fun u16(at: Int) = data.getShort(at).toInt() and 0xFFFF
    private fun s16(at: Int) = data.getShort(at).toInt()
    private fun u32(at: Int) = data.getInt(at)

    /**
     * numTables is read at offset 4, followed by 16-byte records from offset 12. Each record holds
     * the 4-byte tag first and the table offset at +8.
     */
    private val tables = (0 until u16(4)).associate { i ->
        String(bytes, 12 + i * 16, 4, Charsets.ISO_8859_1) to u32(12 + i * 16 + 8)
    }
    private fun table(tag: String) = requireNotNull(tables[tag]) { "В шрифте нет таблицы $tag" }

    val unitsPerEm = u16(table("head") + 18)
    /** xMin, yMin, xMax, yMax в единицах шрифта. */
    val bbox = IntArray(4) { s16(table("head") + 36 + it * 2) }
    val ascent = s16(table("hhea") + 4)
    /** Положительная величина: насколько шрифт уходит ниже базовой линии. */
    val descent = -s16(table("hhea") + 6)
    /**
     * numberOfHMetrics is read at hhea+34. Each hmtx entry is 4 bytes, with the advance width
     * first.
     */
    private val advances = IntArray(u16(table("hhea") + 34)) { u16(table("hmtx") + it * 4) }

    // Glyphs past numberOfHMetrics repeat the last advance.
    private fun units(glyph: Int) = advances[glyph.coerceIn(0, advances.lastIndex)]

    /** Ширина глифа в 1/1000 кегля. */
    fun advance(glyph: Int): Int = (units(glyph) * 1000f / unitsPerEm).roundToInt()

    /**
     * Sums raw font units in a Long and scales once: three glyphs of 1024 units in a 2048-unit em
     * at size 12 give 3072 × 12 / 2048 = 18. It walks code points, so a surrogate pair counts as
     * one glyph.
     */
    fun width(text: String, size: Float): Float {
        var sum = 0L
        text.codePoints().forEach { sum += units(glyph(it)) }
        return sum * size / unitsPerEm
    }

    /**
     * Built in the constructor from platform 3 records: encoding 1 with format 4, and encoding 10
     * with format 12. Format 4 only fills missing codes while format 12 overwrites, so format 12
     * wins whatever order the records come in.
     */
    private val glyphs = HashMap<Int, Int>().also { map ->
        val cmap = table("cmap")
        for (i in 0 until u16(cmap + 2)) {
            val record = cmap + 4 + i * 8
            val sub = cmap + u32(record + 4)
            when {
                u16(record) == 3 && u16(record + 2) == 1 && u16(sub) == 4 -> {
                    // segCountX2 is twice the segment count. endCode starts at +14; after a 2-byte
                    // pad come the startCode, idDelta and idRangeOffset arrays, each segX2 bytes
                    // long.
                    val segX2 = u16(sub + 6)
                    for (seg in 0 until segX2 / 2) {
                        val end = u16(sub + 14 + seg * 2)
                        val start = u16(sub + 16 + segX2 + seg * 2)
                        val delta = s16(sub + 16 + segX2 * 2 + seg * 2)
                        // idRangeOffset counts bytes from its own slot, so the glyph index sits at
                        // rangeAt + range + (code − start) × 2.
                        val rangeAt = sub + 16 + segX2 * 3 + seg * 2
                        val range = u16(rangeAt)
                        // Stops at 0xFFFE, which skips the terminating 0xFFFF segment.
                        for (code in start..minOf(end, 0xFFFE)) {
                            // Direct case: code 65 with delta −29 gives glyph 36, wrapped modulo
                            // 65536.
                            val glyph = if (range == 0) (code + delta) and 0xFFFF
                            else u16(rangeAt + range + (code - start) * 2).let { if (it == 0) 0 else (it + delta) and 0xFFFF }
                            // Glyph 0 is not stored, so unmapped codes fall back to .notdef
                            // through glyph().
                            if (glyph != 0) map.putIfAbsent(code, glyph)
                        }
                    }
                }
                u16(record) == 3 && u16(record + 2) == 10 && u16(sub) == 12 ->
                    for (group in 0 until u32(sub + 12)) {
                        val at = sub + 16 + group * 12
                        for (code in u32(at)..u32(at + 4)) map[code] = u32(at + 8) + code - u32(at)
                    }
            }
        }
    }

    /** Номер глифа для кодовой точки; 0 (.notdef), если символа в шрифте нет. */
    fun glyph(codePoint: Int): Int = glyphs[codePoint] ?: 0

    /**
     * Uses the name ID 6 records and prefers platform 3; first() throws when there are none.
     * Platforms 0 and 3 are read as UTF-16BE and the others as Latin-1, starting at stringOffset
     * plus the record offset.
     */
    val postScriptName: String = run {
        val name = table("name")
        val strings = name + u16(name + 4)
        val records = (0 until u16(name + 2)).map { name + 6 + it * 12 }.filter { u16(it + 6) == 6 }
        val record = records.firstOrNull { u16(it) == 3 } ?: records.first()
        val charset = if (u16(record) == 3 || u16(record) == 0) Charsets.UTF_16BE else Charsets.ISO_8859_1
        String(bytes, strings + u16(record + 10), u16(record + 8), charset)
    }
}
