package ru.alranix.light.pdf

/** Шрифты документа и их сжатые zlib-версии. Сжатие выполняется один раз. */
class PdfFonts(regular: ByteArray, bold: ByteArray) {
    internal val regular = TrueTypeFont(regular)
    internal val bold = TrueTypeFont(bold)
    /**
     * Compressed once on first access and reused for every document built from these fonts.
     */
    internal val packedRegular: ByteArray by lazy { Deflate.zlib(regular) }
    internal val packedBold: ByteArray by lazy { Deflate.zlib(bold) }

    /** Заранее выполняет дорогой zlib-этап. */
    fun prepare() {
        // Reading the properties forces the lazy compression.
        packedRegular
        packedBold
    }
}
