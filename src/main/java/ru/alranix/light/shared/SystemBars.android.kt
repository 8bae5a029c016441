/*
 * Sets light or dark system bar icons on the window hosting this composable: a full-screen
 * dialog's own window if requested and found, otherwise the enclosing Activity's window.
 * findActivity unwraps the context chain to reach that Activity. Settings are reapplied when the
 * window or dark changes, and they are left in place on dispose.
 */
package ru.alranix.light.shared

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun SystemBarsAppearance(dark: Boolean, fullScreenDialog: Boolean) {
    val view = LocalView.current
    val dialogWindow = if (fullScreenDialog) {
        (view.parent as? DialogWindowProvider)?.window
    } else null
    // Falls back to the Activity window if the view has no dialog window provider. With no
    // Activity either, the composable returns and does nothing.
    val window = dialogWindow ?: findActivity(view.context)?.window ?: return
    DisposableEffect(window, dark) {
        // Only for the dialog window: let it draw edge to edge, drop the dim behind it and stretch
        // it to fill the screen.
        if (dialogWindow != null) {
            WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
            @Suppress("DEPRECATION")
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Отключаем принудительную контрастную подложку под системными панелями.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light appearance draws dark icons, so it is the inverse of dark.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
        onDispose {}
    }
}

private fun findActivity(context: Context): Activity? {
    var ctx = context
    while (ctx !is Activity) {
        if (ctx is ContextWrapper) ctx = ctx.baseContext else return null
    }
    return ctx
}

@Composable
fun platformExtraBottomInset(): Dp =
    // На Android дополнительный нижний отступ не нужен.
    0.dp
