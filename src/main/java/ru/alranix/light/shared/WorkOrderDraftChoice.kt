/*
 * Lets the user pick among saved work-order drafts that have no order yet, then resume one, start
 * a fresh one, or discard the selected one and start fresh. Drafts, clients and contacts are read
 * from the store once per store instance, with clients and contacts indexed by id so each row can
 * show names. Every completed choice ends in onStart with a draft key, or in onCancel. While a
 * discard runs, the clearing flag disables all controls and blocks dismissal until the store's
 * callback reports the outcome.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun WorkOrderDraftChoice(
    store: ClientStore,
    onStart: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Computed once per store, so a draft discarded here stays in this list; a successful discard
    // is followed at once by onStart with a new key.
    val activeDrafts = remember(store) {
        store.workOrderDrafts().filter { it.orderId == null }
    }
    val clients = remember(store) { store.list().associateBy { it.id } }
    val contacts = remember(store) { store.allContacts().associateBy { it.id } }
    // Defaults to the first active draft, so the resume and discard actions have a target before
    // any row is tapped. It is null only when the list is empty, and that case returns below.
    var selectedDraft by remember { mutableStateOf(activeDrafts.firstOrNull()) }
    var clearing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val accessStatus = LocalAppServices.current.accessStatus
    // True only when an accessStatus provider exists and its status reports canWrite as false. A
    // missing provider or a null status counts as writable.
    val readOnly = remember(store) { accessStatus?.invoke()?.let { !it.canWrite } ?: false }

    // Nothing to choose from (or no write access): start a new draft right away.
    LaunchedEffect(activeDrafts.isEmpty() || readOnly) {
        if (activeDrafts.isEmpty() || readOnly) onStart(newWorkOrderDraftKey())
    }
    // The effect runs after composition, so this return keeps the sheet out of the tree while
    // onStart is pending.
    if (activeDrafts.isEmpty() || readOnly) return

    // Dismissal is ignored while clearing, so the sheet cannot be closed in the middle of a
    // discard.
    AppSheet(
        onDismiss = { if (!clearing) onCancel() },
        confirmButton = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Resumes the selected draft by its key. Nothing happens if no draft is selected.
                ActionButton(
                    "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435",
                    onClick = { selectedDraft?.let { onStart(it.draftKey) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !clearing,
                )
                // Generates a fresh key and does not touch any existing draft.
                ActionButton(
                    "\u041d\u043e\u0432\u044b\u0439 \u043d\u0430\u0440\u044f\u0434",
                    onClick = { onStart(newWorkOrderDraftKey()) },
                    modifier = Modifier.fillMaxWidth(),
                    false,
                    enabled = !clearing,
                )
                TextButton(
                    onClick = {
                        selectedDraft?.let { draft ->
                            clearing = true
                            error = null
                            // clearing is set before the call and reset in the callback. Success
                            // moves on with a new key. Failure keeps the sheet open and shows the
                            // exception message, or the fallback text when the message is null.
                            store.discardWorkOrderDraftByKey(draft.draftKey) { outcome ->
                                clearing = false
                                if (outcome.isSuccess) onStart(newWorkOrderDraftKey())
                                outcome.exceptionOrNull()?.let {
                                    error = it.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0447\u0435\u0440\u043d\u043e\u0432\u0438\u043a"
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !clearing,
                ) {
                    Text(
                        if (clearing) "\u041e\u0447\u0438\u0441\u0442\u043a\u0430\u2026" else "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0447\u0435\u0440\u043d\u043e\u0432\u0438\u043a",
                        color = palette().error,
                    )
                }
                TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(), enabled = !clearing) {
                    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
                }
            }
        },
        title = { Text("\u0427\u0435\u0440\u043d\u043e\u0432\u0438\u043a \u043d\u0430\u0440\u044f\u0434\u0430") },
        content = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HintText(
                    "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435 \u0438\u043b\u0438 \u043d\u0430\u0447\u043d\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043d\u0430\u0440\u044f\u0434. \u041f\u0440\u0438 \u0432\u044b\u0431\u043e\u0440\u0435 \u00ab\u041d\u043e\u0432\u044b\u0439 \u043d\u0430\u0440\u044f\u0434\u00bb \u043f\u0440\u0435\u0436\u043d\u0438\u0439 \u0447\u0435\u0440\u043d\u043e\u0432\u0438\u043a \u043e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u043c.",
                )
                // The header appears only when there is more than one draft to choose from.
                if (activeDrafts.size > 1) {
                    Text(
                        "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0447\u0435\u0440\u043d\u043e\u0432\u0438\u043a:",
                        color = palette().text,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Each row lists the clinic, contact and patient lines that resolve to non-blank
                // names. An unknown clientId or contactId drops its line. For example, a known
                // client with an unknown contact and a blank patient gives one line. If all three
                // drop out, a single fallback line is shown.
                activeDrafts.forEach { draft ->
                    val details = listOfNotNull(
                        clients[draft.clientId]?.name?.takeIf { it.isNotBlank() }
                            ?.let { "\u041a\u043b\u0438\u043d\u0438\u043a\u0430: $it" },
                        contacts[draft.draft.contactId]?.fullName?.takeIf { it.isNotBlank() }
                            ?.let { "\u0412\u0440\u0430\u0447: $it" },
                        draft.draft.patientName.takeIf { it.isNotBlank() }
                            ?.let { "\u041f\u0430\u0446\u0438\u0435\u043d\u0442: $it" },
                    ).ifEmpty { listOf("\u0411\u0435\u0437 \u043a\u043b\u0438\u043d\u0438\u043a\u0438, \u0432\u0440\u0430\u0447\u0430 \u0438 \u043f\u0430\u0446\u0438\u0435\u043d\u0442\u0430") }
                    // Selection is compared by draftKey, not by object identity.
                    OptionRow(
                        title = details.joinToString("\n"),
                        checked = selectedDraft?.draftKey == draft.draftKey,
                        enabled = !clearing,
                        onClick = { selectedDraft = draft },
                    )
                }
                // The error is cleared when each discard starts, so only the latest failure shows.
                error?.let { NoticeBox(it, isError = true) }
            }
        },
        scrollable = false,
    )
}
