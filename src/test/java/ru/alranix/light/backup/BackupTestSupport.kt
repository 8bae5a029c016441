package ru.alranix.light.backup

import android.app.Activity
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The activity that hosts BackupActions in tests. */
class BackupTestActivity : FragmentActivity()

/**
 * A document tree over a plain folder, standing in for the folder the user picks: the calls
 * DocumentsContract makes (create, delete, children, open). Robolectric's resolver reaches a
 * provider through the old query form, which DocumentsProvider refuses, hence a plain provider.
 */
class FolderDocuments : ContentProvider() {
    lateinit var base: File

    override fun onCreate() = true
    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        if (method == "android:deleteDocument") file(uri).deleteRecursively().let { return Bundle() }
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
        File(file(uri), name).apply { if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) mkdirs() else createNewFile() }
        return Bundle().apply {
            putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getDocumentId(uri) + "/" + name))
        }
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val parent = DocumentsContract.getDocumentId(uri)
        return MatrixCursor(projection).apply {
            file(uri).listFiles()?.sorted()?.forEach { child ->
                addRow(projection!!.map {
                    when (it) {
                        Document.COLUMN_DOCUMENT_ID -> "$parent/${child.name}"
                        Document.COLUMN_DISPLAY_NAME -> child.name
                        else -> if (child.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    }
                })
            }
        }
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Serves [dir] as the tree "copies" and returns the tree's address. */
        fun serve(dir: File): Uri {
            val authority = "ru.alranix.light.test.documents"
            Robolectric.buildContentProvider(FolderDocuments::class.java).create(authority).get().base = dir
            File(dir, "copies").mkdirs()
            return DocumentsContract.buildTreeDocumentUri(authority, "copies")
        }
    }
}

/** Runs the work queued on the backup thread and the callbacks it posts to the main thread. */
fun settle() = repeat(3) {
    AutomaticBackup.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the folder picker that the activity opened last. */
fun Activity.pick(tree: Uri) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
    settle()
}
