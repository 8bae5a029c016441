/*
 * Adapts YandexDisk to PhotoTarget, passing every call straight through with the account this
 * instance was built with.
 */
package ru.alranix.light.backup

import java.io.File

class YandexPhotoTarget(
    private val disk: YandexDisk,
    private val account: String,
) : PhotoTarget {
    override val place = BackupDestination.YANDEX

    override fun ids(): Set<String> = disk.photoIds(account)

    override fun write(id: String, file: File) {
        disk.uploadPhoto(account, id, file)
    }

    override fun read(id: String, into: File) {
        disk.downloadPhoto(account, id, into)
    }

    override fun delete(id: String) {
        disk.deletePhoto(account, id)
    }
}
