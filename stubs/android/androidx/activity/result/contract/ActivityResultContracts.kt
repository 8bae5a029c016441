// Stand-in for androidx.activity.result.contract (AndroidX is not served here): the contracts the app uses,
// built on the platform's document, media-picker and image-capture intents.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    private fun uris(resultCode: Int, intent: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val clip = intent.clipData
        val all = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else emptyList()
        return (listOfNotNull(intent.data) + all).distinct()
    }

    class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, input)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?) = uris(resultCode, intent)
    }

    class OpenDocumentTree : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?) = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .apply { if (input != null) putExtra(DocumentsContract.EXTRA_INITIAL_URI, input) }
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
    }

    open class PickVisualMedia {
        sealed interface VisualMediaType { val mimeType: String }
        object ImageOnly : VisualMediaType { override val mimeType = "image/*" }
    }

    /**
     * This stub always builds ACTION_PICK_IMAGES and accepts any maxItems, unlike AndroidX, which
     * requires more than one item and falls back to other intents where the photo picker is
     * missing.
     */
    class PickMultipleVisualMedia(private val maxItems: Int) : ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {
        override fun createIntent(context: Context, input: PickVisualMediaRequest) = Intent(MediaStore.ACTION_PICK_IMAGES)
            .setType(input.mediaType.mimeType)
            .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)
        /**
         * AndroidX returns every URI it receives; this stub also trims them to maxItems.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) = uris(resultCode, intent).take(maxItems)
    }

    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun createIntent(context: Context, input: Uri) = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, input)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }
}
