package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf

internal var backFromEscape = false

// Номер оверлейного слоя (диалог/лист); базовый слой 0.
internal val LocalBackLayer = compositionLocalOf { 0 }

// Обёртка диалога/листа: поднимает номер слоя и регистрирует его в UiLayers на время показа.
@Composable
internal fun DialogBackLayer(enabled: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // One above the enclosing layer: a top-level dialog gets 1, a dialog nested in it gets 2.
    val layer = LocalBackLayer.current + 1
    DisposableEffect(layer) {
        // A unique token lets removal drop only this entry, even when two dialogs share a layer.
        val token = Any()
        UiLayers.add(token, layer)
        onDispose { UiLayers.remove(token) }
    }
    CompositionLocalProvider(LocalBackLayer provides layer) {
        PlatformDialogBackHandler(enabled, onDismiss)
        content()
    }
}
