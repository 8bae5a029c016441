/*
 * Renders one stock movement as two stacked rows inside the caller's column. The first row shows
 * the label, an optional details line and the signed quantity. The second shows the creation date
 * and, for manual movements not tied to a document, a delete button. The label and details text
 * come from the extension functions below. Deleting calls the store, then either runs the caller's
 * refresh or writes the error text into the shared message state.
 */
package ru.alranix.light.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.alranix.light.data.instantLocalLabel

@Composable
internal fun ColumnScope.MaterialDetailMovementContent(
    movement: StockMovement,
    palette: AppPalette,
    onOpenOrder: (Long) -> Unit,
    store: ClientStore,
    onRefresh: () -> Unit,
    message: MutableState<String?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all leftover width, which keeps the quantity pinned to
        // the right edge.
        Column(Modifier.weight(1.0f)) {
            Text(
                movement.movementLabel(),
                color = palette.text,
                fontWeight = FontWeight.SemiBold,
            )
            val details: String? = movement.movementDetails()
            if (details != null) {
                // The click is enabled only when a work order id exists, so plain details text is
                // not clickable; the inner let repeats that null guard before calling onOpenOrder.
                Text(
                    details,
                    Modifier.clickable(movement.workOrderId != null) { movement.workOrderId?.let(onOpenOrder) },
                    color = palette.muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // Only non-negative quantities get an added "+" and the tint colour; 0.0 counts as
        // non-negative, so it shows as "+" followed by the formatted zero.
        Text(
            "${if (movement.quantity >= 0.0) "+" else ""}${formatStockQuantity(movement.quantity)}",
            color = if (movement.quantity >= 0.0) {
                palette.tintText
            } else {
                palette.error
            },
            fontWeight = FontWeight.Bold,
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            movementDate(movement.createdAtUtc),
            Modifier.weight(1.0f),
            color = palette.muted,
            fontSize = 11.sp,
        )
        // Only manual movements that are not tied to a document get the action button.
        if (!movement.auto && movement.documentId == null) {
            // Keyed on store, movement and onRefresh, so the click lambda is rebuilt whenever any
            // of them changes.
            val onClick: () -> Unit = remember(store, movement, onRefresh) {
                {
                    // Only the movement id is sent; a failure without a message clears the message.
                    store.deleteStockMovement(movement.id) { result ->
                        if (result.isSuccess) onRefresh() else message.value = result.exceptionOrNull()?.message
                    }
                }
            }
            TextButton(onClick) {
                Text("Удалить")
            }
        }
    }
}

/**
 * The when has no else branch, so a new StockMovementType must be handled here; the auto flag
 * changes only the Consume and Return labels.
 */
internal fun StockMovement.movementLabel(): String = when (type) {
    StockMovementType.Purchase -> "Приход"
    StockMovementType.Consume -> if (auto) "Списание по нормам" else "Списание"
    StockMovementType.Return -> if (auto) "Возврат по наряду" else "Возврат"
    StockMovementType.Adjust -> "Корректировка"
}

/** Наряд, поставщик, цена, документ и комментарий движения через « · »; null, если сказать нечего. */
internal fun StockMovement.movementDetails(): String? = listOfNotNull(
    workOrderId?.let { "Наряд №$workOrderNumber" },
    supplierName.takeIf { it.isNotBlank() },
    priceMinor?.let { "${formatFinanceAmount(it)} за ед." },
    documentId?.let { "по документу" },
    comment.takeIf { it.isNotBlank() },
).joinToString(" · ").takeIf { it.isNotEmpty() }

/**
 * If instantLocalLabel throws on the input, the raw UTC string is shown unchanged instead of a
 * formatted date.
 */
internal fun movementDate(utc: String): String = runCatching { instantLocalLabel(utc) }.getOrDefault(utc)
