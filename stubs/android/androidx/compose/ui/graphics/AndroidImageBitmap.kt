// Stand-in for Compose for Android's Bitmap.asImageBitmap() (not served here): the pixels are copied into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    pixels.forEach(bytes::putInt) // ARGB ints in little-endian order are BGRA bytes
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(info)
    skia.installPixels(info, bytes.array(), width * 4)
    return skia.asComposeImageBitmap()
}
