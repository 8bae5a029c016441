/*
 * Collects pages, per-weight glyph usage and images, then writes them as one PDF 1.4 byte array in
 * `bytes`. Pages receive this document and register glyphs and images through the internal `used`
 * and `image` methods. `bytes` reads that state only when it is called. It writes objects in order
 * and records each byte offset for the cross-reference table, so an object's id is its 1-based
 * position in `offsets`. Both font files are embedded whole, but their width arrays and ToUnicode
 * maps cover only the glyphs recorded through `used`.
 */
package ru.alranix.light.pdf

import kotlin.math.roundToInt

/** Небольшой, но полный PDF-writer без внешних библиотек. */
class PdfDocument(private val fonts: PdfFonts) {
    private val pages = mutableListOf<PdfPage>()
    /**
     * Index 0 is regular and 1 is bold, matching F1 and F2. Each map goes from glyph id to the
     * first code point recorded for it.
     */
    private val usedGlyphs = Array(2) { hashMapOf<Int, Int>() }
    /**
     * Entries are kept unique by identity, and an entry's index is its /Im resource suffix and its
     * position in imageIds.
     */
    private val images = mutableListOf<PdfImage>()

    /**
     * The defaults of 595 by 842 points give A4 portrait.
     */
    fun page(width: Float = 595f, height: Float = 842f): PdfPage {
        val page = PdfPage(this, width, height)
        pages += page
        return page
    }

    fun bytes(title: String = ""): ByteArray {
        val out = Output()
        // The high-byte comment line marks the file as binary. Its characters are all below 256,
        // so ascii writes each one as a single byte.
        out.ascii("%PDF-1.4\n%âãÏÓ\n")
        val offsets = mutableListOf<Int>()

        // The offset is added before the header is written, so the first object gets id 1 and each
        // later one the next number.
        fun begin(): Int { offsets += out.size; out.ascii("${offsets.size} 0 obj\n"); return offsets.size }
        fun obj(body: String): Int { val id = begin(); out.ascii(body); out.ascii("\nendobj\n"); return id }
        fun stream(dict: String, data: ByteArray, compress: Boolean = true): Int {
            val encoded = if (compress) Deflate.zlib(data) else data
            val id = begin()
            out.ascii("<< $dict /Length ${encoded.size}${if (compress) " /Filter /FlateDecode" else ""} >>\nstream\n")
            out.bytes(encoded)
            out.ascii("\nendstream\nendobj\n")
            return id
        }
        // Данные уже сжаты zlib, поэтому фильтр указывается без повторного сжатия.
        fun packedStream(dict: String, packed: ByteArray): Int {
            val id = begin()
            out.ascii("<< $dict /Length ${packed.size} /Filter /FlateDecode >>\nstream\n")
            out.bytes(packed)
            out.ascii("\nendstream\nendobj\n")
            return id
        }

        // The catalog is always object 1, which is why it can refer to Pages as 2 before that
        // object exists.
        val catalog = obj("<< /Type /Catalog /Pages 2 0 R >>")
        val pagesId = catalog + 1
        offsets += -1 // Pages будет записан после того, как станут известны идентификаторы Kids.

        val fontIds = ArrayList<Int>(2)
        for (index in 0..1) {
            val font = if (index == 1) fonts.bold else fonts.regular
            val used = usedGlyphs[index]
            // /Length1 holds the uncompressed font size, while /Length holds the packed size.
            val fontFile = packedStream(
                "/Length1 ${font.bytes.size}",
                if (index == 1) fonts.packedBold else fonts.packedRegular
            )
            // Scales font units to the 1000-unit glyph space. For example, with unitsPerEm 2048
            // and ascent 1901, Ascent becomes 928.
            val scale = 1000f / font.unitsPerEm
            val bbox = font.bbox.joinToString(" ") { (it * scale).roundToInt().toString() }
            val baseRaw = font.postScriptName
            val baseName = if (index == 1 && !baseRaw.contains("Bold")) "$baseRaw-Bold" else baseRaw
            val descriptor = obj(
                "<< /Type /FontDescriptor /FontName /$baseName /Flags 32 /FontBBox [$bbox] " +
                    "/ItalicAngle 0 /Ascent ${(font.ascent * scale).roundToInt()} " +
                    "/Descent ${(-font.descent * scale).roundToInt()} /CapHeight ${(font.ascent * scale).roundToInt()} " +
                    "/StemV ${if (index == 1) 140 else 80} /FontFile2 $fontFile 0 R >>"
            )
            // Gives one "gid [width]" entry per used glyph in ascending order. A weight with no
            // used glyphs gives /W [].
            val widths = used.keys.sorted().joinToString(" ") { "$it [${font.advance(it)}]" }
            val descendant = obj(
                "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /$baseName /CIDSystemInfo " +
                    "<< /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /FontDescriptor $descriptor 0 R " +
                    "/W [$widths] /CIDToGIDMap /Identity >>"
            )
            val toUnicode = stream("", toUnicode(used).encodeToByteArray())
            fontIds += obj(
                "<< /Type /Font /Subtype /Type0 /BaseFont /$baseName /Encoding /Identity-H " +
                    "/DescendantFonts [$descendant 0 R] /ToUnicode $toUnicode 0 R >>"
            )
        }

        val imageIds = ArrayList<Int>(images.size)
        for (image in images) {
            val rgb = ByteArray(image.width * image.height * 3)
            val alpha = ByteArray(image.width * image.height)
            var opaque = true
            // Each int is read as ARGB, and toByte keeps only the low eight bits of each shifted
            // channel.
            image.argb.forEachIndexed { index, pixel ->
                rgb[index * 3] = (pixel shr 16).toByte()
                rgb[index * 3 + 1] = (pixel shr 8).toByte()
                rgb[index * 3 + 2] = pixel.toByte()
                alpha[index] = (pixel ushr 24).toByte()
                if (pixel ushr 24 != 255) opaque = false
            }
            // Any pixel with alpha below 255 adds a grayscale soft mask. The mask is written first
            // so that its id exists for the image dictionary.
            val mask = if (opaque) "" else
                " /SMask ${stream("/Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} " +
                    "/ColorSpace /DeviceGray /BitsPerComponent 8", alpha)} 0 R"
            imageIds += stream("/Type /XObject /Subtype /Image /Width ${image.width} /Height ${image.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8$mask", rgb)
        }

        val pageIds = ArrayList<Int>(pages.size)
        for (page in pages) {
            val contentRef = stream("", page.content.toString().encodeToByteArray())
            // Page image indices map through imageIds into /Im names. Every page declares both
            // fonts, whether or not it uses them.
            val xobjects = if (page.images.isEmpty()) "" else " /XObject << ${page.images.joinToString(" ") { "/Im$it ${imageIds[it]} 0 R" } } >>"
            pageIds += obj(
                "<< /Type /Page /Parent $pagesId 0 R /MediaBox [0 0 ${page.width.roundToInt()} ${page.height.roundToInt()}] " +
                    "/Resources << /Font << /F1 ${fontIds[0]} 0 R /F2 ${fontIds[1]} 0 R >>$xobjects >> " +
                    "/Contents $contentRef 0 R >>"
            )
        }

        // Fills the reserved Pages slot now that all Kids ids are known.
        offsets[pagesId - 1] = out.size
        out.ascii("$pagesId 0 obj\n<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pageIds.size} >>\nendobj\n")
        // Encodes the title as UTF-16BE hex, four digits per char; for example, "A" becomes 0041.
        val safeTitle = title.map { it.code.toString(16).padStart(4, '0') }.joinToString("")
        val info = obj("<< /Producer (Techno-uchet Light) /Title <FEFF$safeTitle> >>")
        val xref = out.size
        out.ascii("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a ten-digit offset, a five-digit generation, n, and a
        // newline.
        offsets.forEach { out.ascii("${it.toString().padStart(10, '0')} 00000 n \n") }
        out.ascii("trailer\n<< /Size ${offsets.size + 1} /Root $catalog 0 R /Info $info 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.result()
    }

    /**
     * Writes glyph-to-Unicode pairs in bfchar blocks of up to 100. Code points above FFFF become
     * surrogate pairs; for example, 1F600 gives v = F600 and the pair d83d de00.
     */
    private fun toUnicode(used: Map<Int, Int>): String = buildString {
        append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
        append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
        append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n")
        used.entries.sortedBy { it.key }.chunked(100).forEach { chunk ->
            append("${chunk.size} beginbfchar\n")
            chunk.forEach { (gid, code) ->
                val encoded = if (code > 0xffff) {
                    val v = code - 0x10000
                    (0xd800 + (v shr 10)).toString(16).padStart(4, '0') + (0xdc00 + (v and 0x3ff)).toString(16).padStart(4, '0')
                } else code.toString(16).padStart(4, '0')
                appendLine("<${gid.toString(16).padStart(4, '0')}> <$encoded>")
            }
            append("endbfchar\n")
        }
        append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n")
    }

    internal fun font(bold: Boolean) = if (bold) fonts.bold else fonts.regular
    /**
     * getOrPut keeps the first code point seen for a glyph and ignores later ones.
     */
    internal fun used(bold: Boolean, glyph: Int, codePoint: Int) { usedGlyphs[if (bold) 1 else 0].getOrPut(glyph) { codePoint } }
    /**
     * Looks images up by reference, so an equal but separate array object is added again.
     */
    internal fun image(image: PdfImage): Int {
        val existing = images.indexOfFirst { it === image }
        if (existing >= 0) return existing
        images += image
        return images.lastIndex
    }

    private class Output {
        private var data = ByteArray(64 * 1024)
        var size = 0; private set
        fun bytes(bytes: ByteArray) {
            // Grows to double the current size, or to the exact need if that is larger.
            if (size + bytes.size > data.size) data = data.copyOf(maxOf(data.size * 2, size + bytes.size))
            bytes.copyInto(data, size)
            size += bytes.size
        }
        /**
         * Each char becomes its low byte.
         */
        fun ascii(text: String) = bytes(ByteArray(text.length) { text[it].code.toByte() })
        /**
         * Returns a copy trimmed to the written length.
         */
        fun result(): ByteArray = data.copyOf(size)
    }
}
