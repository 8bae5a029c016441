/*
 * Keeps backup photos as documents in a subfolder named PhotoTarget.FOLDER, under a document tree
 * the user granted and given as a tree URI string. The subfolder's document id and a map from
 * photo id to document id are each looked up once on first use and then cached in fields, and
 * write and delete keep that map in step as they change the folder. Listing goes through children,
 * which asks the provider for each child's id, display name and MIME type. Only children whose
 * names match PhotoTarget.NAME enter the map.
 */
package ru.alranix.light.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

class FolderPhotoTarget(
    private val context: Context,
    folder: String,
) : PhotoTarget {
    private val tree = Uri.parse(folder)
    private val resolver = context.contentResolver
    /**
     * Document id of the photo subfolder, null until directory() finds or creates it.
     */
    private var directory: String? = null
    /**
     * Maps photo id to document id. documents() fills it on its first call, and the folder is
     * never listed again by this instance after that.
     */
    private var documents: MutableMap<String, String>? = null

    override val place = BackupDestination.PHONE

    override fun ids(): Set<String> = documents().keys.toSet()

    override fun write(id: String, file: File) {
        val name = PhotoTarget.name(id)
        // The subfolder is resolved or created before documents() is first called here, so a first
        // listing from write already sees it.
        val dir = directory(create = true)!!
        // Any earlier document for this id is dropped from the map and deleted before the new one
        // is created.
        documents().remove(id)?.let {
            DocumentsContract.deleteDocument(
                resolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, it),
            )
        }
        val uri = DocumentsContract.createDocument(
            resolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, dir),
            "application/octet-stream",
            name,
        ) ?: throw IllegalArgumentException("Не удалось создать файл фото")
        try {
            // Mode "wt" writes and truncates. A null stream raises an error inside the try, so it
            // is cleaned up like a failed copy.
            resolver.openOutputStream(uri, "wt")?.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Нет доступа к папке")
        } catch (error: Exception) {
            // Do not leave a half-written document behind
            runCatching { DocumentsContract.deleteDocument(resolver, uri) }
            throw error
        }
        // The map changes only after a full copy, so a failed write leaves the id absent.
        documents()[id] = DocumentsContract.getDocumentId(uri)
    }

    override fun read(id: String, into: File) {
        // Only ids in the cached map can be read, and any other id fails with
        // IllegalStateException.
        val document = documents()[id] ?: error("Фото нет в папке копий")
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, document)
        resolver.openInputStream(uri)?.use { input ->
            into.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Нет доступа к папке")
    }

    override fun delete(id: String) {
        // Unknown ids are ignored. The map entry is removed before the provider delete, so it is
        // gone even if that call throws.
        documents().remove(id)?.let {
            DocumentsContract.deleteDocument(
                resolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, it),
            )
        }
    }

    private fun directory(create: Boolean): String? {
        directory?.let { return it }
        val root = DocumentsContract.getTreeDocumentId(tree)
        // A child counts only if both its name and its directory MIME type match, so a plain file
        // with the folder's name is passed over.
        val found = children(root).firstOrNull {
            it.second == PhotoTarget.FOLDER &&
                it.third == DocumentsContract.Document.MIME_TYPE_DIR
        }?.first
        val id = found ?: run {
            // Returns null without caching, so a later call with create = true can still make the
            // folder.
            if (!create) return null
            val uri = DocumentsContract.createDocument(
                resolver,
                DocumentsContract.buildDocumentUriUsingTree(tree, root),
                DocumentsContract.Document.MIME_TYPE_DIR,
                PhotoTarget.FOLDER,
            ) ?: error("Не удалось создать папку фото")
            DocumentsContract.getDocumentId(uri) ?: error("Не удалось создать папку фото")
        }
        directory = id
        return id
    }

    private fun documents(): MutableMap<String, String> {
        documents?.let { return it }
        val items = mutableMapOf<String, String>()
        // If the subfolder does not exist yet, the empty map is cached as it is.
        directory(create = false)?.let { id ->
            children(id).forEach { (document, name) ->
                PhotoTarget.NAME.matchEntire(name)?.let {
                    // The key is the first regex group, which is the name without ".tucf". A child
                    // named "<id>.tucf" maps <id> to its document id.
                    items[it.groupValues[1]] = document
                }
            }
        }
        documents = items
        return items
    }

    private fun children(parent: String): List<Triple<String, String, String>> =
        buildList {
            val query = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent)
            val columns = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            )
            // A null cursor yields an empty list. Null names and MIME types become empty strings,
            // which fail the folder check and the NAME check.
            resolver.query(query, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    add(
                        Triple(
                            cursor.getString(0),
                            cursor.getString(1).orEmpty(),
                            cursor.getString(2).orEmpty(),
                        ),
                    )
                }
            }
        }
}
