/*
 * Attachment storage by id; the callback read wraps the synchronous read's success or exception in
 * a Result.
 */
package ru.alranix.light.data

/** Хранилище файлов-вложений. */
interface OrderFileStore {
    fun read(id: String, done: (Result<ByteArray>) -> Unit) = done(runCatching { read(id) })
    fun write(id: String, bytes: ByteArray)
    fun read(id: String): ByteArray
    fun exists(id: String): Boolean
    fun delete(id: String)
    fun ids(): Set<String>
}
