/*
 * Resumes a suspended byte load with the first result delivered; after resuming or cancelling, the
 * continuation is inactive, so further calls do nothing.
 */
package ru.alranix.light.shared

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

@Suppress("DEPRECATION")
internal class OrderPhotoBytesCallback(
    private val continuation: CancellableContinuation<Result<ByteArray>>,
) : (Result<ByteArray>) -> Unit {
    override fun invoke(result: Result<ByteArray>) {
        if (continuation.isActive) continuation.resume(result)
    }
}
