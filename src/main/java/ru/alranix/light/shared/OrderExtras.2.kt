package ru.alranix.light.shared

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Вложение, ещё не сохранённое в наряде. */
data class OrderFileDraft(
    val id: String,
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val source: String = "camera",
    val path: String? = null
)

/** Лимит вложений за один выбор. */
private const val MAX_ORDER_FILES = OrderFiles.MAX_FILES

fun orderFileSizeText(size: Long): String = when {
    size >= 1_048_576 -> {
        // Truncates to one decimal instead of rounding. 1_572_864 bytes is exactly 1.5 → "1.5 МБ",
        // and 2_086_666 bytes (≈1.99) → "1.9 МБ".
        val mb = size / 1_048_576.0
        "${((mb * 10).toLong()) / 10.0} МБ"
    }
    // Rounds half up to whole KB. 1535 → "1 КБ", 1536 → "2 КБ", and 1_048_575 → "1024 КБ", just
    // under the MB threshold.
    size >= 1024 -> "${(size / 1024 + if (size % 1024 >= 512) 1 else 0)} КБ"
    else -> "$size Б"
}

/**
 * No dot gives "ФАЙЛ". Only the part after the last dot is kept, cut to 5 characters: "a.tar.gz" →
 * "GZ", "x.jpeg" → "JPEG".
 */
fun orderFileExtension(name: String): String =
    name.substringAfterLast('.', missingDelimiterValue = "ФАЙЛ")
        .take(5).uppercase()

/** Наряд ещё принимает вложения (не Закрыт и не Отменён). */
private fun isOrderAttachable(status: String): Boolean =
    status != WorkOrderStatus.CLOSED && status != WorkOrderStatus.CANCELLED

/**
 * Вложения, которых нет на телефоне: лежащие в резервной копии
 * и не найденные нигде.
 */
data class OrderFilesAway(
    val inBackupFiles: List<OrderFile> = emptyList(),
    val missing: Int = 0
) {
    val inBackup: Int get() = inBackupFiles.size
    /**
     * True if any file is in backup or any is missing, so the section renders its away part.
     */
    val any: Boolean get() = inBackupFiles.isNotEmpty() || missing > 0
}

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
    val services = LocalAppServices.current
    val p = palette()
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var viewerId by remember { mutableStateOf<String?>(null) }
    // Tied to orderId, so switching to another order resets the counter and the re-read.
    var contentRevision by remember(orderId) { mutableIntStateOf(0) }

    // После прямого сохранения наряд перечитывается из хранилища.
    val savedOrder = remember(orderId, contentRevision) {
        orderId?.let { store.workOrder(it) }
    }
    // Until the first direct save (revision 0), the caller's list is shown. After a save, the list
    // re-read from the store wins, and the caller's list is the fallback if the order can't be
    // read.
    val files = if (orderId != null && contentRevision > 0) {
        savedOrder?.files ?: files
    } else {
        files
    }
    // Unlike files, the stored value replaces the parameter whenever the order is read, even
    // before any save.
    val away = savedOrder?.filesAway ?: away

    // Прямой режим: наряд уже сохранён и ещё принимает вложения.
    // Отложенный режим (передан onAdded) — всегда.
    val directSave = orderId != null && onAdded == null &&
        savedOrder?.status?.let { isOrderAttachable(it) } == true
    // directSave is false when the order can't be read, because its status is then unknown.
    // Deferred mode with onAdded is attachable regardless of status.
    val attachable = onAdded != null || directSave
    // Names the order number once the order is read from the store; otherwise the generic target
    // is used.
    val dropTarget = savedOrder?.number?.let { "в наряд №$it" } ?: "в наряд"

    // With onAdded, drops become drafts (directOrderId null). Without it, drops are saved straight
    // into orderId.
    FileDropTarget(
        enabled = attachable,
        target = dropTarget,
        onFiles = { dropped ->
            addOrderFileDrafts(
                drafts = dropped,
                directOrderId = if (onAdded != null) null else orderId,
                store = store,
                busy = { busy = it },
                error = { error = it },
                changed = onChanged,
                afterDirectChange = { contentRevision += 1 },
                onAdded = onAdded
            )
        }
    )

    /** Общий вид сохранённого вложения и черновика. */
    class Entry(
        val id: String,
        val name: String,
        val mime: String,
        val size: Long,
        val preview: ((Int, (Result<ImageBitmap>) -> Unit) -> Unit)? = null,
        val load: ((Result<ByteArray>) -> Unit) -> Unit
    )

    // Saved files are listed before pending drafts.
    val entries = buildList {
        files.forEach { f ->
            add(Entry(
                id = f.id,
                name = f.name,
                mime = f.mime,
                size = f.size,
                preview = services.previewOrderPhoto?.let { preview ->
                    { maxPx, done -> preview(f, maxPx, done) }
                },
                load = { done -> store.getBlob(f.id).fold({ done(Result.success(it)) }, { done(Result.failure(it)) }) }
            ))
        }
        // Drafts have no preview function; load hands back the bytes already held in memory.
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

    // Counts saved files and drafts only. Backup and missing items are not included.
    val total = entries.size
    // Фото — сеткой по 3, остальное — списком.
    val photoEntries = entries.filter { it.mime.startsWith("image/") }
    val docEntries = entries.filter { !it.mime.startsWith("image/") }
    // Saved photos come first, then draft photos, so the viewer swipes in the same order as the
    // grid.
    val viewerPhotos = photoEntries.map { OrderPhotoSource(it.id, it.name, it.load, it.preview) }
    // The dialog shows only while the id is still in the current list. viewerId itself is not
    // cleared when the photo disappears.
    viewerId?.let { id ->
        if (viewerPhotos.any { it.id == id }) {
            OrderPhotoDialog(viewerPhotos, id, onClose = { viewerId = null })
        }
    }

    // Фото, удалённые с телефона: грузятся лениво из резервной копии
    // и просматриваются в том же модальном окне с пролистыванием.
    val backupPhotoCache = remember(orderId) { mutableMapOf<String, ByteArray>() }

    /** Blob по id из резервной копии; уже скачанное берётся из кэша. */
    fun loadFromBackup(id: String, done: (Result<ByteArray>) -> Unit) {
        // A cache hit calls done synchronously. Only successful downloads are cached, so a failed
        // one is retried on the next tap.
        val cached = backupPhotoCache[id]
        if (cached != null) {
            done(Result.success(cached))
            return
        }
        // Without a restore function every backup load fails at once with this message.
        val restore = services.restoreOrderFileFromBackup
        if (restore == null) {
            done(Result.failure(IllegalStateException("У коннектора нет запроса blob по id")))
            return
        }
        // The bytes are cached before done runs, so a repeat request from the callback already
        // hits the cache.
        restore(id) { result ->
            result.onSuccess { bytes -> backupPhotoCache[id] = bytes }
            done(result)
        }
    }

    var backupViewerId by remember { mutableStateOf<String?>(null) }
    // Only images go to this viewer. preview is null, so every shown photo downloads its full
    // bytes through the cache.
    val backupPhotos = away.inBackupFiles
        .filter { it.mime.startsWith("image/") }
        .map { f ->
            OrderPhotoSource(
                id = f.id,
                name = f.name,
                load = { done -> loadFromBackup(f.id, done) },
                preview = null
            )
        }
    backupViewerId?.let { id ->
        if (backupPhotos.any { it.id == id }) {
            OrderPhotoDialog(backupPhotos, id, onClose = { backupViewerId = null })
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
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
            // Seven photos give rows of 3, 3 and 1.
            photoEntries.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { entry ->
                        Box(
                            modifier = Modifier.weight(1f).aspectRatio(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            OrderPhotoThumbnail(
                                id = entry.id,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(p.surface2),
                                preview = entry.preview,
                                load = entry.load,
                                onOpen = { viewerId = entry.id },
                            )
                            // The remove badge appears only when onRemove is given and does
                            // nothing while busy.
                            if (onRemove != null) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(4.dp)
                                        .size(28.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.55f))
                                        .clickable(enabled = !busy) { onRemove(entry.id) },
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
            docEntries.forEach { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(p.surface2)
                        .clickable(enabled = !busy) {
                            // busy blocks other taps while loading. The error is cleared first so
                            // a stale message doesn't survive a successful load.
                            busy = true
                            error = null
                            entry.load { result ->
                                busy = false
                                // A successful load sets error back to null. A failure from
                                // opening the file is reported separately below.
                                error = result.exceptionOrNull()?.message
                                result.onSuccess { bytes ->
                                    services.openOrderFile(entry.name, entry.mime, bytes) { opened ->
                                        error = opened.exceptionOrNull()?.message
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
                        Text(
                            orderFileSizeText(entry.size),
                            color = p.muted,
                            fontSize = 12.sp
                        )
                    }
                    // Without onRemove the row shows a chevron, since tapping it only opens the
                    // file.
                    if (onRemove != null) {
                        IconButton(
                            onClick = { onRemove(entry.id) },
                            enabled = !busy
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
            Text(
                "В резервной копии · ${away.inBackup}",
                color = p.muted,
                fontSize = 13.sp
            )
            // The singular text is used only for exactly one file.
            HintText(
                if (away.inBackup == 1) "Фото удалено с телефона, есть в резервной копии. Нажмите — оно загрузится из копии для просмотра."
                else "Фото удалены с телефона, есть в резервной копии. Нажмите — фото загрузится из копии для просмотра."
            )
            away.inBackupFiles.forEach { f ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(p.surface2)
                        .clickable(enabled = !busy) {
                            // Images open the backup viewer without setting busy. Other types are
                            // downloaded first and then opened.
                            if (f.mime.startsWith("image/")) {
                                backupViewerId = f.id
                            } else {
                                // Прочие файлы загружаются из копии и
                                // открываются средствами устройства.
                                busy = true
                                error = null
                                loadFromBackup(f.id) { result ->
                                    busy = false
                                    error = result.exceptionOrNull()?.message
                                    result.onSuccess { bytes ->
                                        services.openOrderFile(f.name, f.mime, bytes) { opened ->
                                            error = opened.exceptionOrNull()?.message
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
        if (away.missing > 0) {
            NoticeBox(
                if (away.missing == 1) "Фото нет на телефоне и не найдено в резервной копии"
                else "Фото нет на телефоне и не найдены в резервной копии (${away.missing})",
                isError = true,
            )
        }

        // The placeholder is hidden if anything is in backup or missing, even with no entries.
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
            // These pickers are force-unwrapped, so the host must provide them whenever onAdded is
            // passed.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                ActionButton(
                    text = "Камера",
                    onClick = {
                        busy = true
                        error = null
                        services.takeOrderPhotoDrafts!!(1) { result ->
                            busy = false
                            // The camera callback gets a Result and can report an error. The
                            // gallery and file pickers below pass a list directly, which goes to
                            // onAdded even when empty.
                            result.fold(
                                onSuccess = { drafts -> onAdded(drafts) },
                                onFailure = { error = it.message }
                            )
                        }
                    },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy
                )
                ActionButton(
                    text = "Галерея",
                    onClick = {
                        busy = true
                        error = null
                        services.pickGalleryOrderDrafts!!(MAX_ORDER_FILES) { drafts ->
                            busy = false
                            onAdded(drafts)
                        }
                    },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy
                )
                ActionButton(
                    text = "Файлы",
                    onClick = {
                        busy = true
                        error = null
                        services.pickOrderFileDrafts!!(MAX_ORDER_FILES) { drafts ->
                            busy = false
                            onAdded(drafts)
                        }
                    },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy
                )
            }
        }
        // Before opening the camera, busy is set here and cleared on camera failure. On success,
        // saveOrderFileDrafts gets the busy and error setters. Bumping contentRevision afterwards
        // re-reads the order so the new files show.
        if (directSave) {
            // «Сделать фото» на всю ширину, ниже — галерея и загрузка файла.
            ActionButton(
                text = "Сделать фото",
                onClick = {
                    busy = true
                    error = null
                    services.takeOrderPhotoDrafts!!(1) { result ->
                        result.fold(
                            onSuccess = { drafts ->
                                saveOrderFileDrafts(
                                    drafts, orderId!!, store, { busy = it }, { error = it },
                                    onChanged, afterSuccess = { contentRevision += 1 }
                                )
                            },
                            onFailure = { error = it.message; busy = false }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Unlike the camera, busy is not set while the picker is open; it is handed to
                // saveOrderFileDrafts with the chosen drafts.
                ActionButton(
                    text = "Из галереи",
                    onClick = {
                        services.pickGalleryOrderDrafts!!(MAX_ORDER_FILES) { drafts ->
                            saveOrderFileDrafts(
                                drafts, orderId!!, store, { busy = it }, { error = it },
                                onChanged, afterSuccess = { contentRevision += 1 }
                            )
                        }
                    },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy
                )
                ActionButton(
                    text = "Загрузить файл",
                    onClick = {
                        services.pickOrderFileDrafts!!(MAX_ORDER_FILES) { drafts ->
                            saveOrderFileDrafts(
                                drafts, orderId!!, store, { busy = it }, { error = it },
                                onChanged, afterSuccess = { contentRevision += 1 }
                            )
                        }
                    },
                    primary = false,
                    modifier = Modifier.weight(1f),
                    enabled = !busy
                )
            }
        }
        // Shown only in direct mode, where busy covers the save into the order.
        if (busy && directSave) {
            HintText("Сохраняем в наряд…")
        }
        // A single error slot: the last failure overwrites earlier ones.
        error?.let { NoticeBox(it, isError = true) }
    }
}

/** Лимит голосового ввода, сек. */
const val VOICE_MAX_SECONDS: Int = 60

/**
 * Кнопка голосового ввода: подпись и доступность зависят от состояния
 * записи; во время записи нажатие останавливает её.
 */
@Composable
fun VoiceButton(
    state: VoiceState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = palette()
    val recording = state == VoiceState.Recording
    // Transcribing and Explaining disable the button and dim its icon and label.
    val inactive = state == VoiceState.Transcribing || state == VoiceState.Explaining
    val label = when (state) {
        VoiceState.Recording -> "Идёт запись"
        VoiceState.Transcribing -> "Расшифровка"
        VoiceState.Explaining -> "Анализ"
        else -> "Голосом"
    }
    // While recording, a tap stops the recording. In every other enabled state it starts one.
    val action = if (recording) onStop else onStart
    // clip comes before clickable so the press ripple keeps the rounded corners.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !inactive, onClick = action)
            .background(p.surface2, RoundedCornerShape(12.dp))
            .padding(vertical = 4.dp, horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            AppIcons.microphone, null,
            tint = if (inactive) p.muted else p.text,
            modifier = Modifier.size(18.dp),
        )
        Text(
            label,
            color = if (inactive) p.muted else p.text,
            fontSize = 12.sp,
        )
    }
}

/**
 * Кнопка «Объяснить»; недоступна, пока идёт запись, расшифровка или анализ.
 */
@Composable
fun VoiceExplainButton(
    state: VoiceState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = palette()
    // Explain is disabled in all three voice activity states, including recording.
    val busy = state == VoiceState.Recording || state == VoiceState.Transcribing ||
        state == VoiceState.Explaining
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = !busy, onClick = onClick)
            .background(p.tint, RoundedCornerShape(12.dp))
            .padding(vertical = 4.dp, horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            AppIcons.aiStar, null,
            tint = if (busy) p.muted else p.tintText,
            modifier = Modifier.size(18.dp),
        )
        Text(
            "Объяснить",
            color = if (busy) p.muted else p.tintText,
            fontSize = 12.sp,
        )
    }
}

const val COMPONENT_PREFIX: String = "part:"

/** Вкладка чек-листа: транспорт, если среди объектов есть машина, иначе оборудование. */
fun planChecklistTab(objects: List<ChecklistObject>): String =
    if (objects.any { it.objectType == PlanAssignType.VEHICLE }) PlanAssignType.VEHICLE
    else PlanAssignType.ASSET

/**
 * planChecklistTab of an empty list always returns ASSET, so a VEHICLE tab maps to ASSET. Any
 * other tab value is returned unchanged.
 */
fun parseChecklistTab(tab: String): String =
    if (tab == PlanAssignType.VEHICLE) planChecklistTab(emptyList()) else tab

/** Подпись объекта по ключу: короткая, полная или сам ключ. */
fun transportItemLabel(key: String, entries: List<StorageEntry>): String {
    // Matches on the key's string form; with duplicate keys the first entry wins.
    val e = entries.firstOrNull { it.key.toString() == key }
    // The short label is preferred, then the display label. The raw key is the last fallback, also
    // when no entry matches.
    val short = e?.payload?.shortLabel()
    if (short != null) return short
    return e?.payload?.displayLabel() ?: key
}

/** Для каждого потока и поля — ключ самой поздней по времени создания записи. */
fun latestKeyByCreatedAt(refs: List<ObjectRef>): Map<Pair<LongArray, String>, ObjectKey> {
    // Keeps the winning key and its createdAt side by side under the same map key. The second map
    // is only used for comparison and is not returned.
    val out = mutableMapOf<Pair<LongArray, String>, ObjectKey>()
    val times = mutableMapOf<Pair<LongArray, String>, Long>()
    for (ref in refs) {
        // Registry ids are stringified so both flow kinds share one id format.
        val id = when (val f = ref.flow) {
            is ObjectFlow.Registry -> f.id.toString()
            is ObjectFlow.Work -> f.workId
        }
        val field = when (val f = ref.flow) {
            is ObjectFlow.Registry -> f.regField
            is ObjectFlow.Work -> f.field
        }
        // The key is built with PlanAssignType.ASSET for both Registry and Work flows, so only
        // flow, id and field tell entries apart.
        val mapKey = ref.flow.packKey() to planAssignedKey(PlanAssignType.ASSET, id, field)
        val prev = times[mapKey]
        // The comparison is strict, so on equal createdAt the ref that comes first in the list
        // stays the winner.
        if (prev == null || ref.createdAt > prev) {
            out[mapKey] = ref.key
            times[mapKey] = ref.createdAt
        }
    }
    return out
}
