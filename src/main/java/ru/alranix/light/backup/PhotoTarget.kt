/*
 * Defines a place for backup photos that can list ids and write, read and delete one photo by id,
 * along with the shared folder name and file-name rule.
 */
package ru.alranix.light.backup

import org.json.JSONException
import java.io.File
import java.io.FileNotFoundException

interface PhotoTarget {
    val place: BackupDestination

    fun ids(): Set<String>

    fun write(id: String, file: File)

    @Throws(FileNotFoundException::class, JSONException::class)
    fun read(id: String, into: File)

    fun delete(id: String)

    companion object {
        const val FOLDER = "photos"
        val NAME =
            Regex("""([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})[.]tucf""")

        // Only ids of lowercase hex in 8-4-4-4-12 groups pass. Any other id throws
        // IllegalArgumentException.
        fun name(id: String): String {
            require(NAME.matches("$id.tucf")) { "Некорректный номер фото" }
            return "$id.tucf"
        }
    }
}
