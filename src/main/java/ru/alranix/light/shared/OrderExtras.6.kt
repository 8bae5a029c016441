package ru.alranix.light.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SharedOrderFilesColumn(
    orders: List<WorkOrderSummary>,
    busy: Boolean,
    onSelect: (Long) -> Unit,
    search: MutableState<String>,
) = Column {
    OutlinedTextField(
        value = search.value,
        onValueChange = { search.value = it },
        label = { Text("Поиск") },
    )
    LazyColumn(Modifier.heightIn(max = 380.dp)) {
        // An empty query keeps every order, since any string contains the empty string. Fields are
        // joined with spaces, so a query spanning number and client name still matches.
        val shown = orders.filter {
            "${it.number} ${it.clientName} ${it.patientName}".contains(search.value, ignoreCase = true)
        }
        items(shown.size) { index ->
            val order = shown[index]
            // Selection is disabled while busy, but the search field stays editable.
            TextButton(
                onClick = { onSelect(order.id) },
                enabled = !busy,
            ) { Text("№${order.number} · ${order.clientName} · ${order.patientName}") }
        }
        // Also shown when orders itself is empty, not only when the query filters everything out.
        if (shown.isEmpty()) {
            item {
                Text(
                    "Заказы не найдены",
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun SharedOrderFilesCancelButton(busy: Boolean, onCancel: () -> Unit) {
    TextButton(onClick = onCancel, enabled = !busy) { Text("Отмена") }
}
