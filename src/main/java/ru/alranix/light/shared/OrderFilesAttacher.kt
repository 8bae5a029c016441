package ru.alranix.light.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Колбэк привязки файлов к заказу: передаёт результат в обработчик карточки заказа. */
internal class OrderFilesAttacher(
    private val orderId: Long?,
    private val store: ClientStore,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val onChanged: () -> Unit,
    private val revision: MutableIntState,
) : (Result<Any?>) -> Unit {
    /**
     * Passes the whole result to orderFilesAttach, including a null orderId, so that function
     * alone decides how both are handled.
     */
    override fun invoke(result: Result<Any?>) =
        orderFilesAttach(orderId, store, busy, message, onChanged, revision, result)
}
