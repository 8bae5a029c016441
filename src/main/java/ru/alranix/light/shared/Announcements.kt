/*
 * Shows the first loaded announcement in a sheet until it is acknowledged, then the next one.
 * Items are fetched through LocalAppServices only while enabled, and each is dropped from the
 * local list once markAnnouncementRead calls back.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

@Composable
fun AnnouncementDialog(enabled: Boolean) {
    val api = LocalAppServices.current
    var items by remember { mutableStateOf<List<Announcement>>(emptyList()) }
    var sending by remember { mutableStateOf(false) }
    // Reruns when api or enabled changes, clearing old items first; a failed load leaves the list
    // empty through getOrNull().orEmpty().
    LaunchedEffect(api, enabled) {
        items = emptyList()
        if (enabled) api.loadAnnouncements { result -> items = result.getOrNull().orEmpty() }
    }
    val current = items.firstOrNull() ?: return
    if (!enabled) return
    // Keyed on current, so the lambda captures the announcement now shown.
    val onClick = remember(api, current) { {
        sending = true
        // The callback clears sending and drops the shown item by id, making the next item
        // current.
        api.markAnnouncementRead(current.id) {
            sending = false
            items = items.filterNot { it.id == current.id }
        }
    } }
    // The empty onDismiss leaves the confirm button as the only way here to remove an item.
    AppSheet(
        onDismiss = {},
        confirmButton = {
            TextButton(
                onClick = onClick,
                enabled = !sending,
            ) { Text("Понятно") }
        },
        title = { Text(current.title) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(current.body)
            HintText("Новые цены действуют с ${current.effectiveAt}. Уже оплаченный срок не меняется.")
        }
    }
}
