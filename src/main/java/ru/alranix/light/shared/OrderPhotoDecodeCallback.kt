/*
 * Resumes a suspended decode with the first bitmap result; any call after resumption or
 * cancellation finds the continuation inactive and is dropped.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

@Suppress("DEPRECATION")
internal class OrderPhotoDecodeCallback(
    private val continuation: CancellableContinuation<Result<ImageBitmap>>,
) : (Result<ImageBitmap>) -> Unit {
    override fun invoke(result: Result<ImageBitmap>) {
        if (continuation.isActive) continuation.resume(result)
    }
}
