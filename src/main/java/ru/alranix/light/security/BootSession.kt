/*
 * Builds a boot identifier from the global boot_count setting, or null when that setting cannot be
 * read. changed is true only when both identifiers are known and differ.
 */
package ru.alranix.light.security

import android.content.Context
import android.provider.Settings

object BootSession {
    fun id(context: Context): String? = runCatching {
        Settings.Global.getInt(context.applicationContext.contentResolver, "boot_count")
    }.getOrNull()?.let { "count:$it" }

    fun changed(context: Context, saved: String?): Boolean {
        val current = id(context)
        return saved != null && current != null && saved != current
    }
}
