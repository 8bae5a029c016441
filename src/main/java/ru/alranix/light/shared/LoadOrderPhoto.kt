/*
 * Loads an order photo into the two Compose states. It prefers the source's preview function;
 * otherwise it fetches raw bytes and decodes them through the services, passing 2048 either way.
 * Each callback step is wrapped as a suspension, and image and error end up mutually exclusive.
 */
package ru.alranix.light.shared

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadOrderPhoto(
    source: OrderPhotoSource,
    services: AppServices,
    image: MutableState<ImageBitmap?>,
    error: MutableState<String?>,
) {
    // A platform preview is used when available; otherwise the raw bytes are loaded and decoded.
    val result = source.preview?.let { preview ->
        suspendCancellableCoroutine<Result<ImageBitmap>> { continuation ->
            preview(2048, OrderPhotoPreviewCallback(continuation))
        }
    } ?: run {
        val bytes = suspendCancellableCoroutine<Result<ByteArray>> { continuation ->
            source.load(OrderPhotoBytesCallback(continuation))
        }
        val loadError = bytes.exceptionOrNull()
        if (loadError == null) {
            suspendCancellableCoroutine<Result<ImageBitmap>> { continuation ->
                services.decodeOrderPhoto(bytes.getOrThrow(), 2048, OrderPhotoDecodeCallback(continuation))
            }
        } else {
            Result.failure(loadError)
        }
    }
    image.value = result.getOrNull()
    // On success this is null, and a failure with no message gets the fixed fallback text.
    error.value = result.exceptionOrNull()?.message
        ?: "Не удалось открыть фото".takeIf { result.isFailure }
}
