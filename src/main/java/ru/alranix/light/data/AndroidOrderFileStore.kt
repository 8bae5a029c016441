package ru.alranix.light.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Локальное хранение вложений заявки. Файлы лежат в каталоге [dir] под именем самого id в виде UUID.
 *
 * Запись атомарна: сначала во временный файл, потом переименованием — чтобы при обрыве записи в
 * хранилище не осталось наполовину написанного вложения.
 *
 * @property dir каталог вложений одной базы. Создаётся по запросу — только при попытке записать.
 */
class AndroidOrderFileStore(private val dir: File) : OrderFileStore {

    override fun write(id: String, bytes: ByteArray) {
        // Building target first runs the UUID check, so the temp path below is also built only
        // from a validated id.
        val target = file(id)
        if (!dir.isDirectory && !dir.mkdirs()) error("Не удалось создать папку файлов")
        // The leading dot keeps ids() from listing this file as an attachment.
        val temporary = File(dir, ".$id.tmp")
        try {
            // use закрывает поток при любом способе выхода, в том числе при исключении.
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                // Flushes the bytes to the device before the rename, so the renamed file is never
                // left shorter than what was written.
                stream.fd.sync()
            }
            if (!temporary.renameTo(target)) {
                // Переименование не удалось — убираем целевой файл и пробуем ещё раз.
                target.delete()
                if (!temporary.renameTo(target)) error("Не удалось сохранить файл")
            }
        } finally {
            // After a successful rename this finds nothing; after a failure it removes the partial
            // temp file.
            temporary.delete()
        }
    }

    override fun read(id: String): ByteArray {
        val source = file(id)
        if (!source.isFile) error("Файл не найден на устройстве")
        return source.readBytes()
    }

    override fun exists(id: String): Boolean = file(id).isFile

    override fun delete(id: String) {
        // Отсутствующий файл — не ошибка.
        file(id).delete()
    }

    /**
     * listFiles returns null while the directory has not been created yet, giving an empty set.
     */
    override fun ids(): Set<String> = dir.listFiles()
        ?.filter { it.isFile && !it.name.startsWith(".") } // временные файлы записи пропускаем
        ?.map { it.name }
        ?.toSet()
        .orEmpty()

    /**
     * Допускаем только UUID, чтобы id никогда не стал путём вроде `../окружение.env`
     * и не вышел за пределы каталога.
     */
    private fun file(id: String): File {
        requireUuid(id)
        return File(dir, id)
    }

    companion object {

        /** Имя каталога файлов конкретной базы. */
        fun folder(context: Context, databaseName: String): File =
            File(File(context.filesDir, "order-files"), databaseName.removeSuffix(".db"))

        /** Готовое хранилище для базы [databaseName]. */
        fun forDatabase(context: Context, databaseName: String): AndroidOrderFileStore =
            AndroidOrderFileStore(folder(context, databaseName))
    }
}
