/*
 * Wraps the module matrix that ZXing's encoder builds for the text. encode keeps only that matrix.
 * Callers then read its side length through size and each module through dark.
 */
package ru.alranix.light.pdf

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/** Матрица модулей QR-кода без поля: текст в UTF-8, уровень коррекции M. */
internal class QrCode private constructor(private val matrix: ByteMatrix) {
    val size: Int get() = matrix.width

    /**
     * A cell holding 1 counts as dark, and any other byte reads as light.
     */
    fun dark(x: Int, y: Int): Boolean = matrix.get(x, y).toInt() == 1

    companion object {
        fun encode(text: String): QrCode = QrCode(
            Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
        )
    }
}
