/*
 * Holds the order helpers and screens that share this package: status and time checks, a VITA
 * shade badge, the photo-and-file block of an order, the notification settings screen and the
 * order picker for files shared from other apps. In the attachment block, saved files and pending
 * drafts are merged into one `Entry` shape. Pickers either hand drafts back through `onAdded` or
 * upload them at once through `ClientStore.addOrderFiles`. After an upload, a revision counter
 * goes up, and that makes the block read the order again from the store. One `busy` flag and one
 * message state are shared by every action in a block. Each settings change is applied locally
 * first and then saved, and a save counter decides which callback may still write the message.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Возвращает признак: время в формате HH:MM. */
fun validOrderTime(value: String): Boolean =
    Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]").matches(value)

/** Возвращает признак: заказ считается завершённым. */
fun isOrderDone(status: String): Boolean =
    status.lowercase().trim() in setOf("завершен", "завершён", "завершенный", "завершённый", "выполнено", "completed", "done")

/** Возвращает признак: заказ доступен для прикрепления. */
fun isOrderAttachable(status: String): Boolean =
    status.lowercase().trim() in setOf("в работе", "примерка", "на примерке", "in_progress", "in_work", "new", "fitting", "in progress")

/** Возвращает цвет для базового значения цвета по шкале VITA. */
fun vitaShadeColor(value: String): Color = when (value.uppercase().replace('.', ',').trim()) {
    "A1" -> Color(0xFFF0E7CD); "A2" -> Color(0xFFE4D4B5); "A3" -> Color(0xFFD7C29E)
    "A4" -> Color(0xFFBDA17A); "B1" -> Color(0xFFF5EDD5); "B2" -> Color(0xFFEBDCBA)
    "B3" -> Color(0xFFDBC698); "B4" -> Color(0xFFCDB67F); "C1" -> Color(0xFFE0DCCB)
    "C2" -> Color(0xFFD0C7AE); "C3" -> Color(0xFFBEB394); "C4" -> Color(0xFFA79B7D)
    "D2" -> Color(0xFFE1D3C2); "D3" -> Color(0xFFD0BDA7); "D4" -> Color(0xFFC4B08D)
    "BL1" -> Color(0xFFFAF8ED); "BL2" -> Color(0xFFF6F2E3); "BL3" -> Color(0xFFF2ECD9)
    "BL4" -> Color(0xFFECE4CC); "A3,5" -> Color(0xFFCAB18A)
    else -> Color(0xFFE6E6E6)
}

/** Показывает цвет VITA и детальное описание цвета. */
@Composable
fun VitaShadeBadge(shade: String, detail: String = "", compact: Boolean = false) {
    // Returns before laying anything out, so an empty shade and an empty detail leave no empty row
    // and no spacing behind.
    if (shade.isBlank() && detail.isBlank()) return
    // The compact variant tightens the gap between the chip and the detail from 8dp to 6dp.
    Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (shade.isNotBlank()) {
            val color = vitaShadeColor(shade)
            // Each compact size is the full size divided by 1.5: the corner is 8dp → about 5.33dp,
            // horizontal padding 10dp → about 6.67dp, the font 16sp → about 10.67sp, and vertical
            // padding and line height go from 6dp/24sp to 4dp/16sp. The border uses the fill
            // colour, so the chip has no visible outline. An unknown code still gets a chip in the
            // grey fallback colour from vitaShadeColor, which also upper-cases the code and turns
            // a dot into a comma first, so "a3.5" and "A3,5" pick the same colour.
            Surface(shape = RoundedCornerShape(if (compact) (8f / 1.5f).dp else 8.dp), color = color, border = BorderStroke(1.dp, color)) { Text(shade, modifier = Modifier.padding(horizontal = if (compact) (20f / 3f).dp else 10.dp, vertical = if (compact) 4.dp else 6.dp), color = Color(0xFF10263B), fontSize = if (compact) (32f / 3f).sp else 16.sp, lineHeight = if (compact) 16.sp else 24.sp) }
        }
        // `weight(1f, fill = false)` lets the detail shrink to the space left beside the chip
        // without stretching across it, so a long text is cut with an ellipsis after two lines.
        if (detail.isNotBlank()) Text(detail, modifier = Modifier.weight(1f, fill = false), color = palette().muted, fontSize = if (compact) 12.sp else 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}


/** Вложение, ещё не сохранённое в наряде. */
data class OrderFileDraft(
    val id: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val source: String = "camera",
    val path: String? = null
)

/**
 * Finishes a pick in direct mode and then uploads what was picked. `busy` is set again for the
 * whole upload and cleared in the store callback. Only a successful upload bumps `revision`, which
 * makes OrderFilesSection read the order again, and then calls `onChanged`. A failed upload shows
 * its error and leaves the list as it was.
 */
private fun attachOrderFiles(
    orderId: Long?,
    store: ClientStore,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
    result: Result<List<OrderFileDraft>>,
) {
    /**
     * The picker step is over, so the lock is released here first. That way the early return below
     * never leaves the buttons disabled.
     */
    busy.value = false
    /**
     * A failed pick shows its message. A successful pick sets null, which clears an error left by
     * an earlier action.
     */
    message.value = result.exceptionOrNull()?.message
    val added = result.getOrNull().orEmpty()
    /**
     * A failed or cancelled pick gives an empty list, because `getOrNull` is null. That case, and
     * a missing order id, end here without calling the store.
     */
    if (orderId == null || added.isEmpty()) return
    busy.value = true
    /**
     * `uploaded` is the store's result for the whole batch. Its error message replaces or clears
     * the message in the same way as the pick result did.
     */
    store.addOrderFiles(orderId, added) { uploaded ->
        busy.value = false
        message.value = uploaded.exceptionOrNull()?.message
        // The revision goes up only on success. OrderFilesSection keys its `store.workOrder` read
        // on this counter and shows the store's file list only once the counter is above zero.
        if (uploaded.isSuccess) {
            revision.intValue++
            onChanged()
        }
    }
}

/** Handles dropped files: staged via onAdded when given, otherwise attached to the order directly. */
private fun addDroppedFiles(
    onAdded: ((List<OrderFileDraft>) -> Unit)?,
    orderId: Long?,
    store: ClientStore,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
    dropped: List<OrderFileDraft>,
) {
    // In staged mode, dropped files go to the caller as drafts. Otherwise they are wrapped as a
    // successful result, so attachOrderFiles treats them exactly like a picker result, including
    // the early return when `orderId` is null.
    if (onAdded != null) onAdded(dropped)
    else attachOrderFiles(orderId, store, busy, message, onChanged, revision, Result.success(dropped))
}

/**
 * Binds the service's id-based preview call to one saved file, so an Entry only needs a size and a
 * callback.
 */
private fun previewFile(
    preview: (String, Int, (Result<ImageBitmap>) -> Unit) -> Unit,
    file: OrderFile,
    size: Int,
    done: (Result<ImageBitmap>) -> Unit,
) = preview(file.id, size, done)

/**
 * Saved attachments are read from the client store by file id. Drafts never come here, because
 * they return their bytes from memory.
 */
private fun readFile(store: ClientStore, file: OrderFile, done: (Result<ByteArray>) -> Unit) {
    store.readOrderFile(file.id, done)
}

/** Loads a photo from the backup, caching successful reads in fromBackup. */
private fun loadFromBackup(
    fromBackup: MutableMap<String, ByteArray>,
    services: AppServices,
    id: String,
    done: (Result<ByteArray>) -> Unit,
) {
    // The cache is keyed by file id and lives as long as OrderFilesSection keeps it for one order.
    // On a hit, `done` is called at once, inside this call, without going to the backup service.
    val cached = fromBackup[id]
    if (cached != null) {
        done(Result.success(cached))
        return
    }
    // Only successful reads are cached, so a failed download is tried again the next time the item
    // is tapped.
    services.backup.backupPhoto(id) { result ->
        if (result.isSuccess) fromBackup[id] = result.getOrThrow()
        done(result)
    }
}

/**
 * Opens a saved file or a draft through its `load` function and then hands the bytes to the
 * device. `busy` covers only the loading step and is cleared before `openOrderFile` runs.
 */
private fun openFile(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    services: AppServices,
    entry: Entry,
) {
    busy.value = true
    // For saved files `load` reads from the store. For drafts it returns the bytes in memory
    // straight away.
    entry.load { result ->
        busy.value = false
        // A load error is shown and the open step is skipped. A successful load clears the
        // message. An error from opening the file then overwrites it.
        message.value = result.exceptionOrNull()?.message
        result.onSuccess { bytes ->
            services.openOrderFile(entry.name, entry.mime, bytes) { opened ->
                message.value = opened.exceptionOrNull()?.message
            }
        }
    }
}

/**
 * Shared finish step for the three staged pickers. It unlocks the UI, shows or clears the error,
 * and passes the files to `onAdded` only on success. An empty successful list is still passed on.
 */
internal fun receivePicked(
    onAdded: (List<OrderFileDraft>) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    result: Result<List<OrderFileDraft>>,
) {
    busy.value = false
    message.value = result.exceptionOrNull()?.message
    result.onSuccess(onAdded)
}

/**
 * The staged camera action locks the buttons before starting the service, and receivePicked
 * unlocks them when the result arrives.
 */
private fun takePhoto(
    services: AppServices,
    busy: MutableState<Boolean>,
    onAdded: (List<OrderFileDraft>) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    services.takeOrderPhoto { result -> receivePicked(onAdded, busy, message, result) }
}

/**
 * Works like takePhoto, but lets the user choose existing photos instead of taking a new one.
 */
private fun pickPhotos(
    services: AppServices,
    busy: MutableState<Boolean>,
    onAdded: (List<OrderFileDraft>) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    services.pickOrderPhotos { result -> receivePicked(onAdded, busy, message, result) }
}

/**
 * Works like pickPhotos, but for files of any type, which is why documents and photos can both end
 * up as drafts.
 */
private fun pickFiles(
    services: AppServices,
    busy: MutableState<Boolean>,
    onAdded: (List<OrderFileDraft>) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    services.pickOrderFiles { result -> receivePicked(onAdded, busy, message, result) }
}

// Without staging: attach straight to the order's file store.
private fun uploadTakenPhoto(
    services: AppServices,
    busy: MutableState<Boolean>,
    orderId: Long?,
    store: ClientStore,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
) {
    // Unlike the staged camera action, the result goes to attachOrderFiles. That keeps `busy` set
    // again for the upload after the camera returns.
    busy.value = true
    services.takeOrderPhoto { result ->
        attachOrderFiles(orderId, store, busy, message, onChanged, revision, result)
    }
}

/**
 * The gallery version of uploadTakenPhoto: picked photos are saved into the order straight away.
 */
private fun uploadPickedPhotos(
    services: AppServices,
    busy: MutableState<Boolean>,
    orderId: Long?,
    store: ClientStore,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
) {
    busy.value = true
    services.pickOrderPhotos { result ->
        attachOrderFiles(orderId, store, busy, message, onChanged, revision, result)
    }
}

/**
 * The file-picker version of uploadTakenPhoto: picked files of any type are saved into the order
 * straight away.
 */
private fun uploadPickedFiles(
    services: AppServices,
    busy: MutableState<Boolean>,
    orderId: Long?,
    store: ClientStore,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
) {
    busy.value = true
    services.pickOrderFiles { result ->
        attachOrderFiles(orderId, store, busy, message, onChanged, revision, result)
    }
}


/**
 * Takes the text after the last dot, upper-cased and cut to 4 characters. For example, "scan.jpeg"
 * gives "JPEG", "a.tar.gz" gives "GZ" and "page.html5" gives "HTML". A name with no dot, or one
 * ending in a dot, gives a blank string, so the Russian word for "file" is shown instead.
 */
fun orderFileExtension(name: String): String =
    name.substringAfterLast('.', "").uppercase().take(4).ifBlank { "ФАЙЛ" }

/**
 * Uses binary units and rounds half up, with a comma as the decimal mark.
 */
fun orderFileSizeText(size: Long): String =
    when {
        // Anything below 1024 bytes is shown as a byte count, and a negative size also lands here.
        size < 1024 -> "$size Б"
        // Adding 512 rounds to the nearest kilobyte: 1536 gives (1536+512)/1024 = 2 КБ. The
        // largest value in this branch, 1048575, gives 1024 КБ.
        size < 1024 * 1024 -> "${(size + 512) / 1024} КБ"
        else -> {
            // Counts tenths of a megabyte, rounded by adding half a megabyte first: 1572864 bytes
            // gives (15728640+524288)/1048576 = 15, shown as "1,5 МБ". Exactly 1048576 bytes gives
            // 10, shown as "1,0 МБ".
            val tenths = (size * 10 + 512 * 1024) / (1024 * 1024)
            "${tenths / 10},${tenths % 10} МБ"
        }
    }


/** Общий вид сохранённого вложения и черновика. */
private class Entry(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val preview: ((Int, (Result<ImageBitmap>) -> Unit) -> Unit)? = null,
    val load: ((Result<ByteArray>) -> Unit) -> Unit
)

/**
 * Блок фото и файлов наряда: просмотр, добавление и удаление вложений.
 * С onAdded вложения копятся как черновики; с orderId и без onAdded
 * они сразу сохраняются в наряд.
 */
@Composable
fun OrderFilesSection(
    store: ClientStore,
    files: List<OrderFile>,
    pending: List<OrderFileDraft> = emptyList(),
    onAdded: ((List<OrderFileDraft>) -> Unit)? = null,
    onRemove: ((String) -> Unit)? = null,
    showTitle: Boolean = true,
    orderId: Long? = null,
    onChanged: () -> Unit = {},
    away: OrderFilesAway = OrderFilesAway()
) {
    // `services` supplies the pickers, previews, backup access and file opening used by every
    // action below.
    val services = LocalAppServices.current
    val p = palette()
    // A single error slot is shared by every action in this block, so the latest failure replaces
    // any earlier one.
    val error = remember { mutableStateOf<String?>(null) }
    // A single lock is shared by every picker, upload, open and remove control. While it is set,
    // all of them are disabled.
    val busy = remember { mutableStateOf(false) }
    // Id of the saved or draft photo shown in the viewer. Null means the viewer is closed.
    var viewerId by remember { mutableStateOf<String?>(null) }
    // Keyed on `orderId`, so showing another order starts again at 0 and the caller's file list is
    // used again.
    val contentRevision = remember(orderId) { mutableIntStateOf(0) }

    // После прямого сохранения наряд перечитывается из хранилища.
    val savedOrder = remember(orderId, contentRevision.intValue) {
        // This read runs on the first composition as well, while the revision is still 0. The
        // order's status, number and `filesAway` therefore come from the store even before
        // anything is uploaded.
        orderId?.let { store.workOrder(it) }
    }
    // The caller's list is replaced only after at least one direct upload in this block. If the
    // store returns no order, the caller's list is kept.
    val files = if (orderId != null && contentRevision.intValue > 0) {
        savedOrder?.files ?: files
    } else {
        files
    }
    // Whenever the store has the order, its away summary wins over the `away` argument, whatever
    // the revision is.
    val away = savedOrder?.filesAway ?: away

    // Прямой режим: наряд уже сохранён и ещё принимает вложения.
    // Отложенный режим (передан onAdded) — всегда.
    val directSave = orderId != null && onAdded == null &&
        savedOrder?.status?.let { isOrderAttachable(it) } == true
    // Staged mode accepts files in any order state, while direct mode needs a stored status that
    // isAttachable accepts. When neither holds, the drop target is disabled and no add buttons are
    // shown.
    val attachable = onAdded != null || directSave
    // With a stored number of 42, the drop label reads "в наряд №42". Without a stored order, it
    // is the plain "в наряд".
    val dropTarget = savedOrder?.number?.let { "в наряд №$it" } ?: "в наряд"

    // With onAdded, drops become drafts. Without it, drops are saved straight
    // into orderId.
    FileDropTarget(
        enabled = attachable,
        label = dropTarget,
        onFiles = { dropped ->
            addDroppedFiles(onAdded, orderId, store, busy, error, onChanged, contentRevision, dropped)
        }
    )


    // Saved files come first and drafts follow, and this order carries over to the grid, the list
    // and the photo viewer.
    val entries = buildList {
        files.forEach { f ->
            add(Entry(
                id = f.id,
                name = f.name,
                mime = f.mime,
                size = f.size,
                preview = services.previewOrderPhoto?.let { preview ->
                    { maxPx, done -> previewFile(preview, f, maxPx, done) }
                },
                load = { done -> readFile(store, f, done) }
            ))
        }
        // Drafts have no preview closure and no store id to read from. Their size is the length of
        // the byte array, and `load` hands back those bytes.
        pending.forEach { d ->
            add(Entry(
                id = d.id,
                name = d.name,
                mime = d.mime,
                size = d.bytes.size.toLong(),
                load = { done -> done(Result.success(d.bytes)) }
            ))
        }
    }

    // Counts saved files and drafts only. Backup-only and missing items are counted separately,
    // from `away`.
    val total = entries.size
    // Фото — сеткой по 3, остальное — списком.
    val photoEntries = entries.filter { it.mime.startsWith("image/") }
    val docEntries = entries.filter { !it.mime.startsWith("image/") }
    // The viewer swipes through the photos in the same order as the grid, built from each entry's
    // own `load` and `preview`.
    val viewerPhotos = photoEntries.map { OrderPhotoSource(it.id, it.name, it.load, it.preview) }
    // The dialog is drawn only while the chosen id is still among the photos. If that photo is
    // removed, the viewer disappears even though `viewerId` stays set.
    viewerId?.let { id ->
        if (viewerPhotos.any { it.id == id }) {
            OrderPhotoDialog(viewerPhotos, id, onDismiss = { viewerId = null })
        }
    }

    // Фото, удалённые с телефона: грузятся лениво из резервной копии
    // и просматриваются в том же модальном окне с пролистыванием.
    val backupPhotoCache = remember(orderId) { mutableMapOf<String, ByteArray>() }


    // Backup photos get their own viewer state, because they are swiped through separately from
    // the photos on the phone.
    var backupViewerId by remember { mutableStateOf<String?>(null) }
    // Only backup items with an image MIME type join this viewer. They have no preview, so their
    // bytes come through loadFromBackup and its cache.
    val backupPhotos = away.inBackupFiles
        .filter { it.mime.startsWith("image/") }
        .map { f ->
            OrderPhotoSource(
                id = f.id,
                name = f.name,
                load = { done -> loadFromBackup(backupPhotoCache, services, f.id, done) },
                preview = null
            )
        }
    // Same guard as the main viewer: the dialog shows only while the id is still among the backup
    // photos.
    backupViewerId?.let { id ->
        if (backupPhotos.any { it.id == id }) {
            OrderPhotoDialog(backupPhotos, id, onDismiss = { backupViewerId = null })
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // An empty attachment list shows the bare title. Otherwise the title shows the count of
        // saved files and drafts together.
        if (showTitle) {
            Text(
                if (total == 0) "Фото и файлы" else "Фото и файлы · $total",
                color = p.text,
                fontSize = if (largeUi) 17.sp else 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // ── Фото — сеткой 3 в ряд, квадратные ячейки ──
        if (photoEntries.isNotEmpty()) {
            Text(
                "Фото · ${photoEntries.size}",
                color = p.muted,
                fontSize = 13.sp
            )
            // Photos are laid out three to a row: 7 photos give rows of 3, 3 and 1. The last row
            // is filled with two spacers, so each cell keeps a third of the width.
            photoEntries.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Weight 1 with a 1:1 aspect ratio makes each cell a square, one third of the
                    // row minus the 8dp gaps.
                    row.forEach { entry ->
                        Box(
                            modifier = Modifier.weight(1f).aspectRatio(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Tapping a thumbnail opens the viewer at that photo. The same
                            // `preview` and `load` closures feed both the thumbnail and the
                            // viewer.
                            OrderPhotoThumbnail(
                                id = entry.id,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(p.surface2),
                                preview = entry.preview,
                                load = entry.load,
                                onClick = { viewerId = entry.id },
                            )
                            // The remove badge appears only when a remove callback is given. It
                            // passes the entry id for saved files and drafts alike, and is
                            // disabled while `busy` is set.
                            if (onRemove != null) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.55f))
                                        .clickable(enabled = !busy.value) { onRemove(entry.id) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        AppIcons.close, "Убрать фото", Modifier.size(18.dp), Color.White
                                    )
                                }
                            }
                        }
                    }
                    // Добавить пустышки до трёх колонок, чтобы карточки
                    // не растягивались на всю ширину.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        // ── Файлы — одной колонкой: имя занимает всю ширину ──
        if (docEntries.isNotEmpty()) {
            Text(
                "Файлы · ${docEntries.size}",
                color = p.muted,
                fontSize = 13.sp
            )
            // Tapping a document row clears the old error and opens the file. Rows ignore taps
            // while another action holds `busy`.
            docEntries.forEach { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(p.surface2)
                        .clickable(enabled = !busy.value) { error.value = null; openFile(busy, error, services, entry) }
                        .padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The square badge shows the short extension from orderFileExtension, such as
                    // "PDF" or the fallback word.
                    Box(
                        modifier = Modifier
                            .size(if (largeUi) 46.dp else 40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(p.tint),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            orderFileExtension(entry.name),
                            color = p.tintText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            entry.name,
                            color = p.text,
                            fontSize = if (largeUi) 16.sp else 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // For a draft, the size shown is the length of its byte array.
                        Text(
                            orderFileSizeText(entry.size),
                            color = p.muted,
                            fontSize = 12.sp
                        )
                    }
                    // When removing is allowed, the close button replaces the chevron. Without
                    // `onRemove`, the row only opens the file.
                    if (onRemove != null) {
                        IconButton(
                            onClick = { onRemove(entry.id) },
                            enabled = !busy.value
                        ) {
                            Icon(AppIcons.close, "Убрать файл", tint = p.muted)
                        }
                    } else {
                        Icon(AppIcons.chevronRight, null, tint = p.muted, modifier = Modifier.padding(end = 6.dp))
                    }
                }
            }
        }

        // ── То, чего нет на телефоне, но есть в резервной копии ──
        if (away.inBackup > 0) {
            // The count in this heading comes from `away.inBackup`, while the rows below are built
            // from `away.inBackupFiles`.
            Text(
                "В резервной копии · ${away.inBackup}",
                color = p.muted,
                fontSize = 13.sp
            )
            // The hint text switches between singular and plural wording only for a count of
            // exactly 1.
            HintText(
                if (away.inBackup == 1) "Фото удалено с телефона, есть в резервной копии. Нажмите — оно загрузится из копии для просмотра."
                else "Фото удалены с телефона, есть в резервной копии. Нажмите — фото загрузится из копии для просмотра."
            )
            // Each backup row opens by type: images go to the backup viewer, and other files are
            // downloaded and opened on the device.
            away.inBackupFiles.forEach { f ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(p.surface2)
                        .clickable(enabled = !busy.value) {
                            if (f.mime.startsWith("image/")) {
                                // Only the id is set here. The bytes load through the viewer's
                                // `load` closure.
                                backupViewerId = f.id
                            } else {
                                // Прочие файлы загружаются из копии и
                                // открываются средствами устройства.
                                busy.value = true
                                // The old error is cleared before loading. On a cache hit, the
                                // callback below runs at once, so `busy` is set and cleared within
                                // this one tap.
                                error.value = null
                                loadFromBackup(backupPhotoCache, services, f.id) { result ->
                                    busy.value = false
                                    // A download error is shown, and the file is opened only on
                                    // success. An open error then replaces the message.
                                    error.value = result.exceptionOrNull()?.message
                                    result.onSuccess { bytes ->
                                        services.openOrderFile(f.name, f.mime, bytes) { opened ->
                                            error.value = opened.exceptionOrNull()?.message
                                        }
                                    }
                                }
                            }
                        }
                        .padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(if (largeUi) 46.dp else 40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(p.tint),
                        contentAlignment = Alignment.Center
                    ) {
                        // Backup rows show a fixed icon instead of an extension badge.
                        Icon(AppIcons.addPhoto, null, Modifier.size(20.dp), p.tintText)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            f.name,
                            color = p.text,
                            fontSize = if (largeUi) 16.sp else 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The size is followed by a marker saying the file lives only in the
                        // backup.
                        Text(
                            orderFileSizeText(f.size) + " · в резервной копии",
                            color = p.muted,
                            fontSize = 12.sp
                        )
                    }
                    Icon(AppIcons.chevronRight, null, tint = p.muted, modifier = Modifier.padding(end = 6.dp))
                }
            }
        }
        // A single missing photo gets singular wording. Larger counts use plural wording with the
        // number in brackets.
        if (away.missing > 0) {
            NoticeBox(
                if (away.missing == 1) "Фото нет на телефоне и не найдено в резервной копии"
                else "Фото нет на телефоне и не найдены в резервной копии (${away.missing})",
                isError = true,
            )
        }

        // The placeholder shows only when there are no saved files, no drafts and nothing reported
        // by `away`.
        if (entries.isEmpty() && !away.any) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(p.surface2)
                    .padding(vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(AppIcons.attach, null, tint = p.muted)
                HintText("Вложений пока нет")
            }
        }

        // ── Кнопки: добавить вложения ──
        if (onAdded != null) {
            // Staged buttons: each clears the old error, then starts a picker whose files come
            // back through `onAdded` as drafts.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ActionButton(
                    text = "Камера",
                    onClick = { error.value = null; takePhoto(services, busy, onAdded, error) },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                )
                ActionButton(
                    text = "Галерея",
                    onClick = { error.value = null; pickPhotos(services, busy, onAdded, error) },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                )
                ActionButton(
                    text = "Файлы",
                    onClick = { error.value = null; pickFiles(services, busy, onAdded, error) },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                )
            }
        }
        // Each picker sets busy until the files are saved; bumping contentRevision afterwards
        // re-reads the order so the new files show.
        if (directSave) {
            // «Сделать фото» на всю ширину, ниже — галерея и загрузка файла.
            ActionButton(
                text = "Сделать фото",
                onClick = { error.value = null; uploadTakenPhoto(services, busy, orderId, store, error, onChanged, contentRevision) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            )
            // The direct-mode gallery and file buttons go through attachOrderFiles, so the pick
            // and the upload both hold `busy`.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ActionButton(
                    text = "Из галереи",
                    onClick = { uploadPickedPhotos(services, busy, orderId, store, error, onChanged, contentRevision) },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                )
                ActionButton(
                    text = "Загрузить файл",
                    onClick = { uploadPickedFiles(services, busy, orderId, store, error, onChanged, contentRevision) },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value
                )
            }
        }
        // In direct mode, this hint shows for the whole time `busy` is set, which covers both the
        // picker and the upload.
        if (busy.value && directSave) {
            HintText("Сохраняем в наряд…")
        }
        // Shows the single shared error slot, which holds the last failed pick, upload, load or
        // open.
        error.value?.let { NoticeBox(it, isError = true) }
    }
}

/**
 * Notification settings are kept in a local copy taken from the store once per `store`. Every
 * control writes a changed copy through saveNotificationSettings, so the screen updates at once
 * and does not wait for the save. The reminder hours have their own text state, so input that is
 * out of range can stay in the field without being saved.
 */
@Composable
fun OrderNotificationSettingsScreen(store: ClientStore) {
    // Read once for each `store` instance. After that, the local copy is the source the screen
    // draws from.
    val localSettings = remember(store) { mutableStateOf(store.orderNotificationSettings()) }
    // Holds the raw field text, which may be empty or out of range, separately from the saved hour
    // count.
    val reminderText = remember(store) { mutableStateOf(localSettings.value.reminderHours.toString()) }
    val message = remember(store) { mutableStateOf<String?>(null) }
    // Bumped by every save; only the latest save may set the message.
    val saveRevision = remember(store) { mutableIntStateOf(0) }
    val appServices = LocalAppServices.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionCard(title = "Уведомления", icon = AppIcons.clock) {
            // Switching off only saves the flag. The other settings stay in the copy and are
            // hidden by the checks below.
            SwitchRow(
                title = "Включить уведомления",
                checked = localSettings.value.enabled,
                onCheckedChange = { enabled ->
                    // Switching on saves the flag, then asks Android for the permissions.
                    saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(enabled = enabled))
                    if (enabled) appServices.enableOrderNotifications()
                },
            )
            // When notifications are off, the settings sections are hidden and only this hint is
            // shown.
            if (!localSettings.value.enabled) {
                HintText("Включите, чтобы получать сводку дня и напоминания о сдачах и примерках.")
            }
        }

        // The summary, reminder, quiet-time and permission sections exist only while notifications
        // are on. Their values are kept even while hidden.
        if (localSettings.value.enabled) {
            SectionCard(title = "Сводка дня") {
                SwitchRow(
                    title = "Сводка сегодняшних сдач и примерок",
                    checked = localSettings.value.summaryEnabled,
                    onCheckedChange = { checked ->
                        saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(summaryEnabled = checked))
                    },
                )
                if (localSettings.value.summaryEnabled) {
                    // The time field appears only while the summary is on. Each value it reports
                    // is saved straight away.
                    OrderTimeField("Время сводки", localSettings.value.summaryTime) { value ->
                        saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(summaryTime = value))
                    }
                }
            }

            SectionCard(title = "Напоминания") {
                SwitchRow(
                    title = "Напоминать о сдачах и примерках",
                    checked = localSettings.value.remindersEnabled,
                    onCheckedChange = { checked ->
                        saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(remindersEnabled = checked))
                    },
                )
                if (localSettings.value.remindersEnabled) {
                    // Non-digits are dropped and at most 3 digits are kept, so "1a2b" becomes
                    // "12". A value of 200, or an empty field, shows the range message and is not
                    // saved. A valid value saves a new copy, and a successful save clears that
                    // message.
                    OutlinedTextField(
                        value = reminderText.value,
                        onValueChange = { value ->
                            val text = value.filter { it in '0'..'9' }.take(3)
                            reminderText.value = text
                            val hours = text.toIntOrNull()
                            if (hours == null || hours !in 0..168) {
                                message.value = "Укажите от 0 до 168 часов"
                            } else {
                                // The range check has already passed, so only hours from 0 to 168
                                // reach the store.
                                saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(reminderHours = hours))
                            }
                        },
                        label = { AppText("За сколько часов напоминать") },
                        isError = reminderText.value.toIntOrNull()?.let { it !in 0..168 } ?: true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        colors = fieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // This time is saved the same way, each time the field reports a value.
                    OrderTimeField("Время напоминания, если время не указано", localSettings.value.defaultTime) { value ->
                        saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(defaultTime = value))
                    }
                }
            }
        }

        // Backup reminder settings are shown whether notifications are on or off, and they go
        // through the same save path.
        BackupReminderSettings(localSettings.value) { next -> saveNotificationSettings(store, localSettings, saveRevision, message, next) }

        if (localSettings.value.enabled) {
            SectionCard(title = "Тихое время") {
                SwitchRow(
                    title = "Без звука в заданные часы",
                    checked = localSettings.value.quietEnabled,
                    onCheckedChange = { checked ->
                        saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(quietEnabled = checked))
                    },
                )
                if (localSettings.value.quietEnabled) {
                    // The start and end fields share the row equally, each taking half the width.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) {
                            OrderTimeField("Начало", localSettings.value.quietStart) { start ->
                                saveNotificationSettings(
                                    store,
                                    localSettings,
                                    saveRevision,
                                    message,
                                    localSettings.value.copy(quietStart = start),
                                )
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            OrderTimeField("Конец", localSettings.value.quietEnd) { end ->
                                saveNotificationSettings(store, localSettings, saveRevision, message, localSettings.value.copy(quietEnd = end))
                            }
                        }
                    }
                    HintText("В этот период уведомления приходят без звука.")
                }
            }

            // Label, hint and action come from the app services, so this screen only places the
            // button.
            ActionButton(
                text = appServices.orderNotificationPermissionsLabel,
                onClick = appServices.openOrderNotificationPermissions,
                modifier = Modifier.fillMaxWidth(),
                false,
            )
            HintText(appServices.orderNotificationPermissionsHint)
        }

        // Shows only the latest message (a wrong hour count or a failed save). It stays until another action replaces it.
        message.value?.let { NoticeBox(it, isError = true) }
    }
}

/**
 * Applies `next` locally first, so the screen changes even if the store later fails. For example,
 * if save 1 and then save 2 start before either finishes, `revision` is 2. A late callback from
 * save 1 sees `version` 1 and is ignored, and the result of save 2 sets or clears the message.
 */
private fun saveNotificationSettings(store: ClientStore, settings: MutableState<OrderNotificationSettings>, revision: MutableIntState, message: MutableState<String?>, next: OrderNotificationSettings) {
    settings.value = next
    // The captured version identifies this save: only the callback of the latest save may touch
    // the message.
    val version = ++revision.intValue
    // A successful latest save sets the message to null, which also removes an earlier hours-range
    // warning.
    store.saveOrderNotificationSettings(next) { result ->
        if (version == revision.intValue) message.value = result.exceptionOrNull()?.message
    }
}

/** Выбор наряда для файлов, переданных в приложение из других программ. */
@Composable
fun SharedOrderFilesDialog(store: ClientStore, count: Int, onSelect: (Long) -> Unit, onCancel: () -> Unit, busy: Boolean = false) {
    // The list is re-read when store or count changes.
    val orders = remember(store, count) { store.allWorkOrders().filter { isOrderAttachable(it.status) } }
    // The search text survives changes to `store` and `count`, while the list of orders is rebuilt
    // from them.
    val search = remember { mutableStateOf("") }
    // Back or outside taps are ignored while `busy` is set, the same as the cancel button. The
    // title combines the count with filesWord, for example "Прикрепить 3 файла к наряду".
    AppSheet(
        onDismiss = { if (!busy) onCancel() },
        dismissButton = { SharedOrderFilesCancelButton(busy, onCancel) },
        title = { Text("Прикрепить ${count} ${filesWord(count)} к наряду") },
        scrollable = false,
    ) { SharedOrderFilesColumn(orders, busy, onSelect, search) }
}

/**
 * Russian plural forms: 1 and 21 give "файл", 2 to 4 and 22 give "файла", and 0, 5, 11 to 14 and
 * 112 give "файлов". The 11 to 14 check must come first, or 11 would match the `% 10 == 1` rule.
 */
private fun filesWord(count: Int): String = when {
    count % 100 in 11..14 -> "файлов"
    count % 10 == 1 -> "файл"
    count % 10 in 2..4 -> "файла"
    else -> "файлов"
}

/**
 * The search field filters the orders passed in. The list is capped at 380dp and scrolls on its
 * own, because the sheet is opened with scrolling turned off.
 */
@Composable
private fun SharedOrderFilesColumn(
    orders: List<WorkOrderSummary>,
    busy: Boolean,
    onSelect: (Long) -> Unit,
    search: MutableState<String>,
) = Column {
    OutlinedTextField(
        value = search.value,
        onValueChange = { search.value = it },
        label = { Text("Поиск") },
    )
    LazyColumn(Modifier.heightIn(max = 380.dp)) {
        // The filter matches the query case-insensitively against the number, client and patient
        // joined by spaces. An empty query keeps every order, since every string contains the
        // empty string.
        val shown = orders.filter {
            "${it.number} ${it.clientName} ${it.patientName}".contains(search.value, ignoreCase = true)
        }
        // Rows are built by index over the filtered list, so each tap passes the id of the order
        // that row shows.
        items(shown.size) { index ->
            val order = shown[index]
            // Selecting an order only reports its id. The buttons are disabled while the caller
            // reports `busy`.
            TextButton(
                onClick = { onSelect(order.id) },
                enabled = !busy,
            ) { Text("№${order.number} · ${order.clientName} · ${order.patientName}") }
        }
        // This text is shown both when the query matches nothing and when no order is in a state
        // that accepts attachments.
        if (shown.isEmpty()) {
            item {
                Text(
                    "Заказы не найдены",
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Disabled while `busy` is set, matching the dismiss guard in SharedOrderFilesDialog.
 */
@Composable
private fun SharedOrderFilesCancelButton(busy: Boolean, onCancel: () -> Unit) {
    TextButton(onClick = onCancel, enabled = !busy) { Text("Отмена") }
}
