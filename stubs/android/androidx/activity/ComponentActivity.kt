// Stand-in for androidx.activity.ComponentActivity (AndroidX is not served here): android.app.Activity with
// registerForActivityResult over startActivityForResult/onActivityResult, and the back dispatcher that
// androidx.activity.compose.BackHandler registers with.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    private val registered = HashMap<Int, (Int, Intent?) -> Unit>()

    /** Back callbacks, newest last; the newest enabled one handles back. */
    val backCallbacks = ArrayList<OnBackPressedCallback>()

    /**
     * This stub registers at any time, unlike AndroidX, which throws if registration happens once
     * the activity is started.
     */
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
        val requestCode = 0x4c00 + registered.size
        registered[requestCode] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        registered[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        backCallbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: super.onBackPressed()
    }
}

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}
