package ru.alranix.light.shared

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Loading is callback-based; preview is optional.
 */
internal data class OrderPhotoSource(
    val id: String,
    val name: String,
    val load: ((Result<ByteArray>) -> Unit) -> Unit,
    // Загрузка уменьшенного изображения заданного размера.
    val preview: ((Int, (Result<ImageBitmap>) -> Unit) -> Unit)? = null
)
