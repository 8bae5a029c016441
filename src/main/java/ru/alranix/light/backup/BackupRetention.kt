package ru.alranix.light.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Правило «оставляем N копий» для резервных файлов.
 *
 * Старшинство копии берётся из таймштампа в имени файла, а не из даты изменения.
 */
object BackupRetention {
    /**
     * Group 1 is the timestamp; the tail is 36 hex digits or hyphens.
     */
    private val NAME = Regex("backup-([0-9]+)-[0-9a-f-]{36}[.]tucb")

    /**
     * Имена копий, которые нужно удалить, чтобы осталось только [keep]
     * самых новых. Файлы с чужими именами не трогаем.
     */
    fun excess(names: Collection<String>, keep: Int): List<String> {
        // Zero or negative keep throws instead of deleting every copy.
        require(keep > 0)
        // Newest stamp first, ties broken by name descending. Stamps 5, 3, 9 with keep 2 return
        // the name stamped 3.
        return names
            .mapNotNull { name ->
                val stamp = NAME.matchEntire(name)?.groupValues?.get(1)?.toLongOrNull()
                // Non-matching names and stamps overflowing Long are dropped, so they are never
                // deleted.
                if (stamp != null) name to stamp else null
            }
            .sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenByDescending { it.first })
            .drop(keep)
            .map { it.first }
    }

    /**
     * Удаляет лишние копии в папке на телефоне. Ошибки доступа
     * пробрасываются вызывающему.
     */
    fun prunePhoneFolder(context: Context, folder: String, keep: Int) {
        val tree = Uri.parse(folder)
        // getValue cannot fail: excess returns only keys of this map.
        val copies = phoneFolderCopies(context, folder)
        excess(copies.keys, keep).forEach { name ->
            DocumentsContract.deleteDocument(
                context.contentResolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, copies.getValue(name)),
            )
        }
    }

    /** Все резервные копии в папке на телефоне: имя файла → адрес в SAF. */
    fun phoneFolderCopies(context: Context, folder: String): Map<String, String> {
        val tree = Uri.parse(folder)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        return buildMap {
            context.contentResolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows without a display name are skipped.
                    val name = cursor.getString(1) ?: continue
                    if (NAME.matches(name)) put(name, cursor.getString(0))
                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun openPhoneFolderCopy(context: Context, folder: String, name: String): InputStream {
        // An unknown name throws IllegalStateException, not FileNotFoundException.
        val document = phoneFolderCopies(context, folder)[name]
            ?: error("Копия не найдена в папке")
        return context.contentResolver.openInputStream(
            DocumentsContract.buildDocumentUriUsingTree(Uri.parse(folder), document),
        ) ?: error("Нет доступа к резервной копии")
    }

    /** Подпись копии по таймштампу в имени: «Копия от dd.MM.yyyy HH:mm:ss». */
    fun title(name: String): String {
        // The stamp is read as epoch milliseconds; non-matching names get a generic title.
        val stamp = NAME.matchEntire(name)?.groupValues?.get(1)?.toLongOrNull()
            ?: return "Резервная копия"
        return "Копия от " + SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(stamp))
    }

    /** Выполняет уборку; ошибку только пишет в лог. */
    fun pruneQuietly(action: () -> Unit) {
        // This also swallows the require failure from excess and SAF errors.
        runCatching(action)
            .onFailure { Log.w("BackupRetention", "Old copies were not removed", it) }
    }
}
