package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// This file is one section of a larger set of order helpers. It covers attaching,
// loading, opening and picking order files, plus name and size formatting.

private fun attachOrderFiles(
    orderId: Long?,
    store: ClientStore,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    onChanged: () -> Unit,
    revision: MutableIntState,
    result: Result<List<OrderFileDraft>>,
) {
    busy.value = false
    // A successful result sets the message to null, clearing any earlier error.
    message.value = result.exceptionOrNull()?.message
    val added = result.getOrNull().orEmpty()
    // Without an order id the picked files are dropped silently. Any picking error has already
    // been reported.
    if (orderId == null || added.isEmpty()) return
    busy.value = true
    store.addOrderFiles(orderId, added) { uploaded ->
        busy.value = false
        message.value = uploaded.exceptionOrNull()?.message
        if (uploaded.isSuccess) {
            // The revision changes only after a successful upload.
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
    // When onAdded is given, orderId and store are not used.
    if (onAdded != null) onAdded(dropped)
    else attachOrderFiles(orderId, store, busy, message, onChanged, revision, Result.success(dropped))
}

private fun previewFile(
    preview: (String, Int, (Result<ByteArray>) -> Unit) -> Unit,
    file: OrderFile,
    size: Int,
    done: (Result<ByteArray>) -> Unit,
) = preview(file.id, size, done)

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
    val cached = fromBackup[id]
    if (cached != null) {
        // A cached hit calls done synchronously, before this function returns.
        done(Result.success(cached))
        return
    }
    // Failed reads are not cached, so the next call retries the backup.
    services.backup.backupPhoto(id) { result ->
        if (result.isSuccess) fromBackup[id] = result.getOrThrow()
        done(result)
    }
}

private fun openFile(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    services: AppServices,
    entry: Entry,
) {
    busy.value = true
    entry.load { result ->
        busy.value = false
        message.value = result.exceptionOrNull()?.message
        result.onSuccess { bytes ->
            services.openOrderFile(entry.name, entry.mime, bytes) { opened ->
                message.value = opened.exceptionOrNull()?.message
            }
        }
    }
}

internal fun receivePicked(
    onAdded: (List<OrderFileDraft>) -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    result: Result<List<OrderFileDraft>>,
) {
    busy.value = false
    message.value = result.exceptionOrNull()?.message
    // On failure, onAdded is not called and nothing is staged.
    result.onSuccess(onAdded)
}

private fun takePhoto(
    services: AppServices,
    busy: MutableState<Boolean>,
    onAdded: (List<OrderFileDraft>) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    services.takeOrderPhoto { result -> receivePicked(onAdded, busy, message, result) }
}

private fun pickPhotos(
    services: AppServices,
    busy: MutableState<Boolean>,
    onAdded: (List<OrderFileDraft>) -> Unit,
    message: MutableState<String?>,
) {
    busy.value = true
    services.pickOrderPhotos { result -> receivePicked(onAdded, busy, message, result) }
}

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
    busy.value = true
    services.takeOrderPhoto { result ->
        attachOrderFiles(orderId, store, busy, message, onChanged, revision, result)
    }
}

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

private fun removeListedEntry(onRemove: (String) -> Unit, entry: Entry) = onRemove(entry.id)
private fun openEntry(entry: Entry, busy: MutableState<Boolean>, message: MutableState<String?>, services: AppServices) =
    openFile(busy, message, services, entry)
private fun removeEntry(onRemove: (String) -> Unit, entry: Entry) = onRemove(entry.id)

fun orderFileExtension(name: String): String =
    name.substringAfterLast('.', "").uppercase().take(4).ifBlank { "ФАЙЛ" }

fun orderFileSizeText(size: Long): String =
    when {
        size < 1024 -> "$size Б"
        // Rounds to the nearest KiB, so 1536 gives "2 КБ" and sizes just under 1 MiB can show as
        // "1024 КБ".
        size < 1024 * 1024 -> "${(size + 512) / 1024} КБ"
        else -> {
            // Rounds to the nearest tenth: adding half a MiB to size*10 before dividing. For
            // example, 1,500,000 bytes gives (15,000,000 + 524,288) / 1,048,576 = 14, shown as
            // "1,4 МБ" with a comma separator.
            val tenths = (size * 10 + 512 * 1024) / (1024 * 1024)
            "${tenths / 10},${tenths % 10} МБ"
        }
    }
