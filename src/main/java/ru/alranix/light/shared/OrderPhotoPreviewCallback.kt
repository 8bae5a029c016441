/*
 * Bridges the preview callback into suspension, resuming with the first bitmap result and ignoring
 * calls that come after the continuation has resumed or been cancelled.
 */
package ru.alranix.light.shared

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

@Suppress("DEPRECATION")
internal class OrderPhotoPreviewCallback(
    private val continuation: CancellableContinuation<Result<ImageBitmap>>,
) : (Result<ImageBitmap>) -> Unit {
    override fun invoke(result: Result<ImageBitmap>) {
        if (continuation.isActive) continuation.resume(result)
    }
}
