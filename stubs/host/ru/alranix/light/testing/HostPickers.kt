// Part of the host: the system's pickers and camera as the launcher shows them. The documents (ACTION_OPEN_DOCUMENT),
// photo (MediaStore.ACTION_PICK_IMAGES), folder (ACTION_OPEN_DOCUMENT_TREE) and camera (MediaStore.ACTION_IMAGE_CAPTURE)
// activities that the app starts for a result are a file chooser on this machine; the chosen files and folders come
// back as HostDocuments' content:// URIs, and the camera's photo is a chosen image copied to the output URI.
package ru.alranix.light.testing

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.activity.compose.ComposeHost
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private val pickers = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, MediaStore.ACTION_PICK_IMAGES, MediaStore.ACTION_IMAGE_CAPTURE)

/**
 * Answers [started] when it is a picker's intent: the activity goes to the background while the chooser is open
 * and gets the result in onActivityResult after onStart, before onResume, as on Android.
 */
fun answerPicker(controller: ActivityController<out Activity>, started: Intent) {
    if (started.action !in pickers) return
    val activity = controller.get()
    controller.pause().stop()
    val chosen = choose(started)
    val data = if (chosen.isEmpty()) null else when (started.action) {
        MediaStore.ACTION_IMAGE_CAPTURE -> {
            val output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(output)!!.use { out -> chosen.single().inputStream().use { it.copyTo(out) } }
            Intent()
        }
        Intent.ACTION_OPEN_DOCUMENT_TREE -> Intent().setData(HostDocuments.treeUri(chosen.single())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        else -> chosen.map(HostDocuments::documentUri).let { uris ->
            val intent = Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (uris.size == 1) intent.setData(uris[0])
            else intent.setClipData(ClipData("", arrayOf("*/*"), ClipData.Item(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } })
            intent
        }
    }
    controller.restart()
    shadowOf(activity).receiveResult(started, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    controller.resume()
}

/** The files (or the folder) chosen in a modal chooser over the app's window; empty when cancelled. */
private fun choose(started: Intent): List<File> {
    var chosen = emptyList<File>()
    SwingUtilities.invokeAndWait {
        val chooser = JFileChooser()
        val images = started.action == MediaStore.ACTION_PICK_IMAGES || started.action == MediaStore.ACTION_IMAGE_CAPTURE
        chooser.dialogTitle = when (started.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> "Выбор папки"
            MediaStore.ACTION_IMAGE_CAPTURE -> "Камера: выберите снимок"
            MediaStore.ACTION_PICK_IMAGES -> "Выбор фото"
            else -> "Выбор файлов"
        }
        if (started.action == Intent.ACTION_OPEN_DOCUMENT_TREE) chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        // The folder picked before, as EXTRA_INITIAL_URI opens it on Android.
        started.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)
            ?.takeIf { it.authority == HostDocuments.AUTHORITY && DocumentsContract.isTreeUri(it) }
            ?.let { chooser.currentDirectory = HostDocuments.file(DocumentsContract.getTreeDocumentId(it)) }
        chooser.isMultiSelectionEnabled = started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) ||
            started.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1) > 1
        if (images) chooser.fileFilter = FileNameExtensionFilter("Изображения", "jpg", "jpeg", "png", "gif", "webp", "bmp")
        if (chooser.showOpenDialog(ComposeHost.frame) == JFileChooser.APPROVE_OPTION) {
            chosen = chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }.filter { it.exists() }
        }
    }
    return chosen
}
