// Stand-in for Compose for Android's DialogWindowProvider (not served here): a view that belongs to a dialog window.
package androidx.compose.ui.window

import android.view.Window

interface DialogWindowProvider {
    val window: Window
}
