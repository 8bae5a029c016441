package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Support chat screen: thread state, paged reload, refresh and send actions.
// Used here, declared elsewhere in this file:
//   fun supportChipKind(status: String): ChipKind
//   fun supportStatus(status: String): String
@Composable
fun SupportChatScreen(api: AppServices, ticket: SupportMessage, onBack: () -> Unit) {
    // State is keyed on ticket.id, so opening another ticket starts from empty state and offset 0.
    var thread by remember(ticket.id) { mutableStateOf<SupportThread?>(null) }
    var body by remember(ticket.id) { mutableStateOf("") }
    var busy by remember(ticket.id) { mutableStateOf(false) }
    var error by remember(ticket.id) { mutableStateOf<String?>(null) }
    var offset by remember(ticket.id) { mutableStateOf(0) }
    // Created once per ticket.id and passed unchanged to every sendThread call from this screen.
    var requestKey by remember(ticket.id) { mutableStateOf(Presenters.uuid()) }

    // Loads the first page, or with [more] the next page merged with the messages already loaded.
    fun reload(more: Boolean = false) {
        val at = if (more) offset else 0
        busy = true
        api.loadThread(ticket.id, at) { result ->
            busy = false
            result.onSuccess { loaded ->
                var incoming = loaded
                // Offset becomes the index after this page. For example, at = 20 with 15 messages
                // loaded gives 25, and a first-page load with 15 gives 15.
                offset = incoming.messages.size + at
                if (more) {
                    // Fresh items come before the ones already held, so distinctBy keeps the newly
                    // loaded copy when ids repeat.
                    incoming = incoming.copy(
                        messages = (incoming.messages + thread?.messages.orEmpty()).distinctBy { it.id },
                        attachments = (incoming.attachments + thread?.attachments.orEmpty()).distinctBy { it.id }
                    )
                }
                thread = incoming
            }.onFailure { error = it.message }
        }
    }

    LaunchedEffect(ticket.id) {
        reload()
    }

    Column(Modifier.fillMaxSize()) {
        AppTopBar(
            title = ticket.subject ?: "Обращение #${ticket.id}",
            onBack = { if (!busy) onBack() }
        ) {
            // The loaded thread's status takes precedence over the ticket's status once available.
            StatusChip(
                supportStatus(thread?.status ?: ticket.status),
                supportChipKind(thread?.status ?: ticket.status)
            )
            AppIconButton(AppIcons.refresh, "Обновить", remember(api, ticket) { { if (!busy) reload() } })
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 12.dp)
        ) {
            item { error?.let { ErrorBox(it) { error = null } } }
            items(thread?.messages.orEmpty(), key = { it.id }) {
                ListCard {
                    MessageContent(it, thread?.attachments.orEmpty())
                }
            }
            item {
                if (thread?.hasMore == true) {
                    TextButton(onClick = { reload(true) }) {
                        AppText("Показать ранее")
                    }
                }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            FieldText("Сообщение", body) { body = it }
            PrimaryButton("Отправить сообщение", Icons.AutoMirrored.Filled.Send, !busy) {
                busy = true
                // Any earlier error is cleared so only this send's failure is shown.
                error = null
                api.sendThread(ticket.id, requestKey, body.trim()) { result ->
                    busy = false
                    result.onSuccess {
                        body = ""
                        // A plain reload replaces the thread with the first page and resets
                        // offset, dropping older pages loaded earlier.
                        reload()
                    }.onFailure { error = it.message }
                }
            }
        }
    }
}
