package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.random.Random

@Composable
public fun SupportScreen(onBack: () -> Unit) {
  val api: AppServices = LocalAppServices.current
  val topic: MutableState<String> = remember { mutableStateOf("") }
  val contactMethod: MutableState<String> = remember { mutableStateOf("") }
  val contactPhone: MutableState<String> = remember { mutableStateOf("") }
  val contactEmail: MutableState<String> = remember { mutableStateOf("") }
  val body: MutableState<String> = remember { mutableStateOf("") }
  val rows: MutableState<List<SupportMessage>> = remember { mutableStateOf(emptyList<SupportMessage>()) }
  val selected: MutableState<SupportMessage?> = remember { mutableStateOf(null) }
  val sending: MutableState<Boolean> = remember { mutableStateOf(false) }
  val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
  val error: MutableState<String?> = remember { mutableStateOf(null) }
  val notice: MutableState<String?> = remember { mutableStateOf(null) }
  // A fresh request key is generated whenever any field of the form changes.
  val requestKey: MutableState<String> = remember(
    supportScreenLambda1(topic),
    supportScreenLambda13(body),
    supportScreenLambda4(contactMethod),
    supportScreenLambda7(contactPhone),
    supportScreenLambda10(contactEmail)) {
     // The key is two random longs joined by a hyphen. It stays the same across recompositions
     // while the form is unchanged, and any edit replaces it.
     val v = mutableStateOf("${Random.Default.nextLong()}-${Random.Default.nextLong()}")
    v
  }
  // Keyed on api, so the list loads once on entry and reloads only if the services instance
  // changes.
  LaunchedEffect(api) {
     supportScreenReload(api, loading, rows, error)
  }
  val open: SupportMessage? = supportScreenLambda19(selected)
  if(open != null) {
    // Closing the chat clears the selection, so the list is composed again, and then reloads the
    // rows.
    SupportChatScreen(open, { supportScreenLambda20(selected, null); supportScreenReload(api, loading, rows, error) })
    // While a chat is open, only the chat is composed and the list is skipped.
    return
  }
  val p: AppPalette = palette()
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(bottom = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    item {
      supportScreenLambda40_0_0(onBack, sending)
    }
    item {
      SectionCard("Новое обращение", AppIcons.help) { supportScreenLambda40_0_1_0(p, api, requestKey, topic, sending, body, contactMethod, contactPhone, contactEmail, error, notice, loading, rows) }
    }
    item {
      supportScreenLambda40_0_2(p, api, loading, error, rows)
    }
    val messages: List<SupportMessage> = supportScreenLambda16(rows)
    // Message ids must be unique, because LazyColumn rejects duplicate item keys.
    items(messages, key = { it.id }) { message ->
      supportScreenItem(message, selected, p)
    }
    // The empty text is hidden while loading, so it does not show before the first load finishes.
    if(supportScreenLambda16(rows).isEmpty() && !supportScreenLambda25(loading)) {
      item {
        supportScreenEmptyText()
      }
    }
  }
}
