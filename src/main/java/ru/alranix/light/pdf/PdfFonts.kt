package ru.alranix.light.pdf

import android.content.Context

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

    companion object {
        /** DejaVu Sans (обычный и полужирный) из assets приложения. */
        fun load(context: Context): PdfFonts {
            fun read(name: String) = context.assets.open(name).use { it.readBytes() }
            return PdfFonts(read("DejaVuSans.ttf"), read("DejaVuSans-Bold.ttf"))
        }
    }
}
