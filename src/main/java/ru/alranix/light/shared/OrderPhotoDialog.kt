/*
 * Shows order photos in two ways: a full-screen dialog that pages through a list, and a small
 * clickable thumbnail. The dialog opens on the photo whose id matches the selected id. Keyboard
 * shortcuts and the arrow buttons all move pages through the shared step helper, which ignores
 * moves past either end. Each page loads its image once per photo id and keeps its own bitmap or
 * error. The loaded image on each page can be pinch-zoomed and panned. The thumbnail loads a small
 * preview and passes clicks to its caller.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun OrderPhotoDialog(
    photos: List<OrderPhotoSource>,
    selectedId: String,
    onDismiss: () -> Unit,
) {
    val services = LocalAppServices.current
    // indexOfFirst returns -1 when no photo has selectedId, and coerceAtLeast turns that into 0,
    // so the pager opens on the first photo. With ids [a, b, c] and selectedId "b", it opens on
    // page 1.
    val initialIndex = photos.indexOfFirst { photo -> photo.id == selectedId }.coerceAtLeast(0)
    // pageCount is a lambda, so the pager always reads the current list size.
    val pagerState = rememberPagerState(initialPage = initialIndex, pageCount = { photos.size })
    val scope = rememberCoroutineScope()
    // Only Previous and Next report true as handled; every other shortcut returns false.
    ShortcutHandler { shortcut ->
        when (shortcut) {
            Shortcut.Previous -> pagerState.step(photos, scope, -1)
            Shortcut.Next -> pagerState.step(photos, scope, 1)
            else -> return@ShortcutHandler false
        }
        true
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogBackLayer(enabled = true, onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(12.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // getOrNull and orEmpty give an empty title when the current page has no matching
                // photo.
                Text(photos.getOrNull(pagerState.currentPage)?.name.orEmpty(), modifier = Modifier.weight(1f), color = Color.White)
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    key = { index -> photos[index].id },
                ) { index ->
                    val photo = photos[index]
                    // This state is remembered per photo id, so recomposition keeps the loaded
                    // bitmap or error. loadOrderPhoto receives both holders to fill.
                    val image = remember(photo.id) { mutableStateOf<ImageBitmap?>(null) }
                    val error = remember(photo.id) { mutableStateOf<String?>(null) }
                    LaunchedEffect(photo.id) { loadOrderPhoto(photo, services, image, error) }
                    val loaded = image.value
                    if (loaded != null) {
                        // active is true only for the page the pager shows. ZoomOrderPhoto keys
                        // its zoom state on it, so a page resets its zoom and pan whenever it
                        // gains or loses that role.
                        ZoomOrderPhoto(photo.name, loaded, active = pagerState.currentPage == index)
                    } else {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The error text replaces the spinner once an error is set. Until then
                            // the spinner shows.
                            error.value?.let { Text(it, color = Color.White) } ?: CircularProgressIndicator()
                        }
                    }
                }
                // Arrows appear only with two or more photos, and each one hides at its end. With
                // three photos, page 0 shows only ›, and page 2 shows only ‹.
                if (photos.size > 1) {
                    if (pagerState.currentPage > 0) {
                        TextButton(onClick = { pagerState.step(photos, scope, -1) }, modifier = Modifier.align(Alignment.CenterStart)) { Text("‹") }
                    }
                    if (pagerState.currentPage < photos.lastIndex) {
                        TextButton(onClick = { pagerState.step(photos, scope, 1) }, modifier = Modifier.align(Alignment.CenterEnd)) { Text("›") }
                    }
                }
            }
            // Счетчик и подсказка навигации
            if (photos.size > 1) {
                // The counter is one-based: page 0 of three photos reads "1 / 3".
                Text(
                    "${pagerState.currentPage + 1} / ${photos.size} · Листайте влево или вправо, на компьютере — кнопками ‹ › или стрелками",
                    modifier = Modifier.padding(8.dp),
                    color = Color.White,
                )
            }
        }
        }
    }
}

/**
 * Moves the pager by delta with an animation. A target outside photos.indices is dropped, such as
 * -1 from page 0 or 3 from the last of three, so callers need no bounds check. The scroll runs in
 * the given scope and ends if that scope is cancelled.
 */
private fun PagerState.step(photos: List<OrderPhotoSource>, scope: CoroutineScope, delta: Int) {
    val target = currentPage + delta
    if (target in photos.indices) scope.launch { animateScrollToPage(target) }
}

@Composable
private fun ZoomOrderPhoto(name: String, image: ImageBitmap, active: Boolean) {
    // Zoom and offset return to 1 and zero whenever the image or the active flag changes.
    var zoom by remember(image, active) { mutableFloatStateOf(1f) }
    var offset by remember(image, active) { mutableStateOf(Offset.Zero) }
    Column(modifier = Modifier.fillMaxSize()) {
        // Setting clip on the graphics layer keeps the scaled image from drawing outside this box.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .graphicsLayer { clip = true }
                .pointerInput(image, active) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets a gesture begin even if another handler,
                        // such as the pager, already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        // The loop runs until no pointer is pressed, so one gesture covers the
                        // whole touch.
                        do {
                            val event = awaitPointerEvent()
                            // Zoom multiplies across events, so pinching to 2x and then 1.5x gives
                            // 3x. Pan adds up in the same way, and neither value is clamped.
                            zoom *= event.calculateZoom()
                            offset += event.calculatePan()
                        } while (event.changes.any { it.pressed })
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bitmap = image,
                contentDescription = name,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    scaleX = zoom
                    scaleY = zoom
                    translationX = offset.x
                    translationY = offset.y
                },
                contentScale = ContentScale.Fit,
            )
        }
        TextButton({ zoom = 1f; offset = Offset.Zero }, modifier = Modifier.fillMaxWidth()) { Text("Сбросить масштаб") }
    }
}

/**
 * With a preview function, the thumbnail asks it for a bitmap, passing 192. Otherwise it calls
 * load for raw bytes and decodes them through the app services, also passing 192. Failure in
 * either step shows a text label instead of the spinner.
 */
@Composable
fun OrderPhotoThumbnail(
    id: String,
    load: ((Result<ByteArray>) -> Unit) -> Unit,
    modifier: Modifier = Modifier.size(64.dp).padding(4.dp),
    preview: ((Int, (Result<ImageBitmap>) -> Unit) -> Unit)? = null,
    onClick: () -> Unit,
) {
    val services = LocalAppServices.current
    // Both values are keyed by id, so a new id clears them and the effect loads again.
    var image by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        if (preview != null) {
            preview(192) { previewResult ->
                failed = previewResult.isFailure
                image = previewResult.getOrNull()
            }
        } else {
            // A failed load sets failed at once. Successful bytes can still end as failed if
            // decoding fails.
            load { result ->
                result.onSuccess { bytes ->
                    services.decodeOrderPhoto(bytes, 192) { decoded -> failed = decoded.isFailure; image = decoded.getOrNull() }
                }.onFailure { failed = true }
            }
        }
    }
    Box(modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        val loaded = image
        // Crop fills the whole thumbnail and cuts off whatever overflows its bounds.
        if (loaded != null) Image(loaded, "Просмотреть фото", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (failed) Text("Фото", color = palette().muted) else CircularProgressIndicator(Modifier.size(20.dp))
    }
}
