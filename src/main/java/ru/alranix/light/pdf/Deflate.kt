/*
 * Compresses a byte array in memory in one pass. Closing the deflater stream through use finishes
 * the last block before the bytes are read.
 */
package ru.alranix.light.pdf

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream

/** Сжатие для потоков /FlateDecode: zlib-обёртка (RFC 1950). */
internal object Deflate {
    /**
     * The output buffer is read only after use has closed the deflater, so the zlib stream is
     * complete.
     */
    fun zlib(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(data) } }.toByteArray()
}
