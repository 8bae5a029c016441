/*
 * Applies edits with a synchronous commit and throws IllegalStateException with the given message
 * if the commit fails.
 */
package ru.alranix.light.security

import android.content.SharedPreferences

fun SharedPreferences.editDurably(message: String, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    check(editor.commit()) { message }
}
