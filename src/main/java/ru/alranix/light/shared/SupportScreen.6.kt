package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Chat screen of one support ticket: its messages and a box for a new reply.
@Composable
private fun SupportChatScreen(ticket: SupportMessage, onBack: () -> Unit) {
    val api = LocalAppServices.current
    val thread = remember { mutableStateOf<SupportThread?>(null) }
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loadOffset = remember { mutableStateOf(0) }
    // A fresh request key whenever the reply text changes.
    val requestKey = remember(draft.value) { mutableStateOf(chatRequestKey()) }

    // Runs the first load when the screen appears and again whenever it is given a ticket with
    // another id.
    LaunchedEffect(ticket.id) {
        reload(api, ticket, loadOffset, busy, thread, error)
    }

    val pal = palette()
    val loading = busy.value
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Back is ignored while a request is running, so the screen cannot be left mid-request.
        AppTopBar(
            title = "Обращение №${ticket.number}",
            subtitle = ticket.topic,
            onBack = { if (!busy.value) onBack() },
            actions = {
                supportTopBarActions(ticket, api, thread, busy, loadOffset, error)
            },
        )

        error.value?.let {
            NoticeBox(it, kind = NoticeKind.Warning)
        }

        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val threadState = thread.value
            // The load-more button appears only once a thread has loaded and reports older
            // messages; with no thread yet, nothing is shown.
            if (threadState?.more == true) {
                item {
                    TextButton(
                        onClick = {
                            loadOlderMessages(api, ticket, loadOffset, busy, thread, error)
                        },
                        enabled = !busy.value,
                    ) {
                        chatLoadMoreLabel()
                    }
                }
            }
            // Before the first load finishes, the list is empty.
            val messages = thread.value?.messages.orEmpty()
            // Messages are keyed by id, so two messages with the same id make the list throw.
            items(messages, key = { it.id }) { message ->
                chatRow(message, pal, api, ticket, thread, busy, error, loadOffset)
            }
        }

        HintText(
            "Текст и вложения передаются сотрудникам поддержки вместе с обращением. " +
                "До 5 файлов JPEG, PNG или PDF, каждый до 5 МБ.",
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text past 4000 characters is cut off rather than refused, so a longer paste keeps
            // only its first 4000.
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it.take(4000) },
                modifier = Modifier.weight(1f),
                enabled = !loading,
                placeholder = { chatBodyLabel() },
                maxLines = 4,
                colors = fieldColors(),
            )
            // Disabled while a request runs or when the reply is empty or only whitespace.
            ActionButton(
                text = if (loading) "…" else "Отправить",
                onClick = {
                    sendChatMessage(
                        api,
                        ticket,
                        busy,
                        error,
                        requestKey,
                        draft,
                        loadOffset,
                        thread,
                    )
                },
                enabled = !loading && draft.value.isNotBlank(),
            )
        }
    }
}
