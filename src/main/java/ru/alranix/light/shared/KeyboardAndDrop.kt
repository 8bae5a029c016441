package ru.alranix.light.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key shortcut registry. Handlers are registered per back layer, and only
 * the entries in the TOP layer fire, so shortcuts installed by a screen
 * covered by a modal stay dark. Handlers return whether they consumed the
 * shortcut.
 */
private val shortcuts = Registry<(Shortcut) -> Boolean>()

@Composable
fun ShortcutHandler(handler: (Shortcut) -> Boolean) {
    val layer = LocalBackLayer.current
    // The registered lambda reads the latest handler at call time, so recomposing with a new
    // lambda does not re-register; only a change of layer moves the entry.
    val current by rememberUpdatedState(handler)
    DisposableEffect(layer) {
        val entry = shortcuts.add(layer) { current(it) }
        onDispose { shortcuts.remove(entry) }
    }
}

/**
 * Routes a shortcut ONLY to the top layer: its handlers are offered the
 * shortcut in turn until one consumes it. Deeper layers never see it.
 * Returns whether a handler consumed it.
 */
fun dispatchShortcut(shortcut: Shortcut): Boolean = shortcuts.atTop().any { it(shortcut) }

// Maps a key code (browser `KeyboardEvent.code` names) plus the modifier
// state to a shortcut; the key→shortcut mapping lives here, once.
// Alt+N and Alt+1..5 pick a new order / a section; Ctrl+F, Ctrl+S and
// Ctrl+P search, save and print; arrows and Enter navigate and confirm
// only when no modifier is held and the user is not typing.
internal fun shortcutFor(
    code: String, ctrl: Boolean, alt: Boolean, shift: Boolean,
    typing: Boolean
): Shortcut? = when {
    // Shift is not checked here, so Alt+Shift+N still means NewOrder.
    alt && !ctrl && code == "KeyN" -> Shortcut.NewOrder
    // Digit0 and Digit6..9 yield null from this branch; later branches are not tried.
    alt && !ctrl && code.startsWith("Digit") ->
        code.removePrefix("Digit").toIntOrNull()?.takeIf { it in 1..5 }?.let(Shortcut::Section)
    ctrl && !alt && !shift && code == "KeyF" -> Shortcut.Search
    ctrl && !alt && !shift && code == "KeyS" -> Shortcut.Save
    ctrl && !alt && !shift && code == "KeyP" -> Shortcut.Print
    // Arrows and Enter are withheld while typing so the caret and text input keep them.
    !ctrl && !alt && !shift && !typing && (code == "ArrowUp" || code == "ArrowLeft") -> Shortcut.Previous
    !ctrl && !alt && !shift && !typing && (code == "ArrowDown" || code == "ArrowRight") -> Shortcut.Next
    !ctrl && !alt && !shift && !typing && (code == "Enter" || code == "NumpadEnter") -> Shortcut.Confirm
    else -> null
}

/**
 * Classifies a Compose key-down event and dispatches the shortcut.
 * Only letter and digit keys are mapped here; Meta counts as Ctrl.
 * Returns whether it was ours.
 */
fun handleShortcutKey(event: KeyEvent): Boolean {
    // Only key-down counts, so one press dispatches once and not again on release.
    if (event.type != KeyEventType.KeyDown) return false
    val code = when (event.key) {
        Key.N -> "KeyN"; Key.F -> "KeyF"; Key.S -> "KeyS"; Key.P -> "KeyP"
        Key.One -> "Digit1"; Key.Two -> "Digit2"; Key.Three -> "Digit3"; Key.Four -> "Digit4"; Key.Five -> "Digit5"
        else -> return false
    }
    // Typing only gates arrows and Enter, which never reach here, so false changes nothing.
    val shortcut = shortcutFor(code, event.isCtrlPressed || event.isMetaPressed, event.isAltPressed,
        event.isShiftPressed, typing = false) ?: return false
    return dispatchShortcut(shortcut)
}

/** Classifies a key given by its `KeyboardEvent` code name and modifier
 *  state, and dispatches. Returns whether it was ours. */
fun handleShortcutKey(code: String, ctrl: Boolean, alt: Boolean, shift: Boolean, typing: Boolean): Boolean {
    val shortcut = shortcutFor(code, ctrl, alt, shift, typing) ?: return false
    return dispatchShortcut(shortcut)
}

// ---------------------------------------------------------------------------
// File drag-and-drop. A [FileDropTarget] registers itself while enabled,
// on the back layer it is composed in; dropped files go to a target of
// the top layer only (same layering as [ShortcutHandler]).
// ---------------------------------------------------------------------------

private class DropTarget(val label: () -> String, val onFiles: (List<OrderFileDraft>) -> Unit)

private val dropTargets = Registry<DropTarget>()

@Composable
fun FileDropTarget(enabled: Boolean, label: String, onFiles: (List<OrderFileDraft>) -> Unit) {
    /**
     * Returning early drops the effect when disabled, and its onDispose unregisters the target.
     */
    if (!enabled) return
    val layer = LocalBackLayer.current
    val current by rememberUpdatedState(onFiles)
    val name by rememberUpdatedState(label)
    /**
     * Created once per composition; label and onFiles are read through state at call time, so a
     * changed label or callback needs no re-registration.
     */
    val target = remember { DropTarget({ name }, { current(it) }) }
    DisposableEffect(layer, target) {
        val entry = dropTargets.add(layer, target)
        onDispose { dropTargets.remove(entry) }
    }
}

/** The label of the first drop target in the top layer, or "" if none is
 * registered. */
fun fileDropLabel(): String = dropTargets.atTop().firstOrNull()?.label?.invoke() ?: ""

/** Delivers dropped files to the first drop target of the top layer.
 * Returns false (and delivers nothing) if none is registered. */
fun deliverDroppedFiles(files: List<OrderFileDraft>): Boolean {
    // With several targets in the top layer, only the first receives the files.
    val target = dropTargets.atTop().firstOrNull() ?: return false
    target.onFiles(files)
    return true
}
