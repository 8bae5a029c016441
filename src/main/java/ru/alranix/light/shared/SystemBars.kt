/*
 * Supplies a navigation-bar padding modifier and a full-screen dialog wrapper that can show its
 * content in a centered frame. The dialog frames content only when `framed` is requested and the
 * window width class is Wide; otherwise content fills the dialog unchanged. Each dialog remembers
 * its own CreateButtonState, hands it to content through LocalCreateButtonState, and attaches its
 * nested-scroll connection around content, so scrolling inside the dialog reaches that state. Back
 * handling goes through DialogBackLayer with the same dismiss flag and callback.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Ширина десктопного «модального окна» в рамке: фиксированная ширина, полноэкранная высота,
// скругление 20, тень, по центру на тёмной полупрозрачной подложке. На узком окне — обычный
// полноэкранный Dialog без рамки.
val FramedDialogWidth = 760.dp

/**
 * `navigationBarsPadding` + дополнительный отступ снизу, который задаёт платформа
 * (см. [platformExtraBottomInset]).
 */
fun Modifier.safeNavigationBarsPadding(): Modifier = composed {
    // The platform padding is applied after the navigation bar padding, so the two insets add up
    // instead of one replacing the other.
    navigationBarsPadding().padding(bottom = platformExtraBottomInset())
}

/**
 * Полноэкранный диалог. При `framed` на широком окне содержимое показывается в рамке шириной
 * не более [FramedDialogWidth] по центру, иначе — на весь экран.
 */
@Composable
fun FullScreenDialog(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    framed: Boolean = true,
    content: @Composable () -> Unit,
) {
    // With usePlatformDefaultWidth off, the dialog window can span the whole screen; a narrower
    // platform width would cap the content before the 760 dp frame could be laid out.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(dismissOnBackPress, dismissOnClickOutside, usePlatformDefaultWidth = false),
    ) {
        val dark = darkThemeEnabled
        SystemBarsAppearance(dark, true)
        // Remembered inside the dialog's content, so the state lasts as long as this dialog and is
        // not shared with the screen underneath.
        val createState = remember { CreateButtonState() }
        // Example: framed = true on a Wide window gives the frame; framed = false, or any other
        // width, gives plain full-screen content with no scrim.
        val inFrame = framed && LocalWindowWidth.current == WindowWidth.Wide

        DialogBackLayer(dismissOnBackPress, onDismissRequest) {
            CompositionLocalProvider(LocalCreateButtonState provides createState) {
                // In the framed case the scrim covers the whole dialog, while the system-bar
                // insets and 24 dp vertical padding shrink the area left for the frame.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (inFrame) Modifier
                                // Тёмная полупрозрачная подложка под рамкой.
                                .background(Color.Black.copy(alpha = 0.4f))
                                .windowInsetsPadding(WindowInsets.systemBars)
                                .padding(vertical = 24.dp)
                            else Modifier,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The shadow comes before the clip, so it is drawn outside the rounded
                    // corners. Consuming the system-bar insets keeps content from padding for them
                    // again, since the outer box already did.
                    Box(
                        modifier = Modifier
                            .nestedScroll(createState.connection)
                            .then(
                                if (inFrame) Modifier
                                    .widthIn(max = FramedDialogWidth)
                                    .fillMaxHeight()
                                    .shadow(24.dp, RoundedCornerShape(20.dp))
                                    .clip(RoundedCornerShape(20.dp))
                                    .consumeWindowInsets(WindowInsets.systemBars)
                                else Modifier,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        content()
                    }
                }
            }
        }
    }
}
