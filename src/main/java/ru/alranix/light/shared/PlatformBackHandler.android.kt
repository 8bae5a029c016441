package ru.alranix.light.shared

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Android: the system Back button calls [onBack] while [enabled] is true.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

/** Returns a function that finishes the hosting Activity, if the context is one. */
@Composable
fun rememberPlatformExitApplication(): () -> Unit {
    val activity = LocalContext.current as? Activity
    // Keyed on the activity, so the returned lambda stays the same until the context changes.
    return remember(activity) {
        { activity?.finish() }
    }
}

/**
 * On Android this does nothing, and [onBack] is never called.
 */
@Composable
fun PlatformDialogBackHandler(enabled: Boolean, onBack: () -> Unit) = Unit

val platformAsksBeforeExit: Boolean = true
