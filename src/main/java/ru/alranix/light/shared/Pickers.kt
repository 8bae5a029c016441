/*
 * Shared dialog building blocks. AppSheet puts a title, a body and a right-aligned button row on a
 * rounded surface inside a platform Dialog, and ConfirmDialog builds a two-button sheet on top of
 * it. PickerScreen is a full-screen list with an optional search field. Its list lambda receives
 * the current query, so each caller filters its own items, usually with matchesSearch. The
 * pickerEmpty, pickerHeader and pickerCreate helpers add standard items to that list's scope.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Лист поверх экрана: заголовок, содержимое (прокручивается, если [scrollable]) и кнопки внизу.
 * Регистрируется как оверлейный слой через [DialogBackLayer].
 */
@Composable
fun AppSheet(
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    scrollable: Boolean = true,
    content: @Composable () -> Unit,
) {
    val p = palette()
    // Turning off the platform default width lets the Surface's 16dp padding and 560dp cap decide
    // how wide the sheet is.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DialogBackLayer(true, onDismiss) {
            Surface(
                Modifier.padding(16.dp).widthIn(max = 560.dp).fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = p.surface,
                contentColor = p.text,
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    title?.let {
                        // The title style is taken from titleLarge, with its colour replaced by
                        // the palette's text colour and its weight made bold.
                        ProvideTextStyle(MaterialTheme.typography.titleLarge.copy(color = p.text, fontWeight = FontWeight.Bold), it)
                    }
                    // weight(1f, fill = false) lets a tall body shrink so the title and buttons
                    // stay visible, without stretching a short one. With scrollable = false the
                    // body gets no scroll, so content such as a lazy list must handle its own
                    // scrolling.
                    Box(Modifier.weight(1f, fill = false).then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)) {
                        content()
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The row is arranged toward the end, so the dismiss button comes first
                        // and the confirm button sits at the far right.
                        dismissButton?.invoke()
                        confirmButton()
                    }
                }
            }
        }
    }
}

@Composable
fun ConfirmDialog(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss serves both the Cancel button and outside or back dismissal. onConfirm does not
    // close the dialog itself, so callers clear their own flag in it.
    AppSheet(
        onDismiss = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text("Подтвердить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    ) { Text(text) }
}

/** Полноэкранный выбор из списка с необязательным поиском (поле поиска — при [searchHint]). */
@Composable
fun PickerScreen(title: String, onDismiss: () -> Unit, searchHint: String?, content: LazyListScope.(query: String) -> Unit) {
    // The query lives only while the picker is composed, so every reopening starts from an empty
    // search.
    var query by remember { mutableStateOf("") }
    FullScreenDialog(onDismiss) {
        Surface(Modifier.fillMaxSize().statusBarsPadding().safeNavigationBarsPadding(), color = palette().bg) {
            Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                BackLink("Назад", onDismiss)
                Text(title, color = navy, fontSize = if (largeUi) 24.sp else 22.sp, fontWeight = FontWeight.Bold)
                // Without a searchHint there is no field and the query stays empty, so
                // matchesSearch lets every item through.
                if (searchHint != null) {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text(searchHint) }, singleLine = true, colors = fieldColors())
                }
                // content(query) runs again on each keystroke, so callers rebuild their filtered
                // items from the new query.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { content(query) }
            }
        }
    }
}

/**
 * These helpers take the scope explicitly and are called from inside the PickerScreen lambda as
 * pickerEmpty(this, …).
 */
fun pickerEmpty(scope: LazyListScope, text: String) {
    scope.item { HintText(text, Modifier.padding(vertical = 12.dp)) }
}

fun pickerHeader(scope: LazyListScope, title: String) {
    scope.item { SectionLabel(title.uppercase()) }
}

fun pickerCreate(scope: LazyListScope, text: String, onCreate: () -> Unit) {
    scope.item { ActionButton(text, onCreate, Modifier.fillMaxWidth(), false) }
}

/** Пустой запрос подходит всем; иначе запрос ищется в любом из полей без учёта регистра. */
fun matchesSearch(query: String, vararg fields: String): Boolean {
    // Trimming makes a whitespace-only query count as empty. For example, "  мой " becomes "мой"
    // and matches "Мойка".
    val q = query.trim()
    // With a non-empty query and no fields, any() is false and the item is filtered out.
    return q.isEmpty() || fields.any { it.contains(q, ignoreCase = true) }
}
