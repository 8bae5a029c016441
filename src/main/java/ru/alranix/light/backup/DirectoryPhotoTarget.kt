/*
 * Stores backup photos as copies in one local directory, with file names built and parsed by
 * PhotoTarget.
 */
package ru.alranix.light.backup

import java.io.File

/** Хранилище фото в обычной папке; [place] — направление копии. */
class DirectoryPhotoTarget(private val dir: File, override val place: BackupDestination = BackupDestination.PHONE) : PhotoTarget {
    /**
     * A missing or unlistable directory yields no ids, and file names that don't match are
     * skipped.
     */
    override fun ids(): Set<String> = (dir.listFiles() ?: emptyArray())
        .mapNotNull { file -> PhotoTarget.NAME.matchEntire(file.name)?.groupValues?.get(1) }
        .toSet()

    override fun write(id: String, file: File) {
        dir.mkdirs()
        file.copyTo(File(dir, PhotoTarget.name(id)), overwrite = true)
    }

    override fun read(id: String, into: File) {
        File(dir, PhotoTarget.name(id)).copyTo(into, overwrite = true)
    }

    /**
     * An absent file is ignored, not an error.
     */
    override fun delete(id: String) {
        File(dir, PhotoTarget.name(id)).delete()
    }
}
