// Stand-in for androidx.core.view.WindowCompat (AndroidX is not served here), handed on to the platform Window.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)

    /**
     * The view is ignored here, unlike WindowCompat before Android 11; a window with no insets
     * controller reads false and ignores sets.
     */
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window.insetsController)
}

class WindowInsetsControllerCompat(private val controller: WindowInsetsController?) {
    private fun flag(flag: Int, on: Boolean) { controller?.setSystemBarsAppearance(if (on) flag else 0, flag) }
    var isAppearanceLightStatusBars: Boolean
        get() = (controller?.systemBarsAppearance ?: 0) and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0
        set(value) = flag(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, value)
    var isAppearanceLightNavigationBars: Boolean
        get() = (controller?.systemBarsAppearance ?: 0) and WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS != 0
        set(value) = flag(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, value)
}
