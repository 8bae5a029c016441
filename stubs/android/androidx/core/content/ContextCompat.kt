// Stand-in for androidx.core.content.ContextCompat and SharedPreferences.edit {} (AndroidX is not served here).
package androidx.core.content

import android.content.Context
import android.content.SharedPreferences

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
