package ru.alranix.light.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.robolectric.Shadows.shadowOf
import ru.alranix.light.testing.HostDocuments

/** The activity that hosts BackupActions in tests. */
class BackupTestActivity : FragmentActivity()

/** The folder the user picks: [serve]s "copies" under a plain folder through the host's documents provider. */
object FolderDocuments {
    /** Serves [dir]'s folder "copies" as a picked tree and returns the tree's address. */
    fun serve(dir: File): Uri {
        HostDocuments.register()
        return HostDocuments.treeUri(File(dir, "copies").apply { mkdirs() })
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
