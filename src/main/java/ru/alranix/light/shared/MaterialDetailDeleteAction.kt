package ru.alranix.light.shared

import androidx.compose.runtime.MutableState

internal class MaterialDetailDeleteAction(
    private val store: ClientStore,
    private val movement: StockMovement,
    private val onRefresh: () -> Unit,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only the movement id is sent; the handler refreshes on success or shows the error.
        store.deleteStockMovement(
            movement.id,
            MaterialDetailDeleteResultHandler(onRefresh, message),
        )
    }
}
